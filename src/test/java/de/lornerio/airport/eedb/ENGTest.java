/*
 * checks that ENG sums an emission over the LTO modes as index × fuel flow × time, with idle time
 * split between arrival and departure and NaN in any needed mode making the sum NaN.
 */
package de.lornerio.airport.eedb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ENGTest {

	@Test
	void lTOEmissionSplitsIdleAndNeedsEveryMode() {
		ENG e = new ENG("E");
		for (MOD.MODE m : MOD.MODE.values()) {
			e.set("FF", m.toString(), 1.0);
			e.set("NOX", m.toString(), 2.0);
		}
		// idle 1560 s: 540 s to the arrival, 1020 s to the departure
		assertEquals(2 * (240 + 540), e.getLTOEmission("NOX", true, false), 1e-9);
		// departure: TO 42 s and CO 132 s plus 1020 s of idle, all at 2 × 1.0.
		assertEquals(2 * (42 + 132 + 1020), e.getLTOEmission("NOX", false, true), 1e-9);
		assertEquals(2 * (42 + 132 + 240 + 1560), e.getLTOEmission("NOX"), 1e-9);
		// with fuel flow 1.0 in every mode, the fuel sum equals the LTO seconds, 1974.
		assertEquals(42 + 132 + 240 + 1560, e.getLTOEmission("FF"), 1e-9);

		e.set("NOX", "AP", Double.NaN);
		assertTrue(Double.isNaN(e.getLTOEmission("NOX")));
		// the departure sum skips AP, so it stays finite.
		assertEquals(2 * (42 + 132 + 1020), e.getLTOEmission("NOX", false, true), 1e-9);
	}
}

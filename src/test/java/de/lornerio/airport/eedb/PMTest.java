/*
 * checks two PM steps: reviewSN fills missing smoke numbers from SN max and per-mode factors, and
 * getMassCon turns a smoke number into a mass concentration by the FOA3N or FOA4 formulas, with
 * bypass counted for MTF engines only.
 */
package de.lornerio.airport.eedb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import de.lornerio.airport.eedb.MOD.MODE;

class PMTest {

	@Test
	void reviewSNFillsMissingSmokeNumbers() {
		PM pm = new PM(PM.METHOD.FOA4);
		// no DAC: factors 1.0, 0.9, 0.3, 0.3 of SN max for TO, CO, AP, ID
		double[] sn = {7.0, 5.5, 3.0, Double.NaN};
		// true because at least one mode was filled.
		assertTrue(pm.reviewSN(sn, 7.2, "1PW010", "PW-D10", "Annular", "Demo"));
		assertArrayEquals(new double[] {7.0, 5.5, 3.0, 0.3 * 7.2}, sn, 1e-12);

		// DAC: factors 0.3, 0.3, 0.3, 1.0; SN max from the first positive mode (AP)
		double[] dac = {-1, Double.NaN, 2.0, Double.NaN};
		assertTrue(pm.reviewSN(dac, Double.NaN, "X", "E", "DAC", null));
		// SN max is 2.0 / 0.3 ≈ 6.67, and 0.3 × 6.67 gives 2.0 for TO and CO; -1 counts as
		// missing.
		assertArrayEquals(new double[] {2.0, 2.0, 2.0, 2.0 / 0.3}, dac, 1e-12);

		double[] none = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
		pm.reviewSN(none, -1, null, null, null, null);
		// with no mode and no SN max, SN max 10 gives 10, 9, 3 and 3.
		assertArrayEquals(new double[] {10, 9, 3, 3}, none, 1e-12);

		double[] full = {1, 2, 3, 4};
		// nothing to fill, so false and the array unchanged.
		assertFalse(pm.reviewSN(full, Double.NaN, null, null, null, null));
		assertArrayEquals(new double[] {1, 2, 3, 4}, full);
	}

	@Test
	void massConcentrationFOA3NAndFOA4() {
		ENG mtf = new ENG("M");
		mtf.ETP = "MTF";
		mtf.BYP = 5.0;
		PM foa3 = new PM(PM.METHOD.FOA3N);
		// SN 10 uses the power form and SN 40 the quadratic form, both in mg/m3 times 1e-3.
		assertEquals(0.0694 * Math.pow(10, 1.234) * 1e-3, foa3.getMassCon(MODE.TO, 10, mtf), 1e-15);
		assertEquals((0.0297 * 1600 - 1.802 * 40 + 31.94) * 1e-3, foa3.getMassCon(MODE.TO, 40, mtf), 1e-15);
		// a negative smoke number gives NaN.
		assertTrue(Double.isNaN(foa3.getMassCon(MODE.TO, -1, mtf)));

		double cbc = 648.4 * Math.exp(0.0766 * 5) / (1 + Math.exp(-1.098 * (5 - 3.064)));	// ug/m3
		// for MTF the concentration enters the loss factor times 1 + BYP = 6.
		double kmtf = Math.log((3.219 * cbc * 6 + 312.5) / (cbc * 6 + 42.6));
		assertEquals(cbc * kmtf * 1e-6, new PM(PM.METHOD.FOA4).getMassCon(MODE.CO, 5, mtf), 1e-15);
		// the extra constructor argument true drops the loss factor, leaving cbc alone.
		assertEquals(cbc * 1e-6, new PM(PM.METHOD.FOA4, true).getMassCon(MODE.CO, 5, mtf), 1e-15);

		// the bypass ratio counts for mixed-flow engines only
		ENG tf = new ENG("T");
		tf.ETP = "TF";
		tf.BYP = 5.0;
		double ktf = Math.log((3.219 * cbc + 312.5) / (cbc + 42.6));
		assertEquals(cbc * ktf * 1e-6, new PM(PM.METHOD.FOA4).getMassCon(MODE.CO, 5, tf), 1e-15);
	}
}

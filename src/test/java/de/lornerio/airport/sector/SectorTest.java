package de.lornerio.airport.sector;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SectorTest {

	/** the value of a tracer in a row of a mass table of the log */
	static double value(List<String> log, String table, String row, String tracer) {
		int i = log.indexOf(table);
		List<String> header = Arrays.stream(log.get(i + 1).split(";")).map(String::trim).toList();
		for (int k = i + 3; k < log.size() && !log.get(k).isBlank(); k++) {
			String[] f = log.get(k).split(";");
			if (f[0].trim().equals(row)) return Double.parseDouble(f[header.indexOf(tracer)].trim());
		}
		throw new AssertionError(row + " not in " + table);
	}

	@Test
	void runWritesFleetMasses(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("sector-t1.txt"), String.join("\n",
				"[PARAMETER.SETTINGS]",
				"USE_CERT_LTO; 0",
				"[TABLE.MOVEMENTS]",
				"ACG; ACT; UID; NEN; APU; A/D/L; OPS",
				"Regional; ; USR001; 2; ; A; 2",
				"Regional; ; USR001; 2; ; D; 3",
				"Jumbo; ; ; ; ; L; 1",
				"Small; ; ; ; ; X; 1"));
		new Sector(dir.toString(), "t1").run();
		List<String> log = Files.readAllLines(dir.resolve("sector-t1.log"));

		// USR001 of the settings: FF 1.0/0.8/0.3/0.1 kg/s, NOX 30/25/10/4 g/kg, two engines;
		// Regional times 40/120/240/1200 s; idle shared 9/26 to arrivals, 17/26 to departures
		double nox = 2 * (1.0 * 30 * 40 * 3 + 0.8 * 25 * 120 * 3 + 0.3 * 10 * 240 * 2 + 0.1 * 4 * 1200 * (9 * 2 + 17 * 3) / 26.0);
		assertEquals(nox * 1e-6, value(log, "[TABLE.MASS.AC]", "Regional", "NOX"), nox * 1e-11);
		// group APU A995: FF 80/140/110 kg/h, NOX 4.5/7.5/6.5 g/kg, times 180/180/1800 s;
		// half the SS time, HL on departures only, NR a third to arrivals and two thirds to departures
		double apu = 80 / 3600. * 4.5 * 90 * (2 + 3) + 140 / 3600. * 7.5 * 180 * 3 + 110 / 3600. * 6.5 * (600 * 2 + 1200 * 3);
		assertEquals(apu * 1e-6, value(log, "[TABLE.MASS.APU]", "Regional", "NOX"), apu * 1e-11);
		assertEquals((nox + apu) * 1e-6, value(log, "[TABLE.MASS.TOTAL]", "TOTAL", "NOX"), nox * 1e-11);
		assertEquals(0.0, value(log, "[TABLE.MASS.AC]", "Small", "NOX"));

		assertTrue(log.contains("*** row 3: can't assign valid ACG (ACT ), skipped"), String.join("\n", log));
		assertTrue(log.contains("*** row 4: can't assign operation type, skipped"));
		assertEquals("SECTOR finished.", log.get(log.size() - 1));
	}
}

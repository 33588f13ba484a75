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
		// The table name line is followed by the header and one more line, then the rows up to a
		// blank line.
		int i = log.indexOf(table);
		List<String> header = Arrays.stream(log.get(i + 1).split(";")).map(String::trim).toList();
		for (int k = i + 3; k < log.size() && !log.get(k).isBlank(); k++) {
			String[] f = log.get(k).split(";");
			if (f[0].trim().equals(row)) return Double.parseDouble(f[header.indexOf(tracer)].trim());
		}
		throw new AssertionError(row + " not in " + table);
	}

	/** runs a project file of the given lines as Sector does and returns its log */
	static List<String> run(Path dir, String id, String... lines) throws Exception {
		Files.writeString(dir.resolve("sector-" + id + ".txt"), String.join("\n", lines));
		// Sector writes sector-<id>.log beside the project file.
		new Sector(dir.toString(), id).run();
		return Files.readAllLines(dir.resolve("sector-" + id + ".log"));
	}

	@Test
	void runWritesFleetMasses(@TempDir Path dir) throws Exception {
		List<String> log = run(dir, "t1",
				"[PARAMETER.SETTINGS]",
				"USE_CERT_LTO; 0",
				"Listing; ACT",
				"[TABLE.AIRCRAFT.TYPES]",
				"ACT; ACG; NEN",
				"C172; Piston; 1",
				"[TABLE.MOVEMENTS]",
				"ACG; ACT; UID; NEN; APU; A/D/L; OPS",
				"Regional; ; USR001; 2; ; A; 2",
				"Regional; ; USR001; 2; ; D; 3",
				"Jumbo; ; ; ; ; L; 1",
				"Small; ; ; ; ; X; 1");

		// USR001 of the settings: FF 1.0/0.8/0.3/0.1 kg/s, NOX 30/25/10/4 g/kg, two engines;
		// Regional times 40/120/240/1200 s; idle shared 9/26 to arrivals, 17/26 to departures
		double nox = 2 * (1.0 * 30 * 40 * 3 + 0.8 * 25 * 120 * 3 + 0.3 * 10 * 240 * 2 + 0.1 * 4 * 1200 * (9 * 2 + 17 * 3) / 26.0);
		// The tolerance is relative, 1e-5 of the value.
		assertEquals(nox * 1e-6, value(log, "[TABLE.MASS.AC]", "Regional", "NOX"), nox * 1e-11);
		// group APU A995: FF 80/140/110 kg/h, NOX 4.5/7.5/6.5 g/kg, times 180/180/1800 s;
		// half the SS time, HL on departures only, NR a third to arrivals and two thirds to departures
		double apu = 80 / 3600. * 4.5 * 90 * (2 + 3) + 140 / 3600. * 7.5 * 180 * 3 + 110 / 3600. * 6.5 * (600 * 2 + 1200 * 3);
		assertEquals(apu * 1e-6, value(log, "[TABLE.MASS.APU]", "Regional", "NOX"), apu * 1e-11);
		assertEquals((nox + apu) * 1e-6, value(log, "[TABLE.MASS.TOTAL]", "TOTAL", "NOX"), nox * 1e-11);
		// The row of type X is skipped, so Small is listed with zero mass.
		assertEquals(0.0, value(log, "[TABLE.MASS.AC]", "Small", "NOX"));

		// Rows are counted from 1 within the movements table; Jumbo names neither a known ACG nor
		// an ACT.
		assertTrue(log.contains("*** row 3: can't assign valid ACG (ACT ), skipped"), String.join("\n", log));
		assertTrue(log.contains("*** row 4: can't assign operation type, skipped"));
		// a type defined without UID is listed with an empty one
		assertTrue(log.stream().anyMatch(l -> l.replaceAll("\\s*;\\s*", ";").trim().equals("C172;Piston;;1;")));
		assertEquals("SECTOR finished.", log.get(log.size() - 1));
	}

	@Test
	void movementRowsTakeTypeDefaults(@TempDir Path dir) throws Exception {
		List<String> log = run(dir, "mv",
				"[PARAMETER.SETTINGS]",
				"Listing; MOV; ACT",
				"[TABLE.AIRCRAFT.TYPES]",
				"ACT; ACG; UID; NEN; APU",
				"B744; Large; 3CM026; 4; A995",
				"B733; Medium; 1PW010; 9; A996",
				"[TABLE.MOVEMENTS]",
				"ACG; ACT; UID; NEN; APU; A/D/L; OPS",
				"; B744; ; ; ; L; 10",
				"Small; ; ; ; ; ; 7",
				"Medium; B733; ; ; ; L; 3",
				"Large; ; ; ; a997; L; 1");
		// Separators are normalised so the listing's padding doesn't matter.
		List<String> rows = log.stream().map(l -> l.replaceAll("\\s*;\\s*", ";").trim()).toList();

		// empty A/D/L is an LTO, the type's APU fills the row, a type made invalid is gone
		assertTrue(log.stream().anyMatch(l -> l.endsWith(": 4 effective movements with 21.0 arr, 21.0 dep, 21.0 LTO")),
				String.join("\n", log));
		assertTrue(rows.contains("Large;B744;3CM026;4;A995;L;10.0"));
		// The B733 row keeps its group and APU but loses its type, UID and NEN.
		assertTrue(rows.contains("Medium;;;;A996;L;3.0"));
		// B733 doesn't appear in the type listing.
		assertTrue(rows.stream().noneMatch(l -> l.startsWith("B733")));
		assertEquals("SECTOR finished.", log.get(log.size() - 1));
	}
}

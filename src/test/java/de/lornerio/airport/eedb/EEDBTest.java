/*
 * tests EEDB, the engine store filled from the shipped sample workbooks (EEDB, FOCA, FOI), from
 * text sections of engines, APUs and times in mode, and by the derivation steps insertPM,
 * copyMethod and insertOther. shipped turns a resource at the class-path root into a file path for
 * the readers. Engines are looked up by UID, regardless of case, or by a surrogate UID.
 */
package de.lornerio.airport.eedb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EEDBTest {

	/** a workbook shipped in jar/, as the build copies it beside the classes */
	static String shipped(String name) throws Exception {
		// the leading slash searches from the class-path root, and the URI-to-File step decodes
		// escaped characters.
		return new File(EEDB.class.getResource("/" + name).toURI()).getPath();
	}

	static EEDB readShippedEEDB() throws Exception {
		EEDB db = new EEDB();
		db.CHECK = false;
		// the count of engines read is 2 for the sample: 3CM026 and 1PW010.
		assertEquals(2, db.readEEDB(shipped("eedb-sample.xlsx"), "EEDB"));
		return db;
	}

	static BufferedReader reader(String s) {
		return new BufferedReader(new StringReader(s));
	}

	@Test
	void readEEDBScalesNvpmSheetValues() throws Exception {
		EEDB db = readShippedEEDB();
		ENG e = db.get("3CM026");
		assertEquals(EEDB.MEASURED, e.PMM);
		// EImass_SL 60 mg/kg at a fuel flow of 1.173 kg/s on the nvPM sheet, 1.15 kg/s on the gaseous one
		assertEquals(60.0 * 0.001 * 1.173 / 1.15, e.get("NVPM", "TO"), 1e-12);
		// nvPM number at idle, scaled by the idle fuel-flow ratio 0.121 / 0.11; the tolerance 1e3
		// is small against a value near 1.3e15.
		assertEquals(1.2e15 * 0.121 / 0.11, e.get("NVPN", "ID"), 1e3);
		assertEquals(6.0 * 0.001 * 0.121 / 0.11, e.get("NVPM_UC", "ID"), 1e-12);
		// the engine keeps the gaseous sheet's fuel flow; only the nvPM values are scaled.
		assertEquals(0.11, e.get("FF", "ID"));
		ENG p = db.get("1PW010");
		assertEquals(EEDB.UNDEF, p.PMM);
		assertEquals("1990-05-01", p.FTD);
		// the idle smoke number of 1PW010 stays NaN after reading; the insertPM test shows it
		// filled with 0.3 × 7.2.
		assertTrue(Double.isNaN(p.get("SN", "ID")));
	}

	@Test
	void readFOCAAndFOI() throws Exception {
		EEDB db = new EEDB();
		assertEquals(1, db.readFOCA(shipped("foca-sample.xlsx"), "FOCA"));
		ENG f = db.get("FO0360");
		assertEquals(0.0145, f.get("FF", "TO"));
		assertEquals(0.040, f.get("PM10", "TO"));
		assertEquals(0.030, f.get("NVPM", "TO"));
		assertEquals(60.0, f.get("HC", "ID"));
		assertEquals("2019-03-01", f.FTD);

		assertEquals(2, db.readFOI(shipped("foi-sample.xlsx"), "FOI"));
		ENG t = db.get("FOI001");
		assertEquals("TP-D400", t.ENG);
		assertEquals(10.0, t.get("HC", "ID"));	// modified value preferred
		assertEquals(25.0, t.get("CO", "ID"));
		assertEquals(0.6 * 0.085, db.get("FOI002").get("FF", "CO"), 1e-12);
	}

	@Test
	void insertPMCopyMethodAndInsertOther() throws Exception {
		EEDB db = readShippedEEDB();
		db.setPrm("FSC", Double.class, 0.001);
		// fills PM values for every engine; FSC is set before this call.
		db.insertPM(null, false);
		// a method run alone takes its own non-volatile part into PM10
		ENG p = db.get("1PW010");
		new PM(PM.METHOD.FOA3N).setEI(p);
		assertEquals(p.get("NVPM_FOA3N", "TO"), p.get("PM10_NV", "TO"));
		// copyMethod puts the FOA4 results into NVPM and NVPN of 1PW010, while 3CM026 keeps its
		// measured values, as the assertions below show.
		db.copyMethod(PM.METHOD.FOA4, false, false);
		db.insertOther();

		assertEquals("FOA4", p.PMM);
		assertEquals(0.3 * 7.2, p.get("SN", "ID"), 1e-12);
		assertTrue(p.get("NVPM", "TO") > 0);
		assertEquals(p.get("NVPM_FOA4", "TO"), p.get("NVPM", "TO"));
		assertEquals(p.get("NVPN_FOA4", "ID"), p.get("NVPN", "ID"));

		ENG c = db.get("3CM026");
		assertEquals(EEDB.MEASURED, c.PMM);
		assertEquals(60.0 * 0.001 * 1.173 / 1.15, c.get("NVPM", "TO"), 1e-12);
		// the measured value differs from the FOA4 one, so copyMethod did not overwrite it.
		assertNotEquals(c.get("NVPM_FOA4", "TO"), c.get("NVPM", "TO"));

		assertEquals(2.0, p.get("SOX", "AP"), 1e-12);
		// benzene and odour are idle HC (4.5) times fixed fractions held by EEDB.
		assertEquals(4.5 * EEDB.BNZ_IN_HC, p.get("BNZ", "ID"), 1e-12);
		assertEquals(4.5 * EEDB.ODOR_IN_HC, p.get("ODOR", "ID"), 1e-6);
		assertEquals(p.get("PM10", "CO"), p.get("PM25", "CO"));
	}

	@Test
	void readCSVChecksUnitsAndUpdatesEngines() throws Exception {
		String head = "[TABLE.EEDB.OTHER]\nUID; ENG; ETP; BYP; PRR; ROP; CMB; TYR; SN-MAX; FF-TO; FF-CO; FF-AP; FF-ID\n";
		String row = "E1; Eng one; TF; 5; 25; 100; Annular; 2015-06-30; 3; 1.0; 0.8; 0.3; 0.1\n";
		String[] ff = {"FF"};
		EEDB db = new EEDB();
		// kg/h in FF-TO is refused with an exception that names the column.
		Exception x = assertThrows(Exception.class, () -> db.readCSV(reader(head
				+ "UNIT; ; ; ; ; kN; ; ; 1; kg/h; kg/s; kg/s; kg/s\n" + row), "TABLE.EEDB.OTHER", ff, "T", true));
		assertTrue(x.getMessage().contains("FF-TO"), x.getMessage());

		// the pair counts engines added, then engines updated: the first read adds E1, and the
		// second read of lowercase e1 updates it.
		assertArrayEquals(new int[] {1, 0}, db.readCSV(reader(head
				+ "UNIT; ; ; ; ; kN; ; ; 1; kg/s; kg/s; kg/s; kg/s\n" + row), "TABLE.EEDB.OTHER", ff, "T", true));
		// this read brings only HC-TO, and E1 keeps the fields of the first read while SRC becomes
		// "P".
		assertArrayEquals(new int[] {0, 1}, db.readCSV(reader("[TABLE.EEDB.OTHER]\nUID; HC-TO\ne1; 0.2\n"),
				"TABLE.EEDB.OTHER", new String[] {"HC"}, "P", false));
		ENG e = db.get("E1");
		assertEquals("Eng one", e.ENG);
		assertEquals("2015-06-30", e.FTD);
		assertEquals(1.0, e.get("FF", "TO"));
		assertEquals(0.2, e.get("HC", "TO"));
		assertEquals("P", e.SRC);

		assertThrows(Exception.class, () -> db.readCSV(reader("[TABLE.EEDB.OTHER]\nUID; FF-TO\nLarge; 1\n"),
				"TABLE.EEDB.OTHER", ff, "T", false));
	}

	@Test
	void readAPUAndTIM(@TempDir Path dir) throws Exception {
		String f = dir.resolve("t.txt").toString();
		Files.writeString(Path.of(f), "[TABLE.EEDB.APU]\nName; Tracer; Unit; SS; HL; NR\n"
				+ "A997; FF; kg/h; 100; 200; 150\nA997; NVPN; g/kg; 1; 1; 1\n"
				+ "[TABLE.LTO.SECONDS]\nACG; TO; CO; AP; ID; APU; SS; HL; NR\nLarge; 30; 100; 200; 900; A997; 60; 120; 600\n");
		EEDB db = new EEDB();
		// with the full tracer list CSVTRC the read fails, and with FF alone one APU is read.
		assertThrows(Exception.class, () -> db.readAPU(f, "TABLE.EEDB.APU", EEDB.CSVTRC, "T"));
		assertEquals(1, db.readAPU(f, "TABLE.EEDB.APU", new String[] {"FF"}, "T"));
		assertEquals(150.0, db.getAPU("A997", "FF", EEDB.APUM.NR));

		// with true the times of Large read back as 42 s for TO and 1560 s for ID instead of the
		// file's 30 and 900, while the APU time NR keeps 600.
		assertEquals(1, db.readTIM(f, "TABLE.LTO.SECONDS", true));
		ACG g = db.getACG("large");
		assertEquals(42.0, g.getTIM("TO"));
		assertEquals(1560.0, g.getTIM("ID"));
		assertEquals(600.0, g.getTIM("NR"));
		assertEquals("A997", g.APU);
		// reading again with false leaves the file's TO time of 30 s.
		db.readTIM(f, "TABLE.LTO.SECONDS", false);
		assertEquals(30.0, db.getACG("Large").getTIM("TO"));
	}

	@Test
	void getFindsEngineBySurrogateUID() {
		EEDB db = new EEDB();
		ENG e = new ENG("3CM026");
		e.SRG = new String[] {"3CM027", "3CM028"};
		db.put(e);
		// a surrogate UID, in any letter case, finds the engine under its own UID; a UID listed
		// nowhere gives null.
		assertSame(e, db.get("3cm028"));
		assertNull(db.get("3CM029"));
	}
}

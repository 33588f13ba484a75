/*
 * runs main classes in a separate Java process started from this JVM's java.home, with a chosen
 * working directory and class path, and checks their printed output or log file. run merges stderr
 * into stdout, reads all output, and fails on a nonzero exit code with that output as the message.
 * classes() locates the class-path root holding Sector, and the tests take sample files from
 * there. The Sector test copies that root's classes into a temp directory beside an altered
 * settings file.
 */
package de.lornerio.airport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.lornerio.airport.sector.Sector;

/** the mains started in a process of their own, as their users start them */
class MainsTest {

	/**
	 * the test JVM's class path, handed to each child so that it loads the same classes and
	 * libraries.
	 */
	static final String CP = System.getProperty("java.class.path");

	static Path classes() throws Exception {
		// going through toURI decodes escaped characters, such as spaces, in the location; the
		// tests resolve files beneath this path, so they use it as a directory.
		return Path.of(Sector.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	static String run(Path dir, String cp, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp, main));
		cmd.addAll(List.of(args));
		// merging stderr puts an error trace into the assertion message, and reading everything
		// before waitFor keeps the child from blocking on a full output pipe.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		// collapses each run of spaces to one, so padded columns such as "SN ;   1 ;" compare as
		// "SN ; 1 ;".
		return out.replaceAll(" +", " ");
	}

	@Test
	void eedbMainReviewsSmokeNumbersOf1PW010(@TempDir Path dir) throws Exception {
		// where this string is a relative path it resolves inside dir, the child's working
		// directory, and the EEDB main finds the sample workbook there.
		Path wb = dir.resolve("D:/p/ec-raptor/work/eedb/edb-emissions-databank v28b (web).xlsx");
		Files.createDirectories(wb.getParent());
		Files.copy(classes().resolve("eedb-sample.xlsx"), wb);
		String out = run(dir, CP, "de.lornerio.airport.eedb.EEDB");
		assertTrue(out.contains("[TABLE.ENGINE.1PW010]"), out);
		// the missing idle smoke number: 0.3 * SN max 7.2
		assertTrue(out.contains("\nSN ; 1 ; 7.00000; 5.50000; 3.00000; 2.16000;"), out);
	}

	@Test
	void pmMainPrintsDropletTable(@TempDir Path dir) throws Exception {
		String out = run(dir, CP, "de.lornerio.airport.eedb.PM");
		assertTrue(out.contains("\n 10.0; 0.0; 9.8; 0.0; 6.3e-01;"), out);
		assertTrue(out.contains("\n 1000.0; 6.6; 24.4; 9.0; 2.7e+15;"), out);
	}

	@Test
	void sectorRefusesModifiedSettings(@TempDir Path dir) throws Exception {
		Path classes = classes();
		// the copied classes come first on the child's class path below, so Sector loads from dir,
		// beside the altered settings file.
		try (Stream<Path> s = Files.walk(classes.resolve("de"))) {
			for (Path p : s.filter(Files::isRegularFile).toList()) {
				Path t = dir.resolve(classes.relativize(p).toString());
				Files.createDirectories(t.getParent());
				Files.copy(p, t);
			}
		}
		String settings = Files.readString(classes.resolve("Sector.settings"));
		// a one-number change is enough for the run to be refused.
		Files.writeString(dir.resolve("Sector.settings"), settings.replace("3155.0", "3156.0"));
		// a refused run still exits with 0; the refusal shows only in sector-<id>.log.
		run(dir, dir + File.pathSeparator + CP, Sector.class.getName(), dir.toString(), "changed");
		String log = Files.readString(dir.resolve("sector-changed.log"));
		assertTrue(log.contains("Modified settings file encountered"), log);
		assertFalse(log.contains("EI_CO2"), log);
	}
}

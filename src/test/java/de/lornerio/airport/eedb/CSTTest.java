/*
 * checks CST, which reads one named section of a separator-delimited text, either as a table with
 * a header row or as name-value parameter rows. Each test parses the shared TEXT again, with the
 * section name given in any letter case.
 */
package de.lornerio.airport.eedb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class CSTTest {

	/**
	 * TABLE.B holds a one-field row "3" between two full rows, to show where reading stops.
	 */
	static final String TEXT = String.join("\n",
			"// comment",
			"[PARAMETER.RUN]",
			"Factor ; 1,5",
			"List   ; 1; 2; x",
			"[TABLE.A]",
			"X; Y; Z",
			"a; \"b;c\";",
			"[TABLE.B]",
			"U; V",
			"1; 2",
			"3",
			"4; 5");

	static CST read(String section) {
		return new CST(new BufferedReader(new StringReader(TEXT)), section, ';');
	}

	@Test
	void tableSectionQuotedSeparatorAndTrailingEmptyField() {
		CST cs = read("table.a");
		assertEquals(1, cs.getRowCount());
		assertEquals(3, cs.getColumnCount());
		String y = cs.getString(0, "Y");
		// the quoted field keeps its separator as a third character between b and c.
		assertTrue(y.startsWith("b") && y.endsWith("c") && y.length() == 3, y);
		// a trailing separator gives an empty last field, not a missing one.
		assertEquals("", cs.getString(0, "Z"));
	}

	@Test
	void readingStopsAtRowOfWrongLength() {
		CST cs = read("TABLE.B");
		assertEquals(1, cs.getRowCount());
		assertEquals(2.0, cs.getDouble(0, "V"));
		// row "4; 5" follows the short row "3" and is never read.
		assertEquals(-1, cs.getRow("4"));
	}

	@Test
	void parameterRows() {
		CST cs = read("PARAMETER.RUN");
		// the name matches regardless of case, and the decimal comma in "1,5" reads as 1.5.
		assertEquals(1.5, cs.getDouble("factor"));
		assertArrayEquals(new String[] {"1", "2", "x"}, cs.getStrings("List"));
		// null because "x" is not a number, though getStrings returns all three fields.
		assertNull(cs.getDoubles("List"));
		// parameter sections have no columns, so even an existing name gives -1.
		assertEquals(-1, cs.getColumnIndex("Factor"));
		assertTrue(Double.isNaN(cs.getDouble("Missing")));
	}
}

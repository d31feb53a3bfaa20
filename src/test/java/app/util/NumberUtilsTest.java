/*
 * Checks NumberUtils pattern formatting and parsing by default locale; the default is set inside
 * try and restored in finally.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class NumberUtilsTest {

	@Test
	public void roundingAndLocaleParsing() {
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			// 7.25 rounds up to 7.3.
			assertEquals("7.3", NumberUtils.formatWithPattern(7.25, "#0.0"));
			// The floor variant turns 7.29 into 7.2.
			assertEquals("7.2", NumberUtils.formatWithPatternFloor(7.29, "#0.0"));
			assertEquals(5.5, NumberUtils.parseLocalDouble("5.5"), 0.0001);
			// Text that does not parse gives -1.
			assertEquals(-1, NumberUtils.parseLocalDouble("abc"), 0.0001);
			Locale.setDefault(Locale.GERMANY);
			// Under GERMANY the comma is the decimal separator.
			assertEquals(5.5, NumberUtils.parseLocalDouble("5,5"), 0.0001);
		} finally {
			Locale.setDefault(saved);
		}
	}
}

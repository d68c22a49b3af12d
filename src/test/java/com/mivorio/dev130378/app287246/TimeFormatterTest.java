/*
 * Checks that TimeFormatter turns whole seconds into minutes and two-digit seconds; minutes never
 * wrap into hours, so 4500 gives 75:00.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void formatsSecondsAsMinutesAndPaddedSeconds() {
		assertEquals("0:09", TimeFormatter.format(9));
		assertEquals("1:05", TimeFormatter.format(65));
		assertEquals("75:00", TimeFormatter.format(4500));
	}
}

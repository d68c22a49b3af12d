package com.mivorio.dev130378.app287246;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void formatsMillisecondsAsMinutesAndPaddedSeconds() {
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65_000));
		assertEquals("75:00", TimeFormatter.format(4_500_000));
	}
}

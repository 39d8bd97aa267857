/*
 * Checks that TimeFormat.format turns milliseconds into minutes and zero-padded seconds.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

	@Test
	public void formatsMillisecondsAsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormat.format(0));
		// 9999 ms is expected to give 0:09, so part seconds are dropped rather than rounded.
		assertEquals("0:09", TimeFormat.format(9999));
		assertEquals("1:01", TimeFormat.format(61000));
		assertEquals("62:05", TimeFormat.format(3725000));
	}
}

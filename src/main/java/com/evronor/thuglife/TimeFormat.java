package com.evronor.thuglife;

import java.util.Locale;

/** Formats a playback position for the time text beside the seek bar. */
public final class TimeFormat {

	private TimeFormat() {
	}

	/** Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 61000 "1:01", an hour "60:00". */
	public static String format(int millis) {
		int seconds = Math.max(0, millis) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

package com.mivorio.dev130378.app287246;

import java.util.Locale;

public class TimeFormatter {
	/** A playback position in seconds (as AudioService reports it) as "m:ss". */
	public static String format(int seconds) {
		// Minutes are not wrapped into hours: 3725 gives "62:05".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

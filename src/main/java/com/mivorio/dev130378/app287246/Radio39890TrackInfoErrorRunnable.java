/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving outer's
 * track-info fields unchanged.
 */
package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio39890TrackInfoErrorRunnable implements Runnable {
	final Radio39890 outer;
	
	Radio39890TrackInfoErrorRunnable(final Radio39890 radio39890) {
		outer = radio39890;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

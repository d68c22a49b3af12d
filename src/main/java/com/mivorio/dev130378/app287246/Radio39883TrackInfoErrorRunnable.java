package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio39883TrackInfoErrorRunnable implements Runnable {
	final Radio39883 this$0;

	Radio39883TrackInfoErrorRunnable (Radio39883 radio39883) {
		this$0 = radio39883;
	}

	@Override
	public final void run () {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0,R.string.unable_to_get_track_info,1).show();
	}
}

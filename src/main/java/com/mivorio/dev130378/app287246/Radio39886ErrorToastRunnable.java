/*
 * A Runnable that removes dialog 3 on the given Radio39886 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio39886ErrorToastRunnable implements Runnable {

	final Radio39886 radio;
	
	Radio39886ErrorToastRunnable(Radio39886 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

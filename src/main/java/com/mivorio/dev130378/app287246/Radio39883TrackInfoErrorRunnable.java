/*
 * Runnable for a failed track-info lookup: it drops dialog 3 and shows a long toast instead.
 */
package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio39883TrackInfoErrorRunnable implements Runnable {
	final Radio39883 owner;

	Radio39883TrackInfoErrorRunnable (Radio39883 owner) {
		this.owner = owner;
	}

	@Override
	public final void run () {
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}

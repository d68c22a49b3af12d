/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio39880TrackInfoErrorRunnable implements Runnable {
    final Radio39880 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio39880TrackInfoErrorRunnable(Radio39880 radio) {
        outer = radio;
    }
}

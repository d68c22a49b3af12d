/*
 * Runnable bound to one Radio39884: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Radio39884 radio;
    TrackInfoFailedTask(Radio39884 r) {
        radio = r;
    }

    @Override
    public final void run() {
        // Dismiss the progress spinner and report the failure
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

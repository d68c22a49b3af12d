package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio39880TrackInfoErrorRunnable implements Runnable {
    final Radio39880 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Radio39880TrackInfoErrorRunnable(Radio39880 radio39880) {
        super();
        outer = radio39880;
    }
}

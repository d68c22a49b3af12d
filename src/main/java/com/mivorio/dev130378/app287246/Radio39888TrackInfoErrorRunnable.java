/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio39888TrackInfoErrorRunnable implements Runnable {
    final Radio39888 owner;

    Radio39888TrackInfoErrorRunnable(Radio39888 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

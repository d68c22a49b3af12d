/*
 * Runnable that shows the track info dialog for one audio item with no looked-up metadata: it
 * removes dialog 3, clears the pending lookup on Radio39880, fills only title and description, and
 * opens dialog 2.
 */
package com.mivorio.dev130378.app287246;

final class Radio39880ShowTrackInfoRunnable implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.currentLoader = null;
        outer.pendingItem = null;
        outer.updatePlaybackUi();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio39880ShowTrackInfoRunnable(Radio39880 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }
    final Radio39880 outer;
    final AudioItem item;
}

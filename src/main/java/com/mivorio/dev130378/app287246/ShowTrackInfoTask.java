package com.mivorio.dev130378.app287246;

// Shows the track information without fetched details
final class ShowTrackInfoTask implements Runnable {
    final Radio39884 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio39884 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        // Dismiss the progress spinner if still active
        radio.removeDialog(3);

        // Then display the new track information
        radio.clearTrackInfoState();
        // The display is refreshed before the fields are filled, unlike TrackInfoLoadCallback, so
        // it shows the cleared state until dialog 2 is prepared.
        radio.refreshPlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);

    }

}

/*
 * Fills the Radio39884 track info fields for one AudioItem from a lookup result, then shows dialog
 * 2. Title and description come from the item; artist, album and year come from the TrackInfo, or
 * are blanked when it is null.
 */
package com.mivorio.dev130378.app287246;

// Implements the callback
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio39884 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio39884 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismiss the progress spinner if still active
        radio.removeDialog(3);

        // Then display the new track information
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        // The UI refresh here follows the field updates, while ShowTrackInfoTask refreshes before
        // setting them.
        radio.refreshPlaybackUi();
        radio.showDialog(2);

    }

}

/*
 * Callback that, once a track info lookup finishes, removes dialog 3, clears the pending lookup,
 * fills the track info fields from the result and the audio item, and opens dialog 2.
 */
package com.mivorio.dev130378.app287246;

/**
 * Shows the track info dialog once the track info has been looked up.
 */
final class Radio39880TrackInfoCallback implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.currentLoader = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.updatePlaybackUi();
        outer.showDialog(2);
    }

    Radio39880TrackInfoCallback(Radio39880 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }
    final Radio39880 outer;
    final AudioItem item;
}

/*
 * Callback that receives a TrackInfo for an AudioItem and loads it into the owner's track-info
 * fields, taking the title and description from the item and the artist, album and year from the
 * info, then prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev130378.app287246;

final class Radio39888TrackInfoCallback implements TrackInfoCallback {
    final Radio39888 owner;
    final AudioItem item;

    Radio39888TrackInfoCallback(Radio39888 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog is prepared only after every field is set, so it shows a complete set of
        // values.
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.updatePlaybackUi();
        owner.showDialog(2);
    }
}

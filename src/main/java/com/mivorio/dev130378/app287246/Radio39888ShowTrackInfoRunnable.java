/*
 * Runnable that fills the owner's track-info fields from an AudioItem alone, with artist, album,
 * year and shoutcast left empty, then prepares and shows dialog 2.
 */
package com.mivorio.dev130378.app287246;

final class Radio39888ShowTrackInfoRunnable implements Runnable {
    final Radio39888 owner;
    final AudioItem item;

    Radio39888ShowTrackInfoRunnable(Radio39888 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.updatePlaybackUi();
        owner.trackInfoTitle = item.title;
        // Only the item supplies values here, so these fields are set to empty strings.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

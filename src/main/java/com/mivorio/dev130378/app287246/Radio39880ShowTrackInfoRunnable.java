package com.mivorio.dev130378.app287246;

/**
 * Fallback that opens the track info dialog with only the item's own title and description.
 */
final class Radio39880ShowTrackInfoRunnable implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio39880.access$5400(outer);
        // Runs before the fields are filled, unlike the callback with loaded info.
        Radio39880.access$5600(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio39880.access$5200(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio39880ShowTrackInfoRunnable(Radio39880 radio39880, AudioItem audioItem) {
        super();
        outer = radio39880;
        item = audioItem;
    }
    final Radio39880 outer;
    final AudioItem item;
}

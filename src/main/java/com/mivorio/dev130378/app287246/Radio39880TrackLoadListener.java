package com.mivorio.dev130378.app287246;

/**
 * Receives the metadata loaded for an audio item.
 */
final class Radio39880TrackLoadListener implements MetadataTask.LoadListener {
    @Override
    public final void onLoaded(StreamStatus trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Remember the address only for error codes -3 and -1.
        if (errorCode == -3 || errorCode == -1) {
            // Written on the outer object from the loader's callback thread.
            outer.lastBadUrl = url;
        }
    }

    Radio39880TrackLoadListener(Radio39880 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    final Radio39880 outer;
    final AudioItem item;
}

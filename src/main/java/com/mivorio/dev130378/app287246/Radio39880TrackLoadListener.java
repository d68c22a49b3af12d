package com.mivorio.dev130378.app287246;

/**
 * Receives the metadata loaded for an audio item.
 */
final class Radio39880TrackLoadListener implements MetadataTask.LoadListener {
    @Override
    public final void onLoaded(StreamStatus info) {
        // Forwarded with the item captured at construction, without a null check on info.
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Remember the address only for ERROR_HTTP and ERROR_NOT_7HTML.
        if (errorCode == MetadataTask.ERROR_HTTP || errorCode == MetadataTask.ERROR_NOT_7HTML) {
            // Written on the outer object from the loader's callback thread.
            outer.lastBadUrl = url;
        }
    }

    Radio39880TrackLoadListener(Radio39880 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    /**
     * Both fields are final, fixed when the listener is created.
     */
    final Radio39880 outer;
    final AudioItem item;
}

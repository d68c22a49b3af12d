/*
 * Adapts MetadataTask results to the owner: a loaded StreamStatus goes with the item to
 * showTrackInfo, while errors only update owner.lastBadUrl for certain codes.
 */
package com.mivorio.dev130378.app287246;

final class Radio39888TrackLoadListener implements MetadataTask.LoadListener {
    final Radio39888 owner;
    final AudioItem item;

    Radio39888TrackLoadListener(Radio39888 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStatus info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String path, int errorCode) {
        // ERROR_HTTP and ERROR_NOT_7HTML record the path in owner.lastBadUrl. Code 0, ERROR_IO and
        // any other code are ignored.
        switch (errorCode) {
            case MetadataTask.ERROR_HTTP:
            case MetadataTask.ERROR_NOT_7HTML:
                // Each later failure with either code overwrites the path stored here.
                owner.lastBadUrl = path;
                break;
            case MetadataTask.ERROR_IO:
            case 0:
            default:
        }
    }
}

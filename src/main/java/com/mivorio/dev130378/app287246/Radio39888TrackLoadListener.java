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
        // Codes -1 and -3 record the path in owner.lastBadUrl. Codes 0, -2 and any other code are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadUrl = path;
                break;
            case -2:
            case 0:
            default:
        }
    }
}

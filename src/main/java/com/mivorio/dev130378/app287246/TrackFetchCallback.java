package com.mivorio.dev130378.app287246;

// Implements the callback
final class TrackFetchCallback implements MetadataTask.LoadListener {
    final Radio39884 radio;
    final AudioItem item;

    TrackFetchCallback(Radio39884 r, AudioItem e) {
        radio = r;
        item = e;
    }

    @Override
    public final void onLoaded(StreamStatus result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        switch(error) {
            // Only ERROR_HTTP and ERROR_NOT_7HTML keep the stream URL; any other code is ignored.
            case MetadataTask.ERROR_HTTP :
            case MetadataTask.ERROR_NOT_7HTML :
                // Remember the URL that could not be handled
                radio.lastBadUrl = url;
                break;
            default : break;

        }
    }

}

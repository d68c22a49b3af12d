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
    public final void onLoaded(TrackInfo2 result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int error) {
        switch(error) {
            // Only error codes -3 and -1 keep the failing HTML; any other code is ignored.
            case -3 :
            case -1 :
                // Remember the html that could not be handled
                radio.lastBadHtml = html;
                break;
            default : break;

        }
    }

}

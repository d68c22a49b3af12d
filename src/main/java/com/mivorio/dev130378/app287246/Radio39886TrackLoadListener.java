package com.mivorio.dev130378.app287246;

/**
 * Passes the loaded stream status on to the radio screen for the given item.
 */
final class Radio39886TrackLoadListener implements MetadataTask.LoadListener {

	final AudioItem item;
	final Radio39886 radio;
	
	Radio39886TrackLoadListener(Radio39886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamStatus info) {
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// only ERROR_HTTP and ERROR_NOT_7HTML keep the stream URL
		switch (code) {
		// Both cases store the URL the same way; codes not listed leave lastBadUrl as it was.
		case MetadataTask.ERROR_HTTP:
			this.radio.lastBadUrl = url;
			break;
		case MetadataTask.ERROR_NOT_7HTML:
			this.radio.lastBadUrl = url;
			break;
		}
	}
}

package com.mivorio.dev130378.app287246;

final class Radio92003$15
	implements MetadataTask.LoadListener {

	final Radio92003 owner;
	final AudioItem item;
	
	Radio92003$15(Radio92003 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_NOT_7HTML store the stream URL for the activity; other codes
		// are dropped.
		if (code == MetadataTask.ERROR_HTTP || code == MetadataTask.ERROR_NOT_7HTML) { 
			owner.lastBadUrl = url;
		}
	}
}

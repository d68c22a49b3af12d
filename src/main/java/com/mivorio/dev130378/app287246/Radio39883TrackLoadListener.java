package com.mivorio.dev130378.app287246;

/**
 * Per-item metadata listener for Radio39883.
 */
final class Radio39883TrackLoadListener implements MetadataTask.LoadListener {
	final Radio39883 owner;
	final AudioItem item;
	
	Radio39883TrackLoadListener (Radio39883 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded (StreamStatus info) {
		// Forwards the status with the item given at construction, unchecked for null.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError (String url, int code) {
		// Only page results with these two codes are kept as the last bad stream.
		if (code == MetadataTask.ERROR_HTTP || code == MetadataTask.ERROR_NOT_7HTML) {
			owner.lastBadUrl = url;
		}
	}
	
}

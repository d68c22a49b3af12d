/*
 * Passes metadata task results to outer: loaded status goes to showTrackInfo together with the
 * item. Errors with code -3 or -1 record the URL in lastBadUrl, and other codes are ignored.
 */
package com.mivorio.dev130378.app287246;

final class Radio39890TrackLoadListener implements MetadataTask.LoadListener {
	final Radio39890 outer;
	final AudioItem item;
	
	Radio39890TrackLoadListener(final Radio39890 radio39890, AudioItem item) {
		outer = radio39890;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStatus trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		if(errorCode == -3 || errorCode == -1) {
			outer.lastBadUrl = url;
		}
	}
}

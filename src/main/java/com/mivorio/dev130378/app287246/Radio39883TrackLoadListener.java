package com.mivorio.dev130378.app287246;

final class Radio39883TrackLoadListener implements MetadataTask.LoadListener {
	final Radio39883 this$0;
	final AudioItem item;
	
	Radio39883TrackLoadListener (Radio39883 radio39883, AudioItem audioitem) {
		this$0 = radio39883;
		item = audioitem;
	}

	@Override
	public final void onLoaded (TrackInfo2 trackinfo2) {
		this$0.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError (String s, int i) {
		// Only page results with codes -3 or -1 are kept as the last HTML.
		if (i == -3 || i == -1) {
			this$0.lastHtml = s;
		}
	}
	
}

package com.mivorio.dev130378.app287246;

final class Radio92003$15
	implements MetadataTask.LoadListener {

	final Radio92003 this$0;
	final AudioItem item;
	
	Radio92003$15(Radio92003 radio, AudioItem audioitem) {
		this$0 = radio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo) {
		this$0.showTrackInfo(item, trackinfo);

		return;
	}
	
	@Override
	public final void onError(String s, int i) {
		// Only ERROR_HTTP and ERROR_NOT_7HTML store the stream URL for the activity; other codes
		// are dropped.
		if (i == MetadataTask.ERROR_HTTP || i == MetadataTask.ERROR_NOT_7HTML) { 
			this$0.metadataMessage = s;
		}
	}
}

package com.mivorio.dev130378.app287246;

final class Radio39883ShowTrackInfoRunnable implements Runnable {
	final Radio39883 this$0;
	final AudioItem item;
	
	Radio39883ShowTrackInfoRunnable (Radio39883 radio39883, AudioItem audioitem) {
		this$0 = radio39883;
		item = audioitem;
	}

	@Override
	public final void run () {
		this$0.removeDialog(3);
		this$0.unregisterTrackInfoListeners();
		// Same result as a null track info, but the request is reset before the fields are filled.
		this$0.resetTrackInfoRequest();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.prepareTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

package com.mivorio.dev130378.app287246;

final class Radio39883TrackInfoCallback implements TrackInfoCallback {
	final Radio39883 this$0;
	final AudioItem item;
	
	Radio39883TrackInfoCallback (Radio39883 radio39883, AudioItem audioitem) {
		this$0 = radio39883;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackinfo) {
		// Dialog 3 is dismissed before the info dialog 2 is built and shown.
		this$0.removeDialog(3);
		this$0.unregisterTrackInfoListeners();
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			// Without track info the fields are cleared so the dialog shows no values from a
			// previous item.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared here; this callback never supplies a value for it.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.prepareTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoRequest();
		this$0.showDialog(2);
	}
}

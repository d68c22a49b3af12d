package com.mivorio.dev130378.app287246;

final class Radio92003$16 implements TrackInfoCallback {
	final Radio92003 this$0;
	final AudioItem val$item;
	
	Radio92003$16(Radio92003 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dialog 3 is removed and dialog 2 shown last, once all track info fields have been
		// filled.
		this$0.removeDialog(3);
		this$0.clearTrackInfoRequest();
		this$0.trackInfoTitle = val$item.title;
		// Without track info the artist, album and year are blanked so nothing from the previous
		// track shows.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, since this path has no stream metadata.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.updatePlaybackUi();
		this$0.showDialog(2);
	}
}

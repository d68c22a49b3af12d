package com.mivorio.dev130378.app287246;

final class Radio92003$17 implements Runnable {
	final Radio92003 this$0;
	final AudioItem val$item;
	
	Radio92003$17(Radio92003 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}
	
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoRequest();
		// Unlike the track info callback, this runs updatePlaybackUi before the fields are filled, and
		// always leaves artist, album and year empty.
		this$0.updatePlaybackUi();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

package com.mivorio.dev130378.app287246;

final class Radio92003$17 implements Runnable {
	final Radio92003 owner;
	final AudioItem item;
	
	Radio92003$17(Radio92003 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		// Unlike the track info callback, this runs updatePlaybackUi before the fields are filled, and
		// always leaves artist, album and year empty.
		owner.updatePlaybackUi();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

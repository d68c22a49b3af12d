package com.mivorio.dev130378.app287246;

final class Radio92003$16 implements TrackInfoCallback {
	final Radio92003 owner;
	final AudioItem item;
	
	Radio92003$16(Radio92003 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dialog 3 is removed and dialog 2 shown last, once all track info fields have been
		// filled.
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// Without track info the artist, album and year are blanked so nothing from the previous
		// track shows.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, since this path has no stream metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.updatePlaybackUi();
		owner.showDialog(2);
	}
}

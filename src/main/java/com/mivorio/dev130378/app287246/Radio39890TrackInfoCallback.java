/*
 * Receives looked-up track info for an AudioItem. It closes dialog 3, clears the pending request,
 * and fills outer's track-info fields, taking title and description from the item and artist,
 * album and year from trackInfo. It then refreshes the playback UI and opens dialog 2.
 */
package com.mivorio.dev130378.app287246;

final class Radio39890TrackInfoCallback implements TrackInfoCallback {
	final Radio39890 outer;
	final AudioItem item;
	
	Radio39890TrackInfoCallback(final Radio39890 radio39890, AudioItem item) {
		outer = radio39890;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		
		// Set before refreshPlaybackUi and showDialog(2), which run after it.
		outer.showingTrackInfo = true;
		outer.refreshPlaybackUi();
		
		outer.showDialog(2);
	}
}

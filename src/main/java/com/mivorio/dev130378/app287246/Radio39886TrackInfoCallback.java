/*
 * Takes a track info result for one audio item and fills the Radio39886 info fields. The title and
 * link always come from the item, while artist, album and genre come from the result, or become
 * empty strings when it is null. It then clears the pending request, resets the scroll to the top,
 * refreshes the playback UI and shows dialog 2.
 */
package com.mivorio.dev130378.app287246;

final class Radio39886TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Radio39886 radio;
	
	Radio39886TrackInfoCallback(Radio39886 radio, AudioItem item) {
   		this.radio = radio;
   		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoRequest();
		this.radio.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.infoArtist = trackInfo.artist;
			this.radio.infoAlbum = trackInfo.album;
			this.radio.infoGenre = trackInfo.genre;
		} else {
	   		this.radio.infoArtist = "";
	   		this.radio.infoAlbum = "";
	   		this.radio.infoGenre = "";
		}
		this.radio.infoComment = "";
		this.radio.infoLink = this.item.uri;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingInfo = true;
		this.radio.updatePlaybackUi();
    	this.radio.showDialog(2);
	}
	
}

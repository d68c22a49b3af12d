/*
 * Fills the Radio39886 info fields for one audio item without any looked-up data. The title and
 * link come from the item, and artist, album, genre and comment are set to empty strings. It also
 * removes dialog 3, clears the pending request, resets the scroll to zero and shows dialog 2.
 */
package com.mivorio.dev130378.app287246;

final class Radio39886TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Radio39886 radio;
	
	Radio39886TrackInfoRunnable(Radio39886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoRequest();
		// updatePlaybackUi runs before the info fields are set here, unlike the track info callback.
		this.radio.updatePlaybackUi();
		this.radio.infoTitle = this.item.title;
   		this.radio.infoArtist = "";
   		this.radio.infoAlbum = "";
   		this.radio.infoGenre = "";
		this.radio.infoComment = "";
		this.radio.infoLink = this.item.uri;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingInfo = true;
    	this.radio.showDialog(2);
	}
	
}

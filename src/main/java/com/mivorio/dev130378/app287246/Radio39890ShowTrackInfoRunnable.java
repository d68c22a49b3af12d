/*
 * Shows a track-info dialog built from the AudioItem alone: it closes dialog 3, clears the pending
 * request, blanks artist, album, year and shoutcast, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev130378.app287246;

final class Radio39890ShowTrackInfoRunnable implements Runnable {
	final Radio39890 outer;
	final AudioItem item;
	
	Radio39890ShowTrackInfoRunnable(final Radio39890 radio39890, AudioItem item) {
		outer = radio39890;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		// refreshPlaybackUi runs here before showingTrackInfo becomes true.
		outer.refreshPlaybackUi();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}

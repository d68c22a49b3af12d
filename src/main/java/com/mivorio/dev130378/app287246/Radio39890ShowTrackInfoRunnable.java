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
		Radio39890.access$5400(outer);
		Radio39890.access$5600(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Radio39890.access$5200(outer);

		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}

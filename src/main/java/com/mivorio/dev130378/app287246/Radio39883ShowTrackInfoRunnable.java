/*
 * Runnable that shows track info from the item alone: it drops dialog 3 and listeners, takes title
 * and description from the item, blanks the other fields, then shows dialog 2.
 */
package com.mivorio.dev130378.app287246;

final class Radio39883ShowTrackInfoRunnable implements Runnable {
	final Radio39883 owner;
	final AudioItem item;
	
	Radio39883ShowTrackInfoRunnable (Radio39883 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run () {
		owner.removeDialog(3);
		owner.unregisterTrackInfoListeners();
		// The pending request is reset before the fields are filled, earlier than in the callback.
		owner.resetTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

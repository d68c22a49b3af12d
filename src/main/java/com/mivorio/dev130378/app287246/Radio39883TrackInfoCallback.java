/*
 * Callback for a finished track-info lookup that fills the owner's fields and shows dialog 2;
 * title and description always come from the item, the rest from the lookup.
 */
package com.mivorio.dev130378.app287246;

final class Radio39883TrackInfoCallback implements TrackInfoCallback {
	final Radio39883 owner;
	final AudioItem item;
	
	Radio39883TrackInfoCallback (Radio39883 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo info) {
		owner.removeDialog(3);
		owner.unregisterTrackInfoListeners();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		// Here the request is reset only after the dialog is prepared.
		owner.resetTrackInfoRequest();
		owner.showDialog(2);
	}
}

/*
 * Ties the shared radio screen to Radio39879's playlist manager and supplies the four objects that
 * finish a track-info lookup. RadioScreen.startTrackInfoTask hands TrackLoadListener to a
 * MetadataTask for live streams and TrackInfoLoadedCallback to the tag tasks.
 * ShowTrackInfoRunnable shows only the item's own texts when an asset cannot be opened, and
 * TrackInfoErrorRunnable shows a toast when no item is pending. Each of them closes progress
 * dialog 3 and, when it has info to show, fills the owner's track-info fields before opening
 * dialog 2.
 */
package com.mivorio.dev130378.app287246;

import android.widget.Toast;

/** Radio 39879: its playlist through Radio39879_PlaylistManager; share texts give album, artist, year. */
public class Radio39879 extends RadioScreen {

	/**
	 * RadioScreen derives its storage names from the class name: "Radio39879" gives folder
	 * "Radio39879/radio_playlist_287246_130378_39879" and file "Radio39879_playlist.json", so
	 * renaming the class moves both.
	 */
	public Radio39879() {
		super(R.string.Radio39879_activity_title, R.array.Radio39879_track_files, R.array.Radio39879_track_titles,
				R.array.Radio39879_track_descriptions, R.array.Radio39879_track_types, R.layout.audio_list_row_radio39879);
	}

	/**
	 * This swaps the base order of artist, album, year. For album "Blue", artist "Ann" and an
	 * empty year, the share text becomes "title (Blue, Ann)", because buildNowPlayingText skips
	 * empty parts.
	 */
	@Override
	String[] getShareDetails(AudioItem track) {
		return new String[] { track.album, track.artist, track.year };
	}

	@Override
	Class<?> getManagerClass() {
		return Radio39879_PlaylistManager.class;
	}

	@Override
	String getActionPrefix() {
		return Radio39879_PlaylistManager.getActionPrefix();
	}

	@Override
	PlaylistStatus readStatus() {
		return Radio39879_PlaylistManager.readStatus(this);
	}

	@Override
	boolean isExpanding() {
		return Radio39879_PlaylistManager.isExpanding(this);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Radio39879_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isSavingOrExpanding() {
		return Radio39879_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Radio39879_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Radio39879_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	MetadataTask.LoadListener newStreamListener(AudioItem item) {
		return new TrackLoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTagCallback(AudioItem item) {
		return new TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newItemInfoRunnable(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newErrorToastRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	/**
	 * Built per lookup for a live stream item; onLoaded passes the status page to showTrackInfo,
	 * which posts the dialog update itself.
	 */
	static final class TrackLoadListener implements MetadataTask.LoadListener {
		final Radio39879 owner;
		final AudioItem item;

		TrackLoadListener(Radio39879 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onLoaded(StreamStatus info) {
			// showTrackInfo clears the pending request and posts its dialog work to the handler,
			// so no dialog is touched here.
			owner.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String url, int code) {
			switch (code) {
			default:
				return;

			// Only ERROR_HTTP and ERROR_NOT_7HTML keep the stream URL; every other code is ignored.
			case MetadataTask.ERROR_HTTP:
			case MetadataTask.ERROR_NOT_7HTML:
				// The URL is stored on the activity so its status page is not asked for again.
				owner.lastBadUrl = url;
				return;
			}
		}
	}

	/**
	 * Receives tag info for assets and remote files; a null result still opens dialog 2 with just
	 * the item's title and description.
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Radio39879 owner;
		final AudioItem item;

		TrackInfoLoadedCallback(Radio39879 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is dropped and the loader cleared before dialog 2 opens, so a later cancel
			// of dialog 3 finds no loader to cancel.
			owner.removeDialog(3);
			owner.clearTrackInfoRequest();
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				// Empty strings make showTrackInfoTexts hide the artist, album and year rows
				// entirely.
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// The stream-details row is cleared because tag lookups have no status page.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// Resetting the scroll makes the new info start at the top instead of at an offset
			// restored from an earlier dialog.
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.updatePlaybackUi();
			owner.showDialog(2);
		}
	}

	/**
	 * Posted when the asset's file descriptor cannot be opened: shows title and description with
	 * every tag row empty.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {

		final Radio39879 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(Radio39879 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.clearTrackInfoRequest();
			// Here the playback UI is refreshed before the fields are filled, unlike in
			// TrackInfoLoadedCallback.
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

	/**
	 * Posted by startTrackInfoTask when dialog 3 is prepared with no pending item.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		final Radio39879 owner;

		TrackInfoErrorRunnable(Radio39879 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			// Dialog 3 is removed first so it does not stay on screen behind the toast.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}

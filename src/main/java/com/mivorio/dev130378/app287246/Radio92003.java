/*
 * Ties the shared radio screen to Radio92003's playlist manager through overrides that each
 * forward one call to the manager's static API. The nested classes carry a lookup's result back to
 * the activity. The stream listener passes status pages to showTrackInfo or records a bad stream
 * URL. The tag callback fills the dialog fields from TrackInfo. The item runnable shows the item's
 * own texts, and the error runnable shows a toast. Each removes progress dialog 3, and those with
 * info to show open dialog 2 afterwards.
 */
package com.mivorio.dev130378.app287246;

import android.widget.Toast;

/** Radio 92003: its playlist through Radio92003_PlaylistManager. */
public class Radio92003 extends RadioScreen {

	/**
	 * From the class name RadioScreen builds folder
	 * "Radio92003/radio_playlist_287246_130378_92003" and file "Radio92003_playlist.json".
	 */
	public Radio92003() {
		super(R.string.Radio92003_activity_title, R.array.Radio92003_track_files, R.array.Radio92003_track_titles,
				R.array.Radio92003_track_descriptions, R.array.Radio92003_track_types, R.layout.audio_list_row_radio92003);
	}

	@Override
	Class<?> getManagerClass() {
		return Radio92003_PlaylistManager.class;
	}

	@Override
	String getActionPrefix() {
		return Radio92003_PlaylistManager.getActionPrefix();
	}

	@Override
	PlaylistStatus readStatus() {
		return Radio92003_PlaylistManager.readStatus(this);
	}

	@Override
	boolean isExpanding() {
		return Radio92003_PlaylistManager.isExpanding(this);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Radio92003_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isSavingOrExpanding() {
		return Radio92003_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Radio92003_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Radio92003_PlaylistManager.getCurrentPlaylist();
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
	 * One per live stream lookup, passed to MetadataTask by RadioScreen.startTrackInfoTask.
	 */
	static final class TrackLoadListener implements MetadataTask.LoadListener {

		final Radio92003 owner;
		final AudioItem item;

		TrackLoadListener(Radio92003 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onLoaded(StreamStatus info) {
			// showTrackInfo clears the request itself and posts the dialog work to the handler.
			owner.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String url, int code) {
			// Only ERROR_HTTP and ERROR_NOT_7HTML store the stream URL for the activity; other codes
			// are dropped.
			if (code == MetadataTask.ERROR_HTTP || code == MetadataTask.ERROR_NOT_7HTML) {
				// With the URL stored, RadioScreen skips the network for this stream next time and
				// shows StreamStatus.empty() instead.
				owner.lastBadUrl = url;
			}
		}
	}

	/**
	 * Receives results of the asset and remote tag tasks; null leaves artist, album and year
	 * empty, so those rows are hidden.
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Radio92003 owner;
		final AudioItem item;

		TrackInfoLoadedCallback(Radio92003 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 goes and the loader is cleared before dialog 2 shows, so cancelling dialog
			// 3 afterwards does nothing.
			owner.removeDialog(3);
			owner.clearTrackInfoRequest();
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// No stream status exists for a tag lookup, so that row is cleared and hidden.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// Each new result opens at the top rather than at a restored scroll offset.
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.updatePlaybackUi();
			owner.showDialog(2);
		}
	}

	/**
	 * Posted when an asset's file descriptor cannot be opened.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Radio92003 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(Radio92003 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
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

	/**
	 * Posted by startTrackInfoTask when dialog 3 is prepared with no pending item.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Radio92003 owner;

		TrackInfoErrorRunnable(Radio92003 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}

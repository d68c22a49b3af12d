/*
 * Ties the shared radio screen to Radio52982's playlist manager and keeps RadioScreen's default
 * share details of artist, album and year. Its four nested classes finish a track-info lookup. The
 * stream listener forwards status pages or records a bad stream URL. The tag callback and the item
 * runnable fill the owner's track-info fields and open dialog 2. The error runnable reports
 * failure with a toast, and each of the four first removes progress dialog 3.
 */
package com.mivorio.dev130378.app287246;

import android.widget.Toast;

/** Radio 52982: its playlist through Radio52982_PlaylistManager. */
public class Radio52982 extends RadioScreen {

	/**
	 * RadioScreen turns the class name into folder "Radio52982/radio_playlist_287246_130378_52982"
	 * and file "Radio52982_playlist.json".
	 */
	public Radio52982() {
		super(R.string.Radio52982_activity_title, R.array.Radio52982_track_files, R.array.Radio52982_track_titles,
				R.array.Radio52982_track_descriptions, R.array.Radio52982_track_types, R.layout.audio_list_row_radio52982);
	}

	@Override
	Class<?> getManagerClass() {
		return Radio52982_PlaylistManager.class;
	}

	@Override
	String getActionPrefix() {
		return Radio52982_PlaylistManager.getActionPrefix();
	}

	@Override
	PlaylistStatus readStatus() {
		return Radio52982_PlaylistManager.readStatus(this);
	}

	@Override
	boolean isExpanding() {
		return Radio52982_PlaylistManager.isExpanding(this);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Radio52982_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isSavingOrExpanding() {
		return Radio52982_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Radio52982_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Radio52982_PlaylistManager.getCurrentPlaylist();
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
	 * Created by RadioScreen.startTrackInfoTask for each live stream lookup and handed to
	 * MetadataTask.
	 */
	static final class TrackLoadListener implements MetadataTask.LoadListener {
		final Radio52982 radio;
		final AudioItem item;

		TrackLoadListener(Radio52982 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onLoaded(StreamStatus trackInfo) {
			// showTrackInfo clears the pending request and posts the dialog update, so this can
			// return at once.
			this.radio.showTrackInfo(this.item, trackInfo);
		}

		@Override
		public final void onError(String url, int code) {
			// Only ERROR_HTTP and ERROR_NOT_7HTML keep the stream URL.
			if (code != MetadataTask.ERROR_HTTP && code != MetadataTask.ERROR_NOT_7HTML) {
				return;
			}
			// The next lookup of this same URL skips the network and shows the item with
			// StreamStatus.empty().
			this.radio.lastBadUrl = url;
		}
	}

	/**
	 * Used by the asset and remote tag tasks; a null trackInfo still opens dialog 2, with the tag
	 * rows left empty and therefore hidden.
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Radio52982 radio;
		final AudioItem item;

		TrackInfoLoadedCallback(Radio52982 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Removing dialog 3 and clearing the loader first means a late cancel of dialog 3 has
			// no loader left to cancel.
			this.radio.removeDialog(3);
			this.radio.clearTrackInfoRequest();
			this.radio.trackInfoTitle = this.item.title;
			if (trackInfo != null) {
				this.radio.trackInfoArtist = trackInfo.artist;
				this.radio.trackInfoAlbum = trackInfo.album;
				this.radio.trackInfoYear = trackInfo.year;
			} else {
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
			}
			// Tag lookups have no stream status, so that row is emptied and hidden.
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			// New info always opens scrolled to the top.
			this.radio.trackInfoScrollY = 0;
			this.radio.showingTrackInfo = true;
			// Refreshed before dialog 2 opens; updatePlaybackUi returns early unless the service
			// plays this screen's playlist.
			this.radio.updatePlaybackUi();
			this.radio.showDialog(2);
		}
	}

	/**
	 * Posted when the asset file cannot be opened; shows only the item's title and description.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Radio52982 radio;
		final AudioItem item;

		ShowTrackInfoRunnable(Radio52982 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			this.radio.removeDialog(3);
			this.radio.clearTrackInfoRequest();
			// Unlike the tag callback, this refreshes the playback UI before filling the fields.
			this.radio.updatePlaybackUi();
			this.radio.trackInfoTitle = this.item.title;
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			this.radio.trackInfoScrollY = 0;
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
	}

	/**
	 * Posted by startTrackInfoTask when dialog 3 is prepared while no item is pending.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Radio52982 radio;

		TrackInfoErrorRunnable(Radio52982 radio) {
			this.radio = radio;
		}

		/**
		 * Dismisses dialog 3 and shows a long toast.
		 */
		@Override
		public final void run() {
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}

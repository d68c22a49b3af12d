package com.mivorio.dev130378.app287246;

/** Radio 92003: its playlist through Radio92003_PlaylistManager. */
public class Radio92003 extends RadioScreen {

	/** The stream URL whose status page is known to be missing. */
	volatile String lastBadUrl;

	public Radio92003() {
		super(R.string.Radio92003_activity_title, R.array.Radio92003_track_files, R.array.Radio92003_track_titles,
				R.array.Radio92003_track_descriptions, R.array.Radio92003_track_types, R.layout.audio_list_row_radio92003);
	}

	@Override
	String getBadStreamUrl() {
		return lastBadUrl;
	}

	@Override
	void setBadStreamUrl(String url) {
		lastBadUrl = url;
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
		return new Radio92003$15(this, item);
	}

	@Override
	TrackInfoCallback newTagCallback(AudioItem item) {
		return new Radio92003$16(this, item);
	}

	@Override
	Runnable newItemInfoRunnable(AudioItem item) {
		return new Radio92003$17(this, item);
	}

	@Override
	Runnable newErrorToastRunnable() {
		return new Radio92003$18(this);
	}
}

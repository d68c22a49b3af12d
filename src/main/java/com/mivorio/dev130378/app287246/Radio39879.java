package com.mivorio.dev130378.app287246;

/** Radio 39879: its playlist through Radio39879_PlaylistManager; share texts give album, artist, year. */
public class Radio39879 extends RadioScreen {

	public Radio39879() {
		super(R.string.Radio39879_activity_title, R.array.Radio39879_track_files, R.array.Radio39879_track_titles,
				R.array.Radio39879_track_descriptions, R.array.Radio39879_track_types, R.layout.audio_list_row_radio39879);
	}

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
		return new Radio39879$15(this, item);
	}

	@Override
	TrackInfoCallback newTagCallback(AudioItem item) {
		return new Radio39879$16(this, item);
	}

	@Override
	Runnable newItemInfoRunnable(AudioItem item) {
		return new Radio39879$17(this, item);
	}

	@Override
	Runnable newErrorToastRunnable() {
		return new Radio39879$18(this);
	}
}

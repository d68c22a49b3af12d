package com.mivorio.dev130378.app287246;

/** Radio 52982: its playlist through Radio52982_PlaylistManager. */
public class Radio52982 extends RadioScreen {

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
		return new Radio52982$15(this, item);
	}

	@Override
	TrackInfoCallback newTagCallback(AudioItem item) {
		return new Radio52982$16(this, item);
	}

	@Override
	Runnable newItemInfoRunnable(AudioItem item) {
		return new Radio52982$17(this, item);
	}

	@Override
	Runnable newErrorToastRunnable() {
		return new Radio52982$18(this);
	}
}

/*
 * Runs the radio screen for Radio39886 but keeps its track-info texts in six fields of its own
 * rather than in RadioScreen's. Because getTrackInfo, setTrackInfo and the showing flag are
 * overridden, RadioScreen's state saving, restoring and dialog filling all read and write these
 * fields. Its stream-status dialog ends with the item's uri instead of its description.
 */
package com.mivorio.dev130378.app287246;

import android.app.Dialog;
import android.widget.TextView;

/**
 * Radio 39886: its playlist through Radio39886_PlaylistManager. Its track-info dialog shows genre,
 * comment and link in place of year, stream details and description.
 */
public class Radio39886 extends RadioScreen {

	/**
	 * The order matches the dialog's six rows, so genre, comment and link fill the rows
	 * RadioScreen uses for year, stream details and description.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLink;
	boolean showingInfo;

	public Radio39886() {
		super(R.string.Radio39886_activity_title, R.array.Radio39886_track_files, R.array.Radio39886_track_titles,
				R.array.Radio39886_track_descriptions, R.array.Radio39886_track_types, R.layout.audio_list_row_radio39886);
	}

	@Override
	String[] getTrackInfo() {
		// The array is six long and in row order, which showTrackInfoTexts and onSaveInstanceState
		// rely on.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLink };
	}

	@Override
	void setTrackInfo(String... info) {
		// The argument needs at least six entries, as both RadioScreen.showTrackInfo and the
		// restored saved state supply.
		infoTitle = info[0];
		infoArtist = info[1];
		infoAlbum = info[2];
		infoGenre = info[3];
		infoComment = info[4];
		infoLink = info[5];
	}

	@Override
	String getTrackInfoText(AudioItem item) {
		// With this, a live stream's status dialog shows the stream uri in its last row.
		return item.uri;
	}

	@Override
	boolean isShowingTrackInfo() {
		// The overrides replace RadioScreen's showingTrackInfo field, so any code that writes that
		// field directly does not change this flag.
		return showingInfo;
	}

	@Override
	void setShowingTrackInfo(boolean showing) {
		showingInfo = showing;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// super inflates trackInfoView for id 2 first, so the headings can be relabelled on the
		// new view; other ids pass through unchanged.
		Dialog dialog = super.onCreateDialog(id);
		if (id == 2) {
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
			((TextView) trackInfoView.findViewById(R.id.shoutcast_heading)).setText(R.string.track_info_comment);
			((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_link);
		}
		return dialog;
	}

	@Override
	Class<?> getManagerClass() {
		return Radio39886_PlaylistManager.class;
	}

	@Override
	String getActionPrefix() {
		return Radio39886_PlaylistManager.getActionPrefix();
	}

	@Override
	PlaylistStatus readStatus() {
		return Radio39886_PlaylistManager.readStatus(this);
	}

	@Override
	boolean isExpanding() {
		return Radio39886_PlaylistManager.isExpanding(this);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Radio39886_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isSavingOrExpanding() {
		return Radio39886_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Radio39886_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Radio39886_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	MetadataTask.LoadListener newStreamListener(AudioItem item) {
		return new Radio39886TrackLoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTagCallback(AudioItem item) {
		return new Radio39886TrackInfoCallback(this, item);
	}

	@Override
	Runnable newItemInfoRunnable(AudioItem item) {
		return new Radio39886TrackInfoRunnable(this, item);
	}

	@Override
	Runnable newErrorToastRunnable() {
		return new Radio39886ErrorToastRunnable(this);
	}
}

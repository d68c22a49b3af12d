/*
 * Runs one radio playlist screen: it shows the playlist in a RecyclerView, starts AudioService
 * with action intents and reads state from the bound service instance. Expandable playlists go
 * through the subclass's manager service, which answers by local broadcast. A LOAD is followed on
 * PLAYLIST_NOT_LOADED by an EXPAND, results pass through the manager's static current playlist,
 * and the playlist is saved again on stop. Service broadcasts change the UI only while the service
 * plays this playlist. Showing dialog 3 starts a track lookup whose callback opens dialog 2.
 */
package com.mivorio.dev130378.app287246;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The radio screen of Radio39879, Radio39886, Radio52982 and Radio92003: their playlist, the
 * AudioService controls, the share and track-info menus. Each subclass names its own manager,
 * resources and track-info callback classes.
 */
abstract class RadioScreen extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Common prefix for AudioService actions, extras and broadcasts, and for the preferences file
	 * name.
	 */
	private static final String P = "com.mivorio.dev130378.app287246.";
	/**
	 * Prefix of every extra sent to the playlist manager.
	 */
	private static final String X = P + "PlaylistManager.extra.";
	/**
	 * One day, the maximum age passed with a normal LOAD request.
	 */
	private static final long MAX_AGE = DateUtils.DAY_IN_MILLIS;
	/**
	 * One row per track-info text, in getTrackInfo order; the first id is the text view, and every
	 * id in the row is hidden together when its text is empty.
	 */
	private static final int[][] TRACK_INFO_VIEWS = { { R.id.title_text },
			{ R.id.artist_text, R.id.artist_heading, R.id.artist_line }, { R.id.album_text, R.id.album_heading, R.id.album_line },
			{ R.id.year_text, R.id.year_heading, R.id.year_line }, { R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line },
			{ R.id.description_text, R.id.description_heading, R.id.description_line } };
	private static final MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Texts shown in dialog 2, saved and restored across recreation through getTrackInfo and
	 * setTrackInfo.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Stream URL whose status lookup last failed with ERROR_HTTP or ERROR_NOT_7HTML; volatile so a
	 * write from another thread is seen by the next read.
	 */
	volatile String lastBadUrl;
	/**
	 * Item whose lookup dialog 3 starts; kept as a parcelable across recreation so the lookup can
	 * be shown again.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; cancelled on destroy or when dialog 3 is cancelled, and null once a
	 * result arrives.
	 */
	TrackInfoTask currentLoader;
	int trackInfoScrollY;
	View trackInfoView;
	final Handler handler = new Handler();
	Playlist playlist;
	AudioService audioService;

	private final int titleRes, filesRes, titlesRes, descriptionsRes, typesRes, rowLayout;
	private final String name, folder, fileName;
	private RecyclerView recycler;
	private LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver audioReceiver, playlistReceiver;
	private boolean audioBound, playlistExpandable, needRefreshAction, startProgressWhenReady, blinkVisible;
	private MenuItem refreshMenuItem;
	private String statusText;
	/**
	 * Index from the AutoPlayTrack extra; -1 means nothing to auto-play.
	 */
	private int autoPlayTrack = -1;

	private final ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// Marks the binding before the null check so onStop still unbinds when the service
			// reference is gone.
			audioService = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
			audioBound = true;
			if (audioService == null) return;
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist. When the service already holds the same
				// playlist, its instance is adopted so index and state match the player.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					bindPlaylistToService();
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					refreshAdapter();
				}
			}
			// Whichever of service connection and playlist arrives second triggers the pending
			// auto-play.
			autoPlay();
			updatePlaybackUi();
			if (isPlayingThisPlaylist() && audioService.isPaused()) progressBlinker.start();
		}

		public void onServiceDisconnected(ComponentName component) {
			audioBound = false;
		}
	};

	/**
	 * Each tick flips the elapsed time between visible and invisible, making the time blink while
	 * paused.
	 */
	private final BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			TextView time = findViewById(R.id.time_current);
			if (time != null) time.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) return;
			showPosition(audioService.getCurrentPosition());
			// Reposts itself every second only while playing, so the chain ends by itself when
			// playback stops.
			if (audioService.isPlaying()) handler.postDelayed(this, 1000L);
		}
	};

	RadioScreen(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes, int rowLayout) {
		this.titleRes = titleRes;
		this.filesRes = filesRes;
		this.titlesRes = titlesRes;
		this.descriptionsRes = descriptionsRes;
		this.typesRes = typesRes;
		this.rowLayout = rowLayout;
		// Example: "Radio39879" gives folder "Radio39879/radio_playlist_287246_130378_39879" and
		// fileName "Radio39879_playlist.json"; substring(5) drops "Radio", so class names must
		// keep that prefix.
		name = getClass().getSimpleName();
		folder = name + "/radio_playlist_287246_130378_" + name.substring(5);
		fileName = name + "_playlist.json";
	}

	// The screen's own playlist manager (its static API) and track-info callback classes.
	abstract Class<?> getManagerClass();

	abstract String getActionPrefix();

	abstract PlaylistStatus readStatus();

	abstract boolean isExpanding();

	abstract boolean isLoadingOrExpanding();

	abstract boolean isSavingOrExpanding();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract Playlist getCurrentPlaylist();

	abstract MetadataTask.LoadListener newStreamListener(AudioItem item);

	abstract TrackInfoCallback newTagCallback(AudioItem item);

	abstract Runnable newItemInfoRunnable(AudioItem item);

	abstract Runnable newErrorToastRunnable();

	/** The track-info texts: title, artist, album, year, stream details, description. */
	String[] getTrackInfo() {
		return new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
	}

	void setTrackInfo(String... info) {
		trackInfoTitle = info[0];
		trackInfoArtist = info[1];
		trackInfoAlbum = info[2];
		trackInfoYear = info[3];
		trackInfoShoutcast = info[4];
		trackInfoDescription = info[5];
	}

	/** The last text of the dialog for a track. */
	String getTrackInfoText(AudioItem item) {
		return item.description;
	}

	boolean isShowingTrackInfo() {
		return showingTrackInfo;
	}

	void setShowingTrackInfo(boolean showing) {
		showingTrackInfo = showing;
	}

	/** The stream URL whose status page is known to be missing. */
	String getBadStreamUrl() {
		return lastBadUrl;
	}

	void setBadStreamUrl(String url) {
		lastBadUrl = url;
	}

	/** The parts in brackets after the title in share texts. */
	String[] getShareDetails(AudioItem track) {
		return new String[] { track.artist, track.album, track.year };
	}

	void clearTrackInfoRequest() {
		currentLoader = null;
		pendingItem = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleRes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(titleRes);
		ViewStub stub = findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.radio_controls);
		stub.inflate();
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop }) findViewById(id).setOnClickListener(this);
		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		boolean gettingTrackInfo = false;
		// Restores dialog texts, pending lookup, status text and refresh-spinner flags saved by
		// onSaveInstanceState.
		if (state != null) {
			setShowingTrackInfo(state.getBoolean("ShowingTrackInfo"));
			setBadStreamUrl(state.getString("LastBad7Html"));
			pendingItem = state.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			String[] info = state.getStringArray("TrackInfo");
			if (info != null) setTrackInfo(info);
			trackInfoScrollY = state.getInt("TrackInfoScrollY");
			statusText = state.getString("StatusText");
			if (statusText != null) setTitleText(statusText);
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
		// When the manager is idle, expandable playlists are requested from it. A max age of 0 is
		// sent instead of one day when track info was open or pending. Other playlists are built
		// directly from the resource arrays.
		if (!isLoadingOrExpanding()) {
			playlistExpandable = Playlist.isExpandable(this, typesRes, filesRes);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(isShowingTrackInfo() || gettingTrackInfo ? 0L : MAX_AGE);
			} else {
				playlist = new Playlist.PlaylistExpander(getClass().getName(), folder)
						.fromResources(this, filesRes, titlesRes, descriptionsRes, typesRes).build();
				refreshAdapter();
			}
		} else {
			// The manager is busy: with no saved state the flags are recomputed, and a running
			// expand shows the spinner.
			if (state == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, typesRes, filesRes);
			if (isExpanding()) showRefreshItem();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
		applyToolbarColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null checks keep onStart from binding or registering twice; onStop clears them so
		// the next start registers again.
		if (!audioBound) bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, filter(P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
					"POSITION_CHANGED", "ERROR"));
		}
		if (playlistReceiver == null) {
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter(getActionPrefix() + "broadcast.", "PLAYLIST_LOADED",
					"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"));
		}
		updatePlaybackUi();
	}

	/**
	 * Example: prefix "x.broadcast." with "ERROR" adds action "x.broadcast.ERROR", plus the
	 * default category.
	 */
	private static IntentFilter filter(String prefix, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(prefix + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			// After a restart, a finished expand is requested again and a saved playlist is
			// reloaded with the one-day max age.
			PlaylistStatus status = readStatus();
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(MAX_AGE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves through the manager unless it is already saving or expanding.
		if (playlistExpandable && !isSavingOrExpanding()) savePlaylist();
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
		}
		// Both receivers are unregistered and nulled so onStart registers fresh ones.
		broadcastManager.unregisterReceiver(audioReceiver);
		broadcastManager.unregisterReceiver(playlistReceiver);
		audioReceiver = playlistReceiver = null;
		progressBlinker.stop();
		handler.removeCallbacks(progressUpdater);
		hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		if (currentLoader != null) currentLoader.cancel(true);
		clearTrackInfoRequest();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (pendingItem != null) out.putParcelable("GettingTrackInfo", pendingItem);
		out.putString("LastBad7Html", getBadStreamUrl());
		out.putBoolean("ShowingTrackInfo", isShowingTrackInfo());
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the stored value is kept.
		if (isShowingTrackInfo() && trackInfoView != null) trackInfoScrollY = trackInfoView.getScrollY();
		out.putInt("TrackInfoScrollY", trackInfoScrollY);
		out.putStringArray("TrackInfo", getTrackInfo());
		out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int solidSwatch, int textSwatch) {
		if (solidSwatch != -1) findViewById(R.id.music_controls).setBackgroundColor(solidSwatch);
		applyToolbarColors(textSwatch);
	}

	/** Tints the controls with the colour, or with the toolbar theme's text colour for -1. */
	private void applyToolbarColors(int color) {
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		// -1 picks the toolbar theme's text colour, or a fixed fallback colour when the theme
		// attribute is missing.
		if (color == -1) color = theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, theme)) : 0xdfffffff;
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop })
			((ImageView) findViewById(id)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
		((TextView) findViewById(R.id.track_title)).setTextColor(color);
		((TextView) findViewById(R.id.time_current)).setTextColor(color);
	}

	// Playlist through the manager

	private Intent managerIntent(String action) {
		// Explicit intent to the subclass's manager class, with action prefix + "action." + name,
		// always carrying this screen's playlist file name.
		return new Intent(getActionPrefix() + "action." + action, null, getApplicationContext(), getManagerClass())
				.putExtra(X + "FILENAME", fileName);
	}

	private void loadPlaylist(long maxAge) {
		startService(managerIntent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge));
	}

	private void expandPlaylist() {
		// An empty automatic-mode playlist is placed in the manager's static slot before the
		// EXPAND request, and the spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// broadcast arrives.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(getClass().getName(), folder);
		shell.loadMode = Playlist.LoadMode.AUTOMATIC;
		setCurrentPlaylist(shell.build());
		startService(managerIntent("EXPAND").putExtra(X + "FILES_RES_ID", filesRes).putExtra(X + "TITLES_RES_ID", titlesRes)
				.putExtra(X + "DESCRIPTIONS_RES_ID", descriptionsRes).putExtra(X + "TRACK_TYPES_RES_ID", typesRes)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true));
		showRefreshItem();
	}

	private void savePlaylist() {
		// The manager saves whatever is in its static slot, so this screen's playlist is put there
		// first.
		setCurrentPlaylist(playlist);
		startService(managerIntent("SAVE"));
	}

	private void savePlaybackState() {
		// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
		// stored as 0.
		int index = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
		getPreferences(MODE_PRIVATE).edit().putInt("listIndex", index).commit();
	}

	private void refreshAdapter() {
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// The adapter is created once; later playlists replace its data, and the list scrolls back
		// to the saved position.
		if (adapter == null) recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout));
		else adapter.setPlaylist(playlist);
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
		autoPlay();
	}

	/** The AutoPlayTrack extra: plays once both the list and the service are there, unless another list plays. */
	private void autoPlay() {
		if (playlist == null || audioService == null || autoPlayTrack < 0) return;
		// Plays when the service is stopped, or paused on another playlist; the index is reset
		// either way, so auto-play is tried once.
		if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) playTrack(autoPlayTrack);
		autoPlayTrack = -1;
	}

	/** Takes a playlist the manager loaded or expanded, keeping the track the service plays. */
	private void takePlaylist(Playlist loaded) {
		// Computed before playlist is replaced: the service counts as free when it has no playlist
		// or holds the previous one.
		boolean serviceFree = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		loaded.repeatMode = Playlist.RepeatMode.OFF;
		loaded.playMode = Playlist.PlayMode.SEQUENTIAL;
		playlist = loaded;
		// When the service plays the same playlist, the new copy takes the playing track's index,
		// found by uri, and its playback state.
		if (audioService != null && loaded.isSamePlaylist(audioService.getPlaylist())) {
			AudioItem current = audioService.getCurrentItem();
			int index = current == null ? -1 : loaded.indexOfUri(current.uri);
			if (loaded.isValidIndex(index)) loaded.setCurrentIndex(index);
			loaded.state = audioService.getPlaybackState();
		}
		if (serviceFree) bindPlaylistToService();
		refreshAdapter();
	}

	private void bindPlaylistToService() {
		audioService.setPlaylist(playlist);
		// The same player type value 3 that sendAudioAction sends as an extra.
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
	}

	private void showRefreshItem() {
		if (refreshMenuItem != null) refreshMenuItem.expandActionView();
		// Without a menu the request is remembered, and onCreateOptionsMenu expands the item once
		// the menu exists.
		startProgressWhenReady = refreshMenuItem == null;
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) refreshMenuItem.collapseActionView();
		startProgressWhenReady = false;
	}

	// Playback through AudioService

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void playTrack(int index) {
		// Invalid indices, or a missing playlist or service, are ignored.
		if (playlist == null || audioService == null || !playlist.isValidIndex(index)) return;
		playlist.setCurrentIndex(index);
		bindPlaylistToService();
		sendAudioAction(audioService.getPlayAction(), index);
		updatePlaybackUi();
	}

	private void sendAudioAction(String action, int index) {
		startService(new Intent(action, null, this, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index)
				.putExtra(P + "extra.PLAYER_TYPE", 3));
	}

	@Override
	public void onTrackClick(int index) {
		if (index >= 0) playTrack(index);
	}

	@Override
	public void onClick(View view) {
		if (audioService == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			bindPlaylistToService();
			// Plays from the playlist's current index, or 0 when there is no playlist.
			sendAudioAction(audioService.getPlayAction(), playlist == null ? 0 : playlist.getCurrentIndex());
		} else if (id == R.id.pause) {
			sendAudioAction(audioService.getPauseAction(), -1);
		} else if (id == R.id.stop) {
			sendAudioAction(audioService.getStopAction(), -1);
		}
	}

	void updatePlaybackUi() {
		// Leaves the UI alone while the service plays a different playlist.
		if (!isPlayingThisPlaylist()) return;
		if (audioService.hasCurrentTrack()) {
			setTitleText(audioService.getNowPlayingText());
			showPosition(audioService.getCurrentPosition());
			// Removed before reposting so only one update chain runs.
			handler.removeCallbacks(progressUpdater);
			if (audioService.isPlaying()) handler.postDelayed(progressUpdater, 1000L);
		} else {
			showPosition(-1);
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause shows only while this playlist is
		// playing.
		boolean active = playing && isPlayingThisPlaylist();
		findViewById(R.id.play).setVisibility(active ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(active ? View.VISIBLE : View.GONE);
	}

	/** Shows the position in seconds; -1 shows the start. */
	private void showPosition(int seconds) {
		((SeekBar) findViewById(R.id.seekbar)).setProgress(Math.max(seconds, 0));
		((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(Math.max(seconds, 0)));
	}

	private void setTitleText(String text) {
		statusText = text;
		((TextView) findViewById(R.id.track_title)).setText(text);
	}

	// Menus

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshItem();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.stop) {
			if (audioService != null) sendAudioAction(audioService.getStopAction(), -1);
		} else if (id == R.id.share) {
			share(getNowPlayingShareText());
		} else if (id == R.id.refresh) {
			savePlaybackState();
			expandPlaylist();
		} else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
			setPlayMode(id == R.id.shuffle_mode_on ? Playlist.PlayMode.SHUFFLE : Playlist.PlayMode.SEQUENTIAL);
		} else if (playlist != null && (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all)) {
			setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
					: id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void setPlayMode(Playlist.PlayMode mode) {
		if (playlist != null) playlist.playMode = mode;
		if (audioService != null && audioService.getPlaylist() != null) audioService.getPlaylist().playMode = mode;
		// Play mode is applied to both the screen's and the service's playlist and stored in the
		// AudioActivity preferences.
		getSharedPreferences(P + "AudioActivity", MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
	}

	private void setRepeatMode(Playlist.RepeatMode mode) {
		if (audioService != null) audioService.setRepeatMode(mode);
		playlist.repeatMode = mode;
		getSharedPreferences(P + "AudioActivity", MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) return;
		menu.setHeaderTitle(playlist.getItem(index).title);
		// The item id carries the track index; group 6 is track info and group 4 is share, as
		// onContextItemSelected reads them.
		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = playlist == null ? null : playlist.getItem(menuItem.getItemId());
		if (item == null) return super.onContextItemSelected(menuItem);
		if (menuItem.getGroupId() == 4) {
			share(buildNowPlayingText(item));
		} else if (menuItem.getGroupId() == 6) {
			// showDialog(3) prepares the dialog, and onPrepareDialog starts the lookup for this
			// item.
			pendingItem = item;
			showDialog(3);
		}
		return true;
	}

	private void share(String text) {
		// An empty text falls back to "listening to" with the app's label.
		if (text.length() == 0) text = getString(R.string.listening_to, AppLabels.getLabel(this, AppLabels.getLabelId(this)));
		startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
	}

	private String getNowPlayingShareText() {
		// Without a current service track, the playlist's current item is shared, or nothing when
		// it has none.
		if (audioService == null || !audioService.hasCurrentTrack())
			return playlist == null || playlist.getCurrentIndex() == -1 ? "" : buildNowPlayingText(playlist.getCurrentItem());
		String text = audioService.getNowPlayingText(), shareText = "";
		// The now-playing text is left out when it equals the no-track string; a web uri is
		// appended after a space.
		if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) shareText = getString(R.string.listening_to, text);
		AudioItem track = audioService.getCurrentItem();
		if (track != null && track.hasWebUri()) shareText += (shareText.length() > 0 ? " " : "") + track.uri;
		return shareText;
	}

	/** "Listening to title (details) uri", the uri only for web addresses. */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";
		if (track != null && track.title != null && track.title.length() > 0) {
			String details = "";
			// Example: title "Song", artist "Ann", empty album, year "1999" gives "Song (Ann,
			// 1999)"; a missing title falls back to the bare uri.
			for (String part : getShareDetails(track))
				if (part != null && part.length() > 0) details += (details.length() > 0 ? ", " : "") + part;
			text = track.title + (details.length() > 0 ? " (" + details + ")" : "");
			if (track.hasWebUri()) text += " " + track.uri;
		} else if (track != null && track.uri != null) {
			text = track.uri;
		}
		return getString(R.string.listening_to, text);
	}

	// Track info: dialog 3 runs the lookup, dialog 2 shows it

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener done = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear the showing flag, so a restored activity does not
					// reopen the dialog.
					setShowingTrackInfo(false);
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, done).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							setShowingTrackInfo(false);
						}
					}).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					// Only a running lookup is cancelled and cleared; after a result has arrived,
					// cancelling does nothing here.
					if (currentLoader != null) {
						currentLoader.cancel(true);
						clearTrackInfoRequest();
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on each show: dialog 2 refills its texts, and dialog 3 starts a new lookup for
		// pendingItem.
		if (id == 2) showTrackInfoTexts();
		else if (id == 3) startTrackInfoTask(pendingItem);
	}

	private void showTrackInfoTexts() {
		String[] info = getTrackInfo();
		// An empty title is replaced by the no-title text, so the title row always shows.
		if (info[0] == null || info[0].length() == 0) info[0] = getString(R.string.track_has_no_title);
		for (int i = 0; i < TRACK_INFO_VIEWS.length; i++) {
			int visibility = info[i] != null && info[i].length() > 0 ? View.VISIBLE : View.GONE;
			((TextView) trackInfoView.findViewById(TRACK_INFO_VIEWS[i][0])).setText(info[i]);
			for (int v : TRACK_INFO_VIEWS[i]) trackInfoView.findViewById(v).setVisibility(visibility);
		}
		final ScrollView scrollView = (ScrollView) trackInfoView;
		// Posted so the restored offset is applied after the view is laid out.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.scrollTo(0, trackInfoScrollY);
			}
		});
	}

	private void startTrackInfoTask(AudioItem item) {
		if (item == null) {
			handler.post(newErrorToastRunnable());
		} else if (item.type.isLiveStream()) {
			// A stream whose lookup failed before skips the network and shows only the item's
			// texts.
			if (item.uri.equals(getBadStreamUrl())) {
				showTrackInfo(item, StreamStatus.empty());
			} else {
				MetadataTask task = new MetadataTask(newStreamListener(item));
				task.execute(item.uri);
				currentLoader = task;
			}
		} else if (item.isAsset()) {
			try {
				AssetTrackInfoTask task = new AssetTrackInfoTask(newTagCallback(item));
				// Asset paths are relative to the playlist folder; an IOException clears the
				// request and shows the item texts without tags.
				task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
				currentLoader = task;
			} catch (IOException e) {
				clearTrackInfoRequest();
				handler.post(newItemInfoRunnable(item));
			}
		} else {
			RemoteInfoTask task = new RemoteInfoTask(newTagCallback(item));
			task.execute(item.uri);
			currentLoader = task;
		}
	}

	/** Shows a live stream's status page (or only the item's texts when there is none) in dialog 2. */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		// Cleared at once; dialog work is posted to the handler, since this can be reached from a
		// task callback.
		clearTrackInfoRequest();
		handler.post(new Runnable() {
			public void run() {
				removeDialog(3);
				String title = item.title, details = "";
				if (info != null && info != StreamStatus.empty()) {
					String endl = System.getProperty("line.separator");
					// Example: title "Radio" with song "Tune" gives "Radio", two line separators,
					// then "Tune". Details are five lines, online when status is nonzero.
					if (info.getSongTitle().length() > 0) title += endl + endl + info.getSongTitle();
					details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + endl
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + endl
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Status details take the stream row and the subclass chooses the last text; the
				// artist, album and year rows stay hidden.
				setTrackInfo(title, "", "", "", details, getTrackInfoText(item));
				trackInfoScrollY = 0;
				setShowingTrackInfo(true);
				showDialog(2);
			}
		});
	}

	// Broadcasts

	private class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about another playlist are ignored.
			if (!isPlayingThisPlaylist()) return;
			String action = intent.getAction();
			if ((P + "broadcast.STATE_CHANGED").equals(action)) {
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(P + "extra.STATE"));
				// Blinking stops and the time is shown on every state change; Paused restarts the
				// blink.
				progressBlinker.stop();
				findViewById(R.id.time_current).setVisibility(View.VISIBLE);
				if (state == AudioService.PlaybackState.Preparing) {
					setTitleText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					showPosition(-1);
				} else if (state == AudioService.PlaybackState.Playing) {
					updatePlaybackUi();
				} else if (state == AudioService.PlaybackState.Paused) {
					updatePlayPauseButtons(false);
					progressBlinker.start();
				} else {
					showPosition(-1);
					updatePlayPauseButtons(false);
					// When stopped, the title is cleared unless it already shows the no-track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTitleText("");
				}
				recycler.getAdapter().notifyDataSetChanged();
			} else if ((P + "broadcast.POSITION_CHANGED").equals(action)) {
				showPosition(intent.getIntExtra(P + "extra.SEEK_POSITION", 0));
			} else if ((P + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) text = getString(R.string.no_track);
				else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
				setTitleText(text);
			} else if ((P + "broadcast.ERROR").equals(action)) {
				String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				if (error != null) setTitleText(error);
			}
		}
	}

	private class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Strips prefix + "broadcast." to leave the bare action name, such as PLAYLIST_LOADED.
			String action = intent.getAction().substring(getActionPrefix().length() + "broadcast.".length());
			Playlist loaded = getCurrentPlaylist();
			if (action.equals("PLAYLIST_LOADED") && loaded != null) {
				// The loaded playlist is taken over and saved back through the manager.
				takePlaylist(loaded);
				savePlaylist();
				updatePlaybackUi();
				if (isPlayingThisPlaylist() && audioService.isPaused()) progressBlinker.start();
			} else if (action.equals("PLAYLIST_NOT_LOADED")) {
				// A failed load falls back to expanding from resources.
				expandPlaylist();
			} else if (action.equals("PLAYLIST_EXPANDED")) {
				if (loaded != null) takePlaylist(loaded);
				hideRefreshItem();
			} else if (action.equals("ERROR") && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(X + "STATUS"))) {
				hideRefreshItem();
			}
		}
	}
}

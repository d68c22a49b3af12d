/*
 * Plays the playlist's items one at a time, creating a new MediaPlayer for each track.
 * playbackState is copied into the playlist's state and broadcast on every change, together with
 * the position on pause or stop, and the foreground notification follows it. Start commands drive
 * play, pause, stop, next and previous. A PLAY for a playlist this service does not hold stores a
 * pending id and index and fires the supplied PendingIntent; onPlaylistLoaded later completes it
 * on the main thread. The static instance lets worker-thread hooks reach the running service, and
 * screens that bind to it call setPlaylist, setAutoPlay and the getters.
 */
package com.mivorio.dev130378.app287246;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist's items with MediaPlayer in the foreground and reports its state to the radio
 * screens with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * playTrack moves to Preparing, onPrepared to Playing, pause and resume switch between Playing
	 * and Paused, and resetPlayback always ends in Stopped.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String P = "com.mivorio.dev130378.app287246.";
	public static final String ACTION_PLAY = P + "audio.action.PLAY";
	public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	public static final String ACTION_STOP = P + "audio.action.STOP";
	public static final String ACTION_NEXT = P + "audio.action.NEXT";
	public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
	public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = P + "broadcast.ERROR";
	public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = P + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
	/**
	 * This id is shared by startForeground for both the playing and the paused notification.
	 */
	static final int NOTIFICATION_ID = 287246;
	private static final String CHANNEL_ID = "audio";

	/** The running service, for the managers' hooks; null when none runs. */
	private static volatile AudioService instance;

	/** Set before every call by the screens; mirrors the PLAYER_TYPE extra. */
	public int playerType;

	/**
	 * Tied to the main looper, so that posted hooks change fields on the same thread as
	 * onStartCommand and the lifecycle methods.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private String nowPlayingText;
	private boolean autoPlay;
	/** A PLAY waiting for its playlist to be loaded: the playlist id and track index. */
	private String pendingPlaylistId;
	/**
	 * A value of -1 means the loaded playlist's current index, or 0 if that index is negative.
	 */
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		// Cleared in onDestroy, so hooks that arrive later return without doing anything.
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action, so the command does nothing.
		String action = intent == null ? null : intent.getAction();
		// When the extra is absent, the previous player type is kept.
		if (intent != null) playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// Pausing has an effect only while Playing, when the player exists; in Preparing,
			// Paused or Stopped the request is ignored.
			if (playbackState == PlaybackState.Playing) {
				player.pause();
				setPlaybackState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			resetPlayback();
			stopSelf();
		} else if (playlist != null && playlist.size() > 0) {
			if (ACTION_NEXT.equals(action)) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				playTrack(playlist.getCurrentIndex());
			} else if (ACTION_PREVIOUS.equals(action)) {
				playlist.previous();
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// For example, with playlist "X" held, a PLAY carrying "Y" waits for "Y" to load. A PLAY
		// with no id, or with "X", plays from the playlist already held.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			// download-then-play of a playlist this service does not hold: load it first
			pendingPlaylistId = id;
			pendingIndex = index;
			// The title is broadcast right away, so screens show it while the playlist loads.
			setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			try {
				// When there is no load intent, the request stays pending until some load reports
				// the same id.
				if (load != null) load.send();
			} catch (PendingIntent.CanceledException e) {
				broadcastError(e.toString());
			}
			return;
		}
		if (playlist == null || playlist.size() == 0) return;
		// An index of -1 means the current index, or 0 when the current index is negative.
		if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
		// Playback resumes in place only when Paused on the same index; any other case restarts
		// the track from its beginning.
		if (playbackState == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
			player.start();
			setPlaybackState(PlaybackState.Playing);
		} else {
			playTrack(index);
		}
	}

	/** Starts the playlist's item at index: assets from the playlist's folder, others from their URL. */
	private void playTrack(int index) {
		// The old player is released first, so its callbacks can no longer act on the new track.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			setPlaybackState(PlaybackState.Stopped);
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setNowPlayingText(currentItem.title);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// The asset path is the playlist's folder plus the item's uri. Closing the
				// descriptor right after setDataSource is allowed, because the player does not
				// depend on this descriptor staying open.
				try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			// The state is set to Preparing before prepareAsync so that the notification appears
			// at once; onPrepared then moves it to Playing.
			setPlaybackState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (Exception e) {
			// Any failure while setting the source stops playback and reports the exception's
			// text.
			resetPlayback();
			broadcastError(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setPlaybackState(PlaybackState.Playing);
	}

	/** At the end of a track: the same track again, the next one (by the play mode), or stop after the last. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Playback stops only after the last track with repeat off and sequential mode. For
		// example, with 3 items at index 2, 2 + 1 ≥ 3, so it stops.
		if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.playMode == Playlist.PlayMode.SEQUENTIAL
				&& playlist.getCurrentIndex() + 1 >= playlist.size()) {
			resetPlayback();
			return;
		}
		// In ONE_TRACK mode the index is left alone, so the same track plays again.
		if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) playlist.next(Playlist.AdvanceMode.MANUAL);
		playTrack(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		resetPlayback();
		broadcastError("MediaPlayer error " + what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/** Stops the current track and releases the player; the track stays selected. */
	public void resetPlayback() {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) playlist.state = state;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(P + "extra.STATE", state.name())
				.putExtra(P + "extra.PLAYER_TYPE", playerType));
		if (state == PlaybackState.Paused || state == PlaybackState.Stopped)
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(P + "extra.SEEK_POSITION", Math.max(getCurrentPosition(), 0)));
		if (state == PlaybackState.Stopped) {
			// Removes the notification as it leaves the foreground.
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
			// When Paused, the notification is posted with the play control and not ongoing, then
			// foreground is dropped while the notification is kept.
			if (state == PlaybackState.Paused) stopForeground(false);
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(P + "extra.NOW_PLAYING_TEXT", text));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(P + "extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** The media notification: its controls send this service's actions, its content opens the playlist's screen. */
	private android.app.Notification buildNotification() {
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		// Every state except Paused counts as playing, Preparing included.
		boolean playing = playbackState != PlaybackState.Paused;
		NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(nowPlayingText)
				.setOngoing(playing)
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), actionIntent(ACTION_PREVIOUS))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(playing ? R.string.audio_pause : R.string.audio_play),
						actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
				.addAction(android.R.drawable.ic_delete, getString(R.string.audio_stop), actionIntent(ACTION_STOP))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), actionIntent(ACTION_NEXT));
		if (playlist != null && playlist.id != null) {
			// playlist.id is used as the class name of the screen to open. SINGLE_TOP reuses that
			// screen when it is already on top.
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			b.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return b.build();
	}

	private PendingIntent actionIntent(String action) {
		// Each action gets its own request code, taken from the action's hash.
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Called on a manager's worker thread after a fresh load; plays a PLAY that waited for it. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// The field is read once, so a service destroyed in the meantime is still referred to
		// consistently.
		final AudioService service = instance;
		if (service == null || loaded == null) return;
		service.handler.post(new Runnable() {
			public void run() {
				// Only a load whose id matches the waiting PLAY is taken up; any other load is
				// ignored here.
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.playTrack(service.pendingIndex < 0 ? Math.max(loaded.getCurrentIndex(), 0) : service.pendingIndex);
				}
			}
		});
	}

	/**
	 * Called on a manager's worker thread when the playlist that was given (before its expansion)
	 * has been replaced. A stopped service drops it, so the screen hands over the expanded one.
	 */
	public static void onPlaylistExpanded(final Playlist replaced) {
		final AudioService service = instance;
		if (service == null || replaced == null) return;
		service.handler.post(new Runnable() {
			public void run() {
				// A service that is playing or paused keeps its playlist.
				if (service.playbackState == PlaybackState.Stopped && replaced.isSamePlaylist(service.playlist))
					service.playlist = null;
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Playback starts automatically only when autoPlay is on, the service is stopped, and the
		// new playlist is non-empty.
		if (autoPlay && playbackState == PlaybackState.Stopped && playlist != null && playlist.size() > 0)
			playTrack(Math.max(playlist.getCurrentIndex(), 0));
	}

	/** Whether setPlaylist starts playing a stopped service. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.PlayMode getPlayMode() {
		// With no playlist, SEQUENTIAL is reported.
		return playlist == null ? Playlist.PlayMode.SEQUENTIAL : playlist.playMode;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/** True when the current track comes from the network. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** The position in the current track in seconds, or -1 when unknown. */
	public int getCurrentPosition() {
		// Milliseconds are cut down to whole seconds, for example 65432 becomes 65.
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() / 1000 : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}

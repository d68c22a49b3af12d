package com.mivorio.dev130378.app287246;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity
 */
public class Radio39882 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	// --- Types ---

	/**
	 * Broadcast receiver for the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcast receiver for the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so another playlist's state changes never touch these controls.
			if (!isCurrentPlaylistPlaying())
			{
				// The service is busy with another playlist
				return;
			}
			if ("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED".equals(action))
			{
				// The audio service state has changed
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant,
				// so the sender must always include a valid name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;

					case Stopped:
					{
						// The seek bar is cleared in onStop, so it is looked up again here; a
						// Stopped broadcast may come before anything else has restored it.
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stop clears the title, but never replaces the 'No Track' text with an
						// empty one.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
					}
					break;

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

					case Paused:
					{
						updatePlayPauseButtons(false);
						// While paused the time label blinks; every other state stops the timer
						// and forces the label visible, because the timer may have left it hidden.
						if (blinkTimer != null) blinkTimer.start();
					}
					break;
				}

				// Update the playlist adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The adapter is refreshed on every state change so the rows can redraw their
				// playing or paused marks.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED".equals(action))
			{
				// The playback position has changed
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}

			else if ("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Update the "now playing" text
				String playingText = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.NOW_PLAYING_TEXT");
				// A null or empty now-playing text falls back to the 'No Track' string.
				if ((playingText == null) || (playingText.length() == 0))
				{
					playingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						// A non-empty text is blanked while the service is stopped, unless the
						// label already shows 'No Track'.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								// Clear the status while the service is stopped, unless it already
								// shows 'No Track'
								playingText = "";
							}
						}
					}
				}
				setTrackTitle(playingText);
			}

			else if ("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}

			else if ("com.mivorio.dev130378.app287246.broadcast.ERROR".equals(action))
			{
				// An error occurred in the audio service
				String errorText = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Syncs the audio cache information with the playlist
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio39882 activity;

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A task cancelled in onStop still reaches here with its result, so the adapter is
			// only refreshed when the task was not cancelled.
			if (!isCancelled())
			{
				// Unboxing: doInBackground always returns a non-null Boolean, so this cannot
				// throw.
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						// Try to get the adapter
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			Playlist playlist = activity.currentPlaylist;
			// Without a cache service or a playlist there is nothing to check, and the result
			// stays false.
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoQueue = CachePrefs.isAutoDownloadEnabled();
				AudioItem currentItem = null;
				boolean currentIsService = false;
				if (activity.audioService != null)
				{
					// Service states are only copied onto items when the service is playing this
					// same list; otherwise currentItem is the empty item, which matches no track.
					currentIsService = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					currentItem = (currentIsService ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty());
					int count = activity.currentPlaylist.size();
					// Checking isCancelled each pass lets onStop end a long scan early.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String itemUri = item.uri;
							boolean isCurrentService = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(itemUri))
							{
								CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(itemUri);
								// A record marked downloaded keeps that mark only while caching is
								// on and its file still exists; otherwise it is set back to not
								// downloaded.
								if (cacheItem.downloaded)
								{
									boolean fileExists = ((cacheEnabled) &&
										(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.
											getFilePath(cacheItem.fileName)).exists()));
									if (!fileExists)
									{
										activity.audioCacheService.markDownloaded(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = ((cacheEnabled) &&
										(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.
											getFilePath(cacheItem.fileName)).exists()));
									if (fileExists)
									{
										activity.audioCacheService.markDownloaded(itemUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(itemUri,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// This reads the status taken before the setStatus calls above, so
								// a record just reset to NONE still acts here on its old status.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are only requeued when auto-queue is on, and never
								// for live streams.
								if ((autoQueue) && (state == CacheItem.CacheState.QUEUED))
								{
									if ((item.isDownloadable()) && (!item.type.isLiveStream()))
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING))
								{
									// Mark the track stopped unless it's the service's current track
									if ((!currentIsService) || (!isCurrentService))
									{
										activity.audioCacheService.setStatus(itemUri,
											CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the service, even when it has no cache record yet.
							if (currentIsService && isCurrentService)
							{
								// This is the current item in the service
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(itemUri,
											CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(itemUri,
											CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(itemUri,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; no playback states are
					// set.
					int count = activity.currentPlaylist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String itemUri = item.uri;
							if (activity.audioCacheService.isTracked(itemUri))
							{
								CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.downloaded)
								{
									boolean fileExists = ((cacheEnabled) &&
										(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.
											getFilePath(cacheItem.fileName)).exists()));
									if (!fileExists)
									{
										activity.audioCacheService.markDownloaded(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = ((cacheEnabled) &&
										(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.
											getFilePath(cacheItem.fileName)).exists()));
									if (fileExists)
									{
										activity.audioCacheService.markDownloaded(itemUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(itemUri,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Always returns a non-null Boolean, which onPostExecute unboxes.
			return new Boolean(changed);
		}
	}

	/**
	 * Broadcast receiver for the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// The sound was set
			}

			else if ("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR".equals(action))
			{
				// An error occurred in the ringtone service
			}
		}
	}

	/**
	 * Broadcast receiver for the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Playlist was loaded
				// Is the audio service playing the current playlist?
				boolean serviceIsPlayingList = (
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSamePlaylist(currentPlaylist))));

				// Pick the default repeat mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.PlayMode playMode = getPlayMode();

				Playlist loadedPlaylist = Radio39882_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list replaces the current one; repeat is reset to OFF and the
					// play mode comes from getPlayMode.
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playMode = playMode;

					// The service has to be synced before the adapter is bound, so the service's
					// current index is already set on the list the rows are drawn from.
					syncServicePlaylist(currentPlaylist);
					bindPlaylistAdapter();
					// The list is saved again right after it loads.
					requestPlaylistSave();

					if (serviceIsPlayingList)
					{
						// The audio service was playing this list before. It'll need a reference
						// to the loaded playlist
						audioService.setPlaylist(currentPlaylist);
						// Player type 3 is written everywhere this activity hands a playlist to
						// the service.
						audioService.playerType = 3;
					}

					// Update the playback related UI
					updatePlaybackUi();
					if ((audioService != null) && isCurrentPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							// Blink the time while paused
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			}

			else if ("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist was not loaded. Try to expand it
				expandPlaylist();
			}

			else if ("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The playlist was expanded
				// Is the audio service playing the current playlist?
				boolean serviceIsPlayingList = (
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(currentPlaylist))));

				// Pick the default repeat mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.PlayMode playMode = getPlayMode();

				// Same steps as PLAYLIST_LOADED, but the list is not saved here; the expand
				// request asks the manager to save it.
				Playlist loadedPlaylist = Radio39882_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playMode = playMode;

					syncServicePlaylist(currentPlaylist);
					bindPlaylistAdapter();

					if (serviceIsPlayingList)
					{
						// The audio service was playing this list before. It'll need a reference
						// to the loaded playlist
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner stops whether or not an expanded list was returned.
				stopRefreshAnimation();
			}

			else if ("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// The playlist was saved
			}

			else if ("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws if the status names no PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(statusString))
					{
						case ERROR_EXPANDING:
						{
							// There was an error expanding the list. Stop the activity indicator
							stopRefreshAnimation();
						}
						break;

						case ERROR_LOADING:
						{
						}
						break;

						case ERROR_SAVING:
						{
						}
						break;
					}
				}
			}

		}
	}

	// --- Fields ---

	private LocalBroadcastManager broadcastManager;

	// Used to sync up the audio cache information with the playlist
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;

	// The last stream whose metadata could not be read
	volatile String lastBadUrl;

	private boolean playlistExpandable;
	private boolean autoPlayFirst;

	// Set while the activity is being recreated for a configuration change
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// The current playlist
	private Playlist currentPlaylist;

	private MenuItem refreshItem;

	// Should the progress indicator be shown when the refresh action becomes ready?
	private boolean progressWhenActionReady;

	// Does the activity need a refresh action?
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	private String statusText;

	private int swatchColor;

	// The application label resource ID
	int appLabelId = -1;

	// The type of player to use
	private PlayerType playerType = PlayerType.STREAM;

	// Controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private Toast toast = null;

	// Colors applied to the player controls
	private int controlColor = 0xDFFFFFFF;
	private int controlAccentColor = 0xDFFFFFFF;

	// The sound type request waiting for a permission. -1 for none
	private int pendingPermType = -1;
	// The track index to set. -1 for none
	private int pendingPermTrack = -1;

	private boolean playerBound = false;

	// Is there a pending request to bind to the audio service?
	private boolean playerBindRequested = false;

	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	// Current state of the blink timer
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Stores the display rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra; it is cleared to -1 once
	 * it has been played.
	 */
	private int autoPlayTrack = -1;

	private static boolean enabled;

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	static
	{
		enabled = true;
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Retrieve the audio service from the binder
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			playerBound = true;
			updatePlaybackUi();
			if ((audioService != null) && isCurrentPlaylistPlaying())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					// Blink the time while paused
					if (blinkTimer != null) blinkTimer.start();
				}
			}

			if ((currentPlaylist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this activity's list and does not
				// resume playback after loading it.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// The audio service has no playlist or an empty one. Give it ours
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Use the service's copy of the same playlist
					if (currentPlaylist.isSamePlaylist(servicePlaylist))
					{
						// If the service already holds the same list, the activity switches to the
						// service's instance so both share one current index and one state.
						currentPlaylist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A requested track takes priority over playing the first one; both are cleared so
				// they only play once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			playerBound = false;
		}
	};

	// Is the cache service bound?
	private boolean cacheBound;

	// The audio cache service
	private AudioCacheService audioCacheService;

	private AudioCacheApi audioCacheApi;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Retrieve the audio cache service from the binder
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			// The cache file is set before the merge, so the merge goes into audio_cache.dat.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio39882_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// audioCacheService itself keeps its reference after the service disconnects; only the
			// bound flag and the API are cleared.
			audioCacheApi = null;
		}
	};

	// The receiver for the audio service
	private AudioServiceReceiver audioReceiver;

	// The audio service
	private AudioService audioService;

	// The receiver for the ringtone service
	private SetRingtoneReceiver ringtoneReceiver;

	// The receiver for the playlist manager
	private PlaylistManagerReceiver playlistReceiver;

	// The timer used to blink the time indicator
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the label, so the blink period is two timer intervals.
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(
					(blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	// --- Methods ---

	// A runnable that updates the progress bar
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Timeline is visible
					int position = audioService.getCurrentPosition();
					// A position of -1 means none is known, so the label shows 0:00; the seek bar
					// still gets -1.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// If it's still playing, reschedule
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// If it's still playing, reschedule
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio39882_activity_title);
	}

	// -- Callbacks --

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist != null)
		{
			if (currentPlaylist.isValidIndex(position))
			{
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					// The menu item ID carries the track index and the group ID the action;
					// onContextItemSelected decodes both. Group 6 is track info.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone item is only offered on devices that have a phone radio.
				if (canSetRingtone && hasPhoneService())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (canSetNotification)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarm)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (canShare)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it. The resultCode will be
	 * RESULT_CANCELED if the activity explicitly returned that, didn't return any result,
	 * or crashed during its operation.
	 * <p/>
	 * <p>You will receive this call immediately before onResume() when your activity is re-starting.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 *                    (various data can be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the write-settings screen opened by requestWriteSettings. The pending
		// ringtone request is repeated only if the permission was granted and a request is still
		// waiting.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermType != -1) && (pendingPermTrack != -1))
				{
					requestSetRingtone(pendingPermType, pendingPermTrack);
				}
			}
			else
			{
				pendingPermType = -1;
				pendingPermTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A user interface element the user clicked on.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v)
	{
		// Clicks from the buttons are sent to the service as intents; the service reports back
		// through AudioServiceReceiver.
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands the service this activity's list first, so a service busy with
				// another list switches over, then starts at the list's current index (0 if there
				// is no list).
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
					Radio39882.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX",
					(currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
				playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
					Radio39882.this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
					Radio39882.this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list, Previous and Next go to the service; otherwise
			// only the local current index moves and nothing plays.
			if (isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
					Radio39882.this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.previous();
					// The current item may have changed. Update it through the adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null,
					Radio39882.this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
					// The current item may have changed. Update it through the adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlayMode() == Playlist.PlayMode.SEQUENTIAL)
			{
				setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each click moves to the next mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			switch (currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Called when a context menu item is selected.
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal context menu processing to
	 *         proceed, true to consume it here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The track index is stored as the item ID
		int trackIndex = item.getItemId();
		// The group ID says which action was picked (see onTrackContextMenu). Groups 11 to 19 come
		// from menus built elsewhere, such as the playlist rows.
		if (trackIndex != -1)
		{
			// Get the item category
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 1:
				{
					// Set as ringtone
					if (canSetRingtone)
					{
						if (canWriteSettings())
						{
							requestSetRingtone(1, trackIndex);
						}
						else
						{
							requestWriteSettings(1, trackIndex);
						}
					}
				}
				break;

				case 2:
				{
					// Set as notification
					if (canSetNotification)
					{
						if (canWriteSettings())
						{
							requestSetRingtone(2, trackIndex);
						}
						else
						{
							requestWriteSettings(2, trackIndex);
						}
					}
				}
				break;

				case 3:
				{
					// Set as alarm
					if (canSetAlarm)
					{
						if (canWriteSettings())
						{
							requestSetRingtone(3, trackIndex);
						}
						else
						{
							requestWriteSettings(3, trackIndex);
						}
					}
				}
				break;

				case 4:
				{
					if (canShare)
					{
						Intent sendIntent = null;
						if (currentPlaylist != null)
						{
							AudioItem audioItem = currentPlaylist.getItem(trackIndex);
							if (audioItem != null)
							{
								String message = buildNowPlayingText(audioItem);
								// buildNowPlayingText always wraps its text in the listening_to
								// string, so the text is not empty unless that string is.
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to,
										AppLabels.getLabel(this, appLabelId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
				}
				break;

				case 6:
				{
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null)
						{
							// Both branches do the same thing: show the progress dialog, whose
							// onPrepareDialog picks the fetch for the item type.
							boolean isFile = (!audioItem.type.isLiveStream());
							if (isFile)
							{
								// Show the info dialog
								pendingInfoItem = audioItem;
								showDialog(3);
							}
							else
							{
								// Show the info dialog
								pendingInfoItem = audioItem;
								showDialog(3);
							}
						}
					}
				}
				break;

				case 11:
				{
					// Download and play
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null)
						{
							boolean isFile = (!audioItem.type.isLiveStream());
							if ((audioItem.isDownloadable()) && (isFile))
							{
								// Two request codes from IdGenerator.next keep the two
								// PendingIntents apart; PendingIntents that differ only in extras
								// and share a code would be merged.
								int requestCode = IdGenerator.next();
								Playlist playlist = currentPlaylist;
								String trackTitle = audioItem.title;

								// Build the play intent
								Intent playIntent = new Intent(
									"com.mivorio.dev130378.app287246.audio.action.PLAY",
									null,
									Radio39882.this, AudioService.class);

								playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
								if (playlist != null)
								{
									playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_MANAGER_PREFIX",
									Radio39882_PlaylistManager.getActionPrefix());
								if ((trackTitle != null) && (!trackTitle.isEmpty()))
								{
									playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TITLE", trackTitle);
								}

								// The PendingIntent for reloading the playlist is passed inside
								// the play intent.
								Intent playlistLoadIntent = Radio39882_PlaylistManager.createLoadIntent(this,
									"Radio39882_playlist.json");
								playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent,
										0));

								PendingIntent pendingPlayIntent = PendingIntent.getService(this,
									requestCode, playIntent, 0);
								if (pendingPlayIntent != null)
								{
									// With the cache service bound, the download is started
									// directly and plays when done; otherwise the same request is
									// sent to the service as an intent.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(audioItem.uri,
											false,
											true, pendingPlayIntent);
									}
									else
									{
										Intent cacheIntent = new Intent(
											"com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(), AudioCacheService.class);

										cacheIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI",
											audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY",
											true);
										cacheIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT",
											pendingPlayIntent);

										startService(cacheIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									// Let the user know that audio service could not be started.
									Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;

				case 12:
				{
					// Queue download
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null)
						{
							boolean isFile = (!audioItem.type.isLiveStream());
							if ((audioItem.isDownloadable()) && (isFile))
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(audioItem.uri);
								}
								else
								{
									Intent cacheIntent = new Intent(
										"com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(), AudioCacheService.class);

									cacheIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI",
										audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY",
										false);

									startService(cacheIntent);
								}
							}
						}
					}
				}
				break;

				case 13:
				{
					// Cancel download
					if (currentPlaylist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = currentPlaylist.getItem(trackIndex);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
				}
				break;

				case 16:
				{
					if (audioService != null)
					{
						// Pause the current track
						if (currentPlaylist != null)
						{
							// Pause, stop and reset only act when the picked row is the current
							// track of the list the service is playing.
							if ((currentPlaylist.isSamePlaylist(audioService.getPlaylist())) &&
								(currentPlaylist.isCurrentIndex(trackIndex)))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null,
									Radio39882.this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;

				case 17:
				{
					if (audioService != null)
					{
						// Stop the current track
						if (currentPlaylist != null)
						{
							if ((currentPlaylist.isSamePlaylist(audioService.getPlaylist())) &&
								(currentPlaylist.isCurrentIndex(trackIndex)))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null,
									Radio39882.this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;

				case 18:
				{
					if (audioService != null)
					{
						// Reset the playback position
						boolean updated = false;
						if (currentPlaylist != null)
						{
							if ((currentPlaylist.isSamePlaylist(audioService.getPlaylist())) &&
								(currentPlaylist.isCurrentIndex(trackIndex)))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPlayback();
								if (audioCacheService != null)
								{
									audioCacheService.setProgress(
										currentPlaylist.getEntry(trackIndex), 0);
								}
								updated = true;
							}
							else
							{
								// For any other track only the saved cache position is reset, and
								// only if the cache service is bound.
								if (audioCacheService != null)
								{
									audioCacheService.setProgress(
										currentPlaylist.getEntry(trackIndex), 0);
									updated = true;
								}
							}
							if (updated)
							{
								// Update the list through the adapter
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
				break;

				case 19:
				{
					// Delete
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent(
									"com.mivorio.dev130378.app287246.AudioCache.action.DELETE",
									null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI",
									audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
				}
				break;

				// Groups 14 and 15 both just play the track.
				case 14:
				case 15:
				{
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				default:
					// Groups the switch does not know are passed to the superclass.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio39882_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the ids the inflated layout gives itself instead of overwriting them
			// with the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsInflated = controlsStub.inflate();
			if (controlsInflated == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton =
			findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton =
			findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton =
			findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Configure the recycler view
		recyclerView = findViewById(R.id.recycler);

		// Item changes don't affect the size of the recycler view
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		// Use this layout manager
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = AppLabels.getLabelId(this);
		}

		// Was track info shown or being fetched before the restart?
		boolean trackInfoActive;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			// The "LastBad7Html" key must match the one written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			// An info fetch that was pending when the activity was saved counts as active track
			// info, so the saved list is not reused.
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
			{
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when there is no extra; the track is played once the service binds or the adapter
			// is bound.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Don't automatically play the first track at this point.
		autoPlayFirst = false;

		// See if a playlist needs to be loaded or expanded.
		if (!Radio39882_PlaylistManager.isLoadingOrExpanding(this))
		{
			// None is going on at the moment. We need a playlist right away
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio39882_track_types,
				R.array.Radio39882_track_files);
			if (playlistExpandable)
			{
				// Load the saved list. A list up to a day old is accepted unless track info
				// was active
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo) && (!trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Build the playlist from the resources right away
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio39882/radio_playlist_287246_130378_39882";
				expander = expander.fromResources(this,
					R.array.Radio39882_track_files,
					R.array.Radio39882_track_titles,
					R.array.Radio39882_track_descriptions,
					R.array.Radio39882_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.playMode = getPlayMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				currentPlaylist = expander.build();
				bindPlaylistAdapter();
			}
		}
		else
		{
			// After a restart the saved bundle already held playlistExpandable and
			// needRefreshAction, so they are only recomputed on a fresh start.
			if (savedInstanceState == null)
			{
				// The playlist manager is currently busy with the list
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio39882_track_types,
					R.array.Radio39882_track_files);
			}
			if (Radio39882_PlaylistManager.isExpanding(this))
			{
				// The refresh item may not exist yet; startRefreshAnimation then leaves a flag
				// that onCreateOptionsMenu picks up.
				startRefreshAnimation();
			}
		}

		// Make the media volume buttons control the music volume stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(Radio39882.this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the color from the toolbar theme until a swatch color
		// comes in.
		applyToolbarColors(-1);
	}

	/**
	 * Called to retrieve per-instance state from an activity before being killed so that the state
	 * can be restored in {@link #onCreate(Bundle)} or
	 * {@link #onRestoreInstanceState(Bundle)} (the {@link Bundle} populated by this method
	 * will be passed to both).
	 *
	 * @param outState Bundle in which to place your saved state.
	 *
	 * @see #onCreate
	 * @see #onRestoreInstanceState
	 * @see #onPause
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Got a pending request for track info?
		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the scroll position
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				// The scroll position is only captured while the info dialog is shown; otherwise
				// the value restored earlier is saved again.
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Creates the track info dialog (2) and the progress dialog shown while the info is fetched (3).
	 *
	 * @param id The id of the dialog.
	 * @return The dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Stop fetching the track info
						if (infoTask != null)
						{
							// Cancelling clears the task and pending item and removes the dialog,
							// so a later request creates a fresh one.
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Initialize the contents of the Activity's standard options menu.  You
	 * should place your menu items in to <var>menu</var>.
	 *
	 * @param menu The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed;
	 * if you return false it will not be shown.
	 * @see #onPrepareOptionsMenu
	 * @see #onOptionsItemSelected
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept so the spinner can be started or stopped; a start requested
			// before the menu existed is applied now.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenActionReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This is the superclass's three-argument overload, not the Activity method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Perform any final cleanup before an activity is destroyed.  This can
	 * happen either because the activity is finishing (someone called
	 * {@link #finish} on it, or because the system is temporarily destroying
	 * this instance of the activity to save space.  You can distinguish
	 * between these two scenarios with the {@link #isFinishing} method.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancel any track info task in progress
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * This method is called every time a menu item is selected.
	 *
	 * @param item the item selected from the options menu
	 * @return true if the selection was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.refresh:
			{
				// Rebuild the playlist
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setPlayMode(Playlist.PlayMode.SHUFFLE, null);
			}
			break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						Radio39882.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.share:
			{
				String message = "";
				// A share uses the service's now-playing text and adds the current item's URI when
				// it can be shared. Without a track it falls back to the playlist's current item,
				// and last of all to the app label.
				if ((audioService != null) && (audioService.hasCurrentTrack()))
				{
					// Use the service's now playing text
					String playingText = audioService.getNowPlayingText();
					if ((playingText != null) && (playingText.length() > 0) &&
						(!playingText.equals(getString(R.string.no_track))))
					{
						message = getString(R.string.listening_to, playingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasWebUri()))
					{
						if (message.length() > 0) message += " ";
						message += currentItem.uri;
					}
				}
				else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
				{
					message = buildNowPlayingText(currentPlaylist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to,
						AppLabels.getLabel(this, appLabelId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				handled = true;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it while the activity is torn
		// down for a configuration change.
		retainingInstance = false;
	}

	/**
	 * Provides an opportunity to prepare a managed dialog before it is being
	 * shown.
	 *
	 * @param id     The id of the dialog being prepared.
	 * @param dialog The dialog itself.
	 * @see #showDialog(int)
	 * @see #dismissDialog(int)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// The views are only filled while showingTrackInfo is set; each section is hidden
				// when its text is empty or null.
				if (this.showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textView;
						View heading;
						View line;

						textView = trackInfoView.findViewById(
							R.id.title_text);
						if (textView != null)
						{
							textView.setText(
								(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
									trackInfoTitle :
									getString(R.string.track_has_no_title)));
						}

						heading = trackInfoView.findViewById(R.id.artist_heading);
						line = trackInfoView.findViewById(R.id.artist_line);
						textView = trackInfoView.findViewById(
							R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = trackInfoView.findViewById(
							R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = trackInfoView.findViewById(
							R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = trackInfoView.findViewById(
							R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = trackInfoView.findViewById(
							R.id.description_text);
						if ((trackInfoDescription != null) &&
							(trackInfoDescription.length() > 0))
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView =
									trackInfoView.findViewById(R.id.scrollview);
								// The scroll is posted so it runs after layout, when the
								// description text has its height; scrolling earlier would be
								// clamped.
								if (scrollView != null) scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0,
											trackInfoScrollY);
									}
								});
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			case 3:
			{
				final AudioItem item = pendingInfoItem;
				if (item != null)
				{
					// Live streams report their details through their metadata
					if (item.type.isLiveStream())
					{
						// A stream whose metadata failed last time is not queried again; its
						// dialog shows only what the playlist knows.
						if (isNewUrl(item.uri))
						{
							pendingInfoItem = item;
							// Don't query this stream again when its metadata fails (Radio39882TrackLoadListener)
							MetadataTask task = new MetadataTask(new Radio39882TrackLoadListener(this, item));
							infoTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StreamStatus.empty());
						return;
					}

					pendingInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							if (handler != null)
							{
								// The listener may be called off the UI thread, so the dialog work
								// is posted to the handler.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										infoTask = null;
										pendingInfoItem = null;
										removeDialog(3);

										trackInfoTitle = ((info != null) && (info.title != null) &&
											(info.title.length() > 0)) ? info.title : item.title;
										trackInfoAlbum = (info != null ? info.album : "");
										trackInfoArtist = (info != null ? info.artist : "");
										trackInfoYear = (info != null ? info.year : "");
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (item.isAsset())
					{
						// Read the tags from the file in the assets
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						infoTask = task;
						try
						{
							String fileName = item.uri;
							String folder = (currentPlaylist != null) ? currentPlaylist.folder : "Radio39882/radio_playlist_287246_130378_39882";
							// Asset paths are the playlist folder plus the file name, or the file
							// name alone when there is no folder.
							String path = ((folder != null) && (!"".equals(folder)) ?
								folder + "/" + fileName :
								fileName);
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
							{
								// Show what the playlist knows about the track
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);

										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
							return;
						}
					}

					RemoteInfoTask task = new RemoteInfoTask(listener);
					infoTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				// With no pending item the progress dialog is removed, posted so it does not run
				// while the dialog is still being prepared.
				if (handler != null)
				{
					// Nothing to fetch
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Prepare the Screen's standard options menu to be displayed.
	 *
	 * @param menu The options menu as last shown or first initialized by
	 *             onCreateOptionsMenu().
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the results of runtime permission requests
	 * @param requestCode   The request code passed in {@link #requestPermissions(String[], int)}.
	 * @param permissions   The requested permissions.
	 * @param grantResults  The grant results for the corresponding permissions
	 *                      which is either {@link PackageManager#PERMISSION_GRANTED}
	 *                      or {@link PackageManager#PERMISSION_DENIED}.
	 * @see #requestPermissions(String[], int)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode)
		{
			// Request codes 1 to 3 are the sound types passed to requestPermissions. The pending
			// request is cleared afterwards, whether or not it was granted.
			case 1:
			{
				if ((grantResults.length > 0) &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// granted
					setTrackAsSound(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if ((grantResults.length > 0) &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// granted
					setTrackAsSound(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if ((grantResults.length > 0) &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// granted
					setTrackAsSound(pendingPermTrack, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermType = -1;
		pendingPermTrack = -1;
	}

	/**
	 * Called after onStop() when the current activity is being re-displayed
	 * to the user (the user has navigated back to it).  It will
	 * be followed by onStart() and then onResume().
	 * <p/>
	 * <p>This method will not be called the first time an activity is
	 * started; that is, if the activity is being started for the first time,
	 * {@link #onStart} will be called immediately after {@link #onCreate}.</p>
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// See if anything needs updating
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status =
				Radio39882_PlaylistManager.readStatus(this);
			// Reacts to what the playlist manager did while the activity was stopped.
			if (status == PlaylistStatus.EXPANDED)
			{
				// The list needs to be expanded
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved list, accepting one up to a day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * This method is called after {@link #onStart} when the activity is
	 * being re-initialized from a previously saved state, given here in
	 * <var>savedInstanceState</var>.
	 *
	 * @param savedInstanceState the data most recently supplied in {@link #onSaveInstanceState}.
	 * @see #onCreate
	 * @see #onResume
	 * @see #onSaveInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called after {@link #onRestoreInstanceState}, {@link #onRestart}, or
	 * {@link #onPause}, for your activity to start interacting with the user.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called by the system, as part of destroying an
	 * activity due to a configuration change, when it is known that a new
	 * instance will immediately be created for the new configuration.
	 *
	 * @return Return any Object holding the desired state to propagate to the
	 * next activity instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called when you are no longer visible to the user.  You will next
	 * receive either {@link #onRestart}, {@link #onDestroy}, or nothing,
	 * depending on later user activity.
	 *
	 * @see #onRestart
	 * @see #onResume
	 * @see #onSaveInstanceState
	 * @see #onDestroy
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// See if the current playlist needs to be saved
		if (playlistExpandable)
		{
			// The list is only saved when the manager is not already saving or expanding it.
			if (!Radio39882_PlaylistManager.isSavingOrExpanding(this))
			{
				requestPlaylistSave();
			}
		}

		// Stop the cache sync
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (playerBound || playerBindRequested)
		{
			// Unbinding resets both flags so onStart binds again.
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are cleared so they are looked up again after a restart.
		trackTitleView = null;

		seekBar = null;

		// No longer need the animation
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		// -1 means no swatch; the controls bar keeps its background.
		if (swatchColor != -1)
		{
			// Save the swatch color
			this.swatchColor = swatchColor;

			LinearLayout controlsBar =
				findViewById(R.id.music_controls);
			if (controlsBar != null) controlsBar.setBackgroundColor(this.swatchColor);
		}

		applyToolbarColors(bodyTextColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Do nothing
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Stash the current player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service to follow its playback
		if ((!playerBound) && (!playerBindRequested))
		{
			// The flag stops onStart from binding twice before onServiceConnected sets
			// playerBound.
			playerBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev130378.app287246.audio.action.START",
				null,
				Radio39882.this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app287246.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from the service if it is already bound; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * True only when the service holds the same list as this activity; isSamePlaylist decides what
	 * counts as the same list.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return ((audioService != null) &&
			(currentPlaylist != null) &&
			(currentPlaylist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Builds "title (album, artist, year) uri" from the parts that are present, e.g. "Song
	 * (Album, Band) uri". Without a title the text is the URI alone, or empty; the result is
	 * always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				else
				{
					text = title;
				}

				if (audioItem.hasWebUri())
				{
					if (text.length() > 0) text += " ";
					text += audioItem.uri;
				}
			}
			else
			{
				text = (audioItem.uri != null) && (audioItem.uri.length() > 0) ?
					audioItem.uri :
					"";
			}
		}
		return getString(R.string.listening_to, text);
	}

	void updatePlaybackUi()
	{
		// Update the player controls
		if ((audioService != null) && (isCurrentPlaylistPlaying()))
		{
			if (audioService.hasCurrentTrack())
			{
				// A track is loaded. Update the title
				if (trackTitleView == null)
				{
					// The title is only set when the view has not been looked up yet, which is the
					// case after onStop or playTrack clears it.
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update the time display, and keep it updated while playing
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// Starts the one-second progressUpdater loop.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button only shows while this activity's own list is playing.
		if ((isPlaying) && (isCurrentPlaylistPlaying()))
		{
			// Show the pause button while this playlist is playing
			if (playButton == null) playButton =
				findViewById(R.id.play);
			if (playButton != null) playButton.setVisibility(View.GONE);
			if (pauseButton == null) pauseButton =
				findViewById(R.id.pause);
			if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if (playButton == null) playButton =
				findViewById(R.id.play);
			if (playButton != null) playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null) pauseButton =
				findViewById(R.id.pause);
			if (pauseButton != null) pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the current playlist in the list
	 */
	private void bindPlaylistAdapter()
	{
		// If the recycler view isn't visible yet, there's nothing to do
		if (recyclerView == null) return;

		// Set its adapter, or refresh the contents
		if (recyclerView.getAdapter() == null)
		{
			// Initialize the adapter
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
				currentPlaylist, R.layout.audio_list_row_radio39882);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Refresh the existing one
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}

		// Restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The list scrolls back to the index savePlaybackState stored, or to 0.
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

		// Start playing the requested track.
		if (currentPlaylist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean currentIsActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// An auto-play track only starts when the service is stopped, or paused on a
					// different list, so playback already going on is not interrupted.
					if ((audioService.isStopped()) ||
						(
							(audioService.isPaused()) &&
							(!currentIsActive)))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else
				{
					if (!autoPlayFirst) return;
					boolean currentIsActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if ((audioService.isStopped()) ||
						(
							(audioService.isPaused()) &&
							(!currentIsActive)))
					{
						playTrack(0);
					}
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Called in the adapter UI handler when a track needs to be played
	 *
	 * @param position Index of the current track in the playlist array
	 */
	private void playTrack(int position)
	{
		// Make the selected track the current one
		if (currentPlaylist != null) currentPlaylist.setCurrentIndex(position);
		// The track comes from the adapter, so it is null until the adapter is bound, and nothing
		// plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = (adapter != null ? adapter.getItem(position) : null);
		if ((track != null) && (audioService != null))
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start playing the service intent
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				Radio39882.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Invalidate the title so that it can be freshly populated from
			// the audio service
			trackTitleView = null;

			// If the service is not bound yet, the play intent is also used to bind;
			// onServiceConnected then updates the UI.
			if (!playerBound)
			{
				playerBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Sets the time label from a formatted string
	 *
	 * @param text String that tells the current offset into the playing track
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * Sets the track title label
	 *
	 * @param trackTitle
	 *            Name of the current track
	 */
	private void setTrackTitle(String trackTitle)
	{
		// Save the status
		statusText = trackTitle;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	/**
	 * Shows the track info dialog for a live stream
	 */
	void showTrackInfo(final AudioItem track,
		final StreamStatus trackInfo)
	{
		infoTask = null;
		pendingInfoItem = null;

		// The code continues on the UI thread
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String trackTitle = "";
					String trackInfoText = "";
					if ((trackInfo != null) && (trackInfo != StreamStatus.empty()))
					{
						// The dialog title is the stream title plus the current song, separated by
						// a blank line when there is a song.
						String eol = System.getProperty("line.separator");
						trackTitle = (trackInfo.getSongTitle().length() > 0 ?
							track.title + eol + eol + trackInfo.getSongTitle() :
							track.title);
						trackInfoText = getString(trackInfo.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) +
							eol +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
								trackInfo.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackTitle = track.title;
						trackInfoText = "";
					}
					trackInfoTitle = trackTitle;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = trackInfoText;
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// The return value is not used.
					isNewUrl(track.uri);
				}
			});
		}
	}

	/**
	 * Checks whether a stream is other than the last one whose metadata could not be read
	 */
	private boolean isNewUrl(String uri)
	{
		// A null URI counts as not new.
		return ((uri != null) && (!uri.equals(lastBadUrl)));
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				// If the service's list does not match currentPlaylist, its current track is
				// looked up in the new list: first by item, then by URI.
				if (!servicePlaylist.isEquivalent(currentPlaylist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						// A different list is left alone, and the service keeps playing it.
						return;
					}
					// The contents may have changed. Find the service's current track in the new list
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
						(!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
							{
								// Not found. Look for its URI
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's state before it is handed to the service.
				playlist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// Show a progress indicator on the refresh action
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			// If the menu item is not ready, the request is remembered and applied in
			// onCreateOptionsMenu.
			progressWhenActionReady = false;
		}
		else
		{
			progressWhenActionReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenActionReady = false;
	}

	private void requestPlaylistSave()
	{
		Intent saveIntent = new Intent("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.action.SAVE",
			null, this, Radio39882_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME",
			"Radio39882_playlist.json");
		// The manager service saves the list handed over through this static setter.
		Radio39882_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.action.LOAD",
			null, this, Radio39882_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME",
			"Radio39882_playlist.json");
		loadIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Starts expanding the playlist from the resources
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(), Radio39882_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio39882/radio_playlist_287246_130378_39882";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;

		expander.playMode = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The manager receives an empty playlist from the expander to fill in from the resource
		// arrays; the expanded list comes back through PLAYLIST_EXPANDED.
		Radio39882_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio39882_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio39882_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio39882_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio39882_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME",
			"Radio39882_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);

		// Show progress while the list is expanded
		startRefreshAnimation();
	}

	private SharedPreferences getAppPreferences()
	{
		// Get the saved preferences
		return getSharedPreferences("com.mivorio.dev130378.app287246.AudioActivity",
			MODE_PRIVATE);
	}

	/**
	 * Gets the play mode for a playlist
	 * @return          Play mode for a playlist
	 */
	private Playlist.PlayMode getPlayMode()
	{
		// Pick the saved play mode
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		Playlist.PlayMode playMode = (savedMode != null) ? Playlist.PlayMode.valueOf(savedMode) : null;
		// With no saved mode, the playlist's, then the service's, then SEQUENTIAL is used.
		if (playMode == null)
		{
			if (currentPlaylist != null)
			{
				return currentPlaylist.playMode;
			}
			if (audioService != null)
			{
				return audioService.getPlayMode();
			}
			playMode = Playlist.PlayMode.SEQUENTIAL;
		}
		return playMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row was fully visible; 0 is stored instead.
			if (listIndex == -1) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", listIndex);
					if (currentPlaylist != null)
					{
						edit.putString("playerState", currentPlaylist.state.name());
						edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// pauses.
					edit.commit();
				}
			}
		}
	}

	/**
	 * Requests write settings permission
	 * @param requestType           Type of request to repeat
	 * @param requestIndex          The track to set
	 */
	private void requestWriteSettings(int requestType, int requestIndex)
	{
		// Kept so onActivityResult can repeat the request once the settings screen returns.
		this.pendingPermType = requestType;
		this.pendingPermTrack = requestIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickCallback =
			new DialogInterface.OnClickListener()
		{
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						// Clear the pending permission request
						pendingPermType = -1;
						pendingPermTrack = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The write-settings screen opens for this app's own package.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app287246"));
						startActivityForResult(intent, 50);
						break;
					}

					default:
						// Clear the pending permission request
						pendingPermType = -1;
						pendingPermTrack = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelCallback =
			new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Just clear the pending permission request
				pendingPermType = -1;
				pendingPermTrack = -1;
			}
		};

		showPermissionDialog(message, clickCallback, cancelCallback);
	}

	private void requestSetRingtone(int requestType, int requestIndex)
	{
		this.pendingPermType = requestType;
		this.pendingPermTrack = requestIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// A rationale dialog comes first when Android asks for one; the permission request
			// itself reuses the sound type as its request code.
			if (ActivityCompat.
				shouldShowRequestPermissionRationale(Radio39882.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickCallback =
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								// Clear the pending permission request
								pendingPermType = -1;
								pendingPermTrack = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Radio39882.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermType);
								break;

							default:
								// Clear the pending permission request
								pendingPermType = -1;
								pendingPermTrack = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelCallback =
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Just clear the pending permission request
						pendingPermType = -1;
						pendingPermTrack = -1;
					}
				};

				showPermissionDialog(message, clickCallback, cancelCallback);
				return;
			}

			// Request permission
			ActivityCompat.requestPermissions(Radio39882.this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestType);
			return;
		}

		switch (requestType)
		{
			case 1:
				setTrackAsSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(requestIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// When permission was already granted, the request is carried out at once and cleared.
		pendingPermType = -1;
		pendingPermTrack = -1;
	}

	private void showToast(String text)
	{
		// Empty or null text shows no toast; one toast instance is reused so repeated messages
		// replace each other.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "",
					Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The repeat mode goes to the service, to the current list and to the preference
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;

		// Save the repeat mode in the app's preference file
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE",
					repeatMode.name());
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setPlayMode(Playlist.PlayMode playMode, String message)
	{
		// Set the play mode on both playlists and save it in the app's preference file
		if (currentPlaylist != null) currentPlaylist.playMode = playMode;

		// Both the activity's list and the service's list get the mode, because they may be
		// different objects.
		Playlist playlist = (audioService != null ?
			audioService.getPlaylist() :
			null);
		if (playlist != null) playlist.playMode = playMode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE",
					playMode.name());
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		boolean granted = true;
		// Before API 23 writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = Settings.System.canWrite(Radio39882.this);
		}
		return granted;
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickCallback,
		DialogInterface.OnCancelListener cancelCallback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(Radio39882.this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickCallback);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, clickCallback);
		builder.setOnCancelListener(cancelCallback);
		builder.create().show();
	}

	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// With no TelephonyManager the device is taken to have a phone.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void setTrackAsSound(int trackIndex, int itemType)
	{
		// See if external storage is mounted
		boolean externalMounted = "mounted".equals(Environment.getExternalStorageState());

		if (externalMounted)
		{
			if (currentPlaylist != null)
			{
				AudioItem item = (currentPlaylist.isValidIndex(trackIndex) ?
					currentPlaylist.getItem(trackIndex) :
					null);

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Ringtones need a phone radio; notification and alarm sounds do not.
						if ((hasPhoneService()) || (itemType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
							intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_TYPE", itemType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, soundTypeName(itemType)),
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Communicate the error to the user
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Communicate the error to the user
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Communicate the error to the user
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(itemType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String soundTypeName(int type)
	{
		int resId = -1;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE :
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void applyToolbarColors(int controlColor)
	{
		// Save the primary control color
		if (controlColor == -1)
		{
			// Fall back to the theme's control color
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// If the theme defines no toolbar theme, the previous control color is kept.
			if (themeResId != 0)
			{
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, themeResId));
				this.controlColor = controlColor;
			}
		}
		else
		{
			this.controlColor = controlColor;
		}

		// The accent color falls back to the control color when the theme has none.
		this.controlAccentColor = this.controlColor;
		// Use the theme's accent color, if it's defined
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			this.controlAccentColor = ThemeUtils.getAccentColor(
				ThemeUtils.getSwatch(this, themeResId), this.controlColor);
		}

		// Update control colors according to the primary control color
		// Play button
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(this.controlColor,
				PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(this.controlColor,
				PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(this.controlColor);

		// Time current
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(this.controlColor);

		// Stop button
		ImageView stopButton = findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(this.controlColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Gets the event name string
	 *
	 * @return Name used for analytics events
	 */
	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
}

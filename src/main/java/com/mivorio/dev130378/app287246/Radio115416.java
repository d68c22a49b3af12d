/*
 * Shows one radio playlist as a list and drives its playback through AudioService, which onStart
 * binds and onStop unbinds. The playlist is built straight from string-array resources, or, when
 * expandable, loaded or expanded by the Radio115416_PlaylistManager service. That service answers
 * through local broadcasts handled by PlaylistManagerReceiver, which replaces the playlist field
 * and hands the new list to the audio service. AudioServiceReceiver copies playback broadcasts
 * into the play and pause buttons, the track title and the elapsed time, but only while the
 * service holds this same playlist. Each row's context menu offers a track info dialog filled by
 * background tasks, sharing, and setting the track as a ringtone, notification or alarm sound
 * after a chain of permission checks.
 */
package com.mivorio.dev130378.app287246;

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
import android.support.v4.view.MenuItemCompat;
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

public class Radio115416 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so all instances share it; in the code shown only isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * -1 means the label id has not been looked up yet. onCreate fills it from AppLabels, and both
	 * share actions use it for their fallback text.
	 */
	int appLabelId = -1;
	// Permission request codes
	private static final int PERM_RINGTONE_FOR_RINGTONE = 1;
	private static final int PERM_RINGTONE_FOR_NOTIFICATION = 2;
	private static final int PERM_RINGTONE_FOR_ALARM = 3;
	// Ringtone types passed to SetRingtoneService
	private static final int RINGTONE_KIND_RINGTONE = 1;
	private static final int RINGTONE_KIND_NOTIFICATION = 2;
	/**
	 * The kinds are 1, 2 and 4, so the alarm kind is 4 and not 3. requestRingtonePermission and
	 * onRequestPermissionsResult map each PERM code to one of these kinds, and setRingtone passes
	 * the kind on as the RINGTONE_TYPE extra.
	 */
	private static final int RINGTONE_KIND_ALARM = 4;
	/**
	 * Both hold -1 when no ringtone request is in flight. They outlive the confirmation dialog,
	 * the system permission prompt and the write-settings screen, so the request can be finished
	 * later in onRequestPermissionsResult or onActivityResult.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created once and reused by showToast, so a new message replaces the text of the visible
	 * toast instead of queuing another one.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * toolbarColorStored is the foreground colour used to tint the controls, and toolbarColorAlt
	 * is an accent derived from it. Both keep their initial value until applyToolbarColor runs.
	 */
	private int toolbarColorStored = 0xdfffffff;
	private int toolbarColorAlt = 0xdfffffff;
	/**
	 * audioServiceBinding is set as soon as bindService is called, and audioServiceBound only once
	 * onServiceConnected runs. onStart checks both so it never binds twice, and onStop unbinds
	 * when either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean cacheBound;
	/**
	 * The three sound-setting flags start false and the share flag starts true. onTrackContextMenu
	 * adds an entry only for a flag that is set, and onContextItemSelected checks the flag again
	 * before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept as an always-visible icon or
	 * removed.
	 */
	private boolean shareIconShown = true;
	/**
	 * Holds the visibility the next blink tick will apply to the elapsed-time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built with the activity, so it posts to the main looper; task callbacks use it to run dialog
	 * work on the UI thread.
	 */
	private final Handler handler = new Handler();
	// Track info dialog
	private View trackInfoView;
	/**
	 * trackInfoView is the layout inflated for dialog 2 and read by onPrepareDialog and
	 * onSaveInstanceState. trackInfoScrollY is the description's scroll offset, kept so the dialog
	 * reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * The track info texts shown in dialog 2. They are written to and read back from the instance
	 * state bundle, so the dialog can be rebuilt after the activity is recreated.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. A non-null value means a
	 * lookup is in progress; onSaveInstanceState stores it, and onCreate treats a restored one as
	 * an interrupted lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it
	 * through this reference.
	 */
	TrackInfoTask metadataTask;
	/**
	 * The last stream URI whose status lookup failed with one of the two codes checked in onError;
	 * isNewUrl compares against it. It is volatile, so any thread's write is seen by the next
	 * check.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resources describe a playlist that the manager service must load or expand.
	 * onCreate, onRestart and onStop use it to decide whether to involve that service.
	 */
	private boolean playlistExpandable;
	/**
	 * Read together with autoPlayTrack in onServiceConnected and refreshList. Whichever of them
	 * first runs with both a playlist and a service consumes it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only while the options menu keeps its refresh item.
	 * showRefreshProgress parks a request for progress made before the menu existed.
	 * needRefreshAction decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean showRefreshProgress;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private int displayRotation = -1;
	/**
	 * The track index from the AutoPlayTrack extra, or -1 for none. It is consumed once, by
	 * onServiceConnected or refreshList, whichever first has both the playlist and the service.
	 */
	private int autoPlayTrack = -1;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Playback depends on this connection: playTrack and onStart bind with it, and onStop unbinds
	 * it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder carries the service in serviceReference, whose get() can yield null;
			// every use of audioService below is null-checked.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;
			// Runs only after audioService is assigned, because updatePlaybackUi reads the
			// service.
			updatePlaybackUi();
			// A paused session of this playlist is shown by blinking the elapsed time.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				blinkTimerStart();
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist and it is the same list, the
				// activity adopts the service's object. Both then share one cursor and one set of
				// modes, and the adapter is switched to it. A different list stays in the service
				// untouched.
				if (audioServicePlaylist != null
						&& audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// With no playlist, or an empty one, the service is given this activity's list
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit auto-play index wins over autoPlayPending. Both are cleared
				// afterwards, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};
	/**
	 * Once connected, points the cache service at its working file and merges this activity's own
	 * cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference
					.get();
			cacheBound = true;
			audioCacheService
					.setCurrentFile("audio_cache.dat");
			audioCacheService
					.mergeCache("Radio115416_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The holder reference is dropped together with the bound flag.
			cacheBound = false;
			cacheServiceConnectionHolder = null;
		}
	};
	private CacheSyncTask cacheTask;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible. blinkVisible starts
	 * false, so the first tick hides the view, the second shows it, and so on.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			TextView view = timeCurrentView;
			if (view != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position and reposts itself every second only while the service reports
	 * playing, so it stops on its own after a pause or stop. It posts on the seek bar when there
	 * is one, otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				SeekBar seekBar = Radio115416.this.seekBar;
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means none is known, and the time shows as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	private AudioCacheApi cacheServiceConnectionHolder;
	/**
	 * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar, and
	 * playTrack clears trackTitleView, so they are looked up again on next use.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * The last text given to setTrackTitle. It is saved in the instance state so onCreate can
	 * restore the title.
	 */
	private String statusText;
	/**
	 * A null value here makes updatePlaybackUi refill the title from the service's now-playing
	 * text.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Builds the share text: the title, then album, artist and year in parentheses, each only if
	 * non-empty, then the URI if it is a web URI. For example, title Song, no album, artist A and
	 * year 1999 give Song (A, 1999). The result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {

		String ret = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					ret = title + " (";
					if (hasAlbum) {
						ret += album;
						if (hasArtist) {
							ret += ", " + artist;
						}
						if (hasYear) {
							ret += ", " + year;
						}
					} else {
						if (hasArtist) {
							ret += artist;
							if (hasYear) {
								ret += ", " + year;
							}
						} else {
							if (hasYear) {
								ret += year;
							}
						}
					}
					ret += ")";
				} else {
					ret = title;
				}
				// Only a web URI is appended, separated from the title part by a space.
				if (item.hasWebUri()) {
					if (ret.length() > 0) {
						ret += " ";
					}
					ret += item.uri;
				}
			} else {
				// Without a title the URI stands alone, and the web-URI check is not applied.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					ret = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, ret);

	}

	/**
	 * Records the request, then either finishes it at once when external-storage write permission
	 * is already held, or asks for it. When the system says a rationale is due, a confirmation
	 * dialog comes first, and only its OK button reaches the system prompt. The answer arrives in
	 * onRequestPermissionsResult under the PERM code used as the request code.
	 */
	private void requestRingtonePermission(int permissionType,
			int trackIndex) {

		pendingPermissionRequest = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {

								// Only OK goes on to the system request; every other outcome
								// clears the pending state.
								switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									return;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio115416.this,
											new String[] {
											    "android.permission.WRITE_EXTERNAL_STORAGE"
											}, pendingPermissionRequest);
									return;

								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									return;
								}

							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {

								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;

							}
						});
				// Returning here leaves the pending fields set until the dialog is resolved.
				return;
			}
			// No rationale is needed, so the system is asked directly, with the PERM code as the
			// request code.
			ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
			}, permissionType);
		} else {
			// Each PERM code maps to its ringtone kind; for example, PERM_RINGTONE_FOR_ALARM (3)
			// becomes RINGTONE_KIND_ALARM (4).
			switch(permissionType) {
			case PERM_RINGTONE_FOR_RINGTONE:
				setRingtone(trackIndex, RINGTONE_KIND_RINGTONE);
				break;
			case PERM_RINGTONE_FOR_NOTIFICATION:
				setRingtone(trackIndex, RINGTONE_KIND_NOTIFICATION);
				break;
			case PERM_RINGTONE_FOR_ALARM:
				setRingtone(trackIndex, RINGTONE_KIND_ALARM);
				break;
			}
			// Cleared here only on the path where permission is already held; the asking paths
			// clear them once the answer arrives.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * The argument is the maximum age in milliseconds of the saved playlist file that the playlist
	 * manager service may reuse.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {

		// The manager service does the load and answers with a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast. PlaylistManagerReceiver falls back to expandPlaylist on
		// NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.action.LOAD", null, this, Radio115416_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio115416_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);

	}

	/**
	 * Finishes a live-stream lookup. It clears the in-flight task and item, then, on the handler's
	 * thread, removes progress dialog 3 and shows dialog 2 with the stream status text. Artist,
	 * album and year are blanked because this path has none.
	 */
	void showTrackInfo(final AudioItem audioitem, final StreamStatus trackinfo) {

		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					String status;
					removeDialog(3);
					// StreamStatus.empty() is compared by identity: the shared empty instance marks a
					// failed lookup and gets no listener statistics.
					if (trackinfo != null && trackinfo != StreamStatus.empty()) {
						String newline = System.getProperty("line.separator");
						// A non-empty current song title is placed under the station title after a
						// blank line.
						if (trackinfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioitem.title + newline + newline
									+ trackinfo.getSongTitle();
						} else {
							trackInfoTitle = audioitem.title;
						}
						// A non-zero status counts as online; the listener counts and bitrate
						// follow, one per line.
						status = new StringBuilder()
								.append(getString(trackinfo.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline))
								.append(newline)
								.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(trackinfo.currentListeners),
										Integer.valueOf(trackinfo.uniqueListeners)))
								.append(newline)
								.append(getString(R.string.metadata_peak_listeners,
										Integer.valueOf(trackinfo.peakListeners)))
								.append(newline)
								.append(getString(R.string.metadata_max_listeners,
										Integer.valueOf(trackinfo.maxListeners)))
								.append(newline)
								.append(getString(R.string.metadata_bitrate,
										Integer.valueOf(trackinfo.bitrate)))
								.toString();
					} else {
						trackInfoTitle = audioitem.title;
						status = "";
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioitem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(audioitem.uri);
				}
			});
		}

	}

	/**
	 * Applies the mode to both the local playlist and the service playlist, because they may be
	 * distinct objects when the service plays another list. The mode is persisted under
	 * PLAYLIST_MODE, which getPlaylistShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.PlayMode mode, String message) {

		if (playlist != null) {
			playlist.playMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playMode = mode;
		}
		// commit writes synchronously, so getPlaylistShuffleMode sees the new mode as soon as this
		// returns.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor e = preferences.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * Same shape as setShuffleMode, except that the service is updated through its own
	 * setRepeatMode and the mode is stored under REPEAT_MODE. A null or empty message, which the
	 * menu callers pass, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor e = preferences.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * Both buttons go to the same click listener, which tells them apart by its which argument.
	 * Dismissing with back or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {

		(new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();

	}

	/**
	 * Shows pause and hides play only when show is true and the service holds this playlist;
	 * otherwise play is shown. For example, show true while the service plays another list still
	 * leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean show) {

		ImageButton playButton;
		ImageButton pauseButton;

		playButton = this.playButton;
		boolean playing = show && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
			this.playButton = playButton;
		}
		if (playButton != null) {

			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		pauseButton = this.pauseButton;
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
			this.pauseButton = pauseButton;
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * False without the cache service or a file name; otherwise checks whether the file at the
	 * service's path for that name exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null URL other than the last one that failed a status lookup. A null URL
	 * counts as not new, so onPrepareDialog skips the fetch for it.
	 */
	private boolean isNewUrl(String url) {

		boolean res;
		if (url != null && !url.equals(lastBadUrl)) {
			res = true;
		} else {
			res = false;
		}

		return res;

	}

	/**
	 * On OK, opens the system screen for modifying system settings for this package, with request
	 * code 50. onActivityResult picks up from there and continues with requestRingtonePermission
	 * once the right is granted. Any other outcome clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {

		pendingPermissionRequest = permissionType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {

				switch(which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					return;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app287246"));
					startActivityForResult(intent, 50);
					return;

				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					return;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {

				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;

			}
		});

	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String s) {

		if (s != null && s.length() > 0) {
			Toast t;

			t = toast;
			if (t == null) {
				t = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				toast = t;
			}
			if (t != null) {

				t.setText(s);
				t.show();
			}
		}

	}

	/**
	 * A textColor of -1 takes the text colour of the toolbar theme's swatch; if the theme
	 * attribute does not resolve, the stored colour is kept. The accent is then derived from the
	 * stored colour, and the play, pause, stop, title and time views are tinted with it.
	 */
	private void applyToolbarColor(int textColor) {

		int theme;
		if (textColor == -1) {
			theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, theme));
				toolbarColorStored = textColor;
			}
		} else {
			toolbarColorStored = textColor;
		}
		// The accent falls back to the foreground colour when no toolbar theme resolves.
		toolbarColorAlt = toolbarColorStored;

		theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarColorAlt = ThemeUtils.getAccentColor(
					ThemeUtils.getSwatch(this, theme), toolbarColorStored);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColorStored, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColorStored, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarColorStored);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarColorStored);
		}
		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarColorStored, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * index is the playlist index and kind the ringtone kind (1, 2 or 4). External storage must be
	 * mounted. Live streams are refused, and a phone ringtone is refused on devices without
	 * telephony. The work itself is handed to SetRingtoneService.
	 */
	private void setRingtone(int index, int kind) {

		boolean mounted;
		// getExternalStorageState returns the literal mounted while the storage is usable.
		mounted = "mounted".equals(Environment.getExternalStorageState());
		if (mounted) {
			AudioItem audioitem = null;
			// A missing playlist returns at once with its own message. An out-of-range index
			// leaves audioitem null and ends in the could-not-get-item toast.
			if (playlist != null) {

				if (playlist.isValidIndex(index)) {
					audioitem = playlist.getItem(index);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioitem != null) {

				if (audioitem.type.isLiveStream()) {
					String s = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(kind));
					Toast.makeText(this, s, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && kind == RINGTONE_KIND_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The item, the playlist folder and the kind travel as extras. onStart registers
				// SetRingtoneReceiver for this service's RINGTONE_SET and ERROR actions.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_ITEM", audioitem);
				intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_TYPE", kind);
				startService(intent);
				return;
			} else {

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(kind));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}

	}

	private void setTimeText(String s) {
		TextView view;

		view = timeCurrentView;
		if (view == null) {

			view = findViewById(R.id.time_current);
			timeCurrentView = view;
		}
		if (view != null) {
			view.setText(s);
		}

	}

	/**
	 * Moves the playlist cursor, then asks the service to play the given index. The service is
	 * bound first if needed, and onServiceConnected refreshes the UI once the bind completes.
	 * Nothing happens when the adapter has no item at that index.
	 */
	private void playTrack(int index) {
		PlaylistAdapter adapter;
		AudioItem item;

		item = null;
		if (playlist != null) {
			// The cursor moves even when the adapter turns out to have no item at that index.
			playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {

			// The service gets the whole list with auto-play off; the index travels in the play
			// intent's TRACK_INDEX extra.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi look it up again and refill
			// the title from the service.
			trackTitleView = null;
			if (audioServiceBound) {

				updatePlaybackUi();
			} else {
				// Binds with the play intent; the connection callback then runs updatePlaybackUi.
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String s) {

		statusText = s;
		if (trackTitleView == null) {

			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {

			trackTitleView.setText(s);
		}

	}

	/**
	 * Only the kinds 1, 2 and 4 are accepted; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int kind) {

		int id;
		switch(kind) {
		case RINGTONE_KIND_RINGTONE:
			id = R.string.ringtone;
			break;
		case RINGTONE_KIND_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RINGTONE_KIND_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(kind).toString());
		}
		return getString(id);

	}

	/**
	 * Lower-cases the fixed prefix, giving radio_event.
	 */
	private static String getEventName() {

		return "Radio".toLowerCase() + "_event";

	}

	/**
	 * Rebuilds the playlist from resources in the manager service. A template playlist with this
	 * folder, the saved shuffle mode and repeat OFF is published through setCurrentPlaylist first.
	 * The service then gets the four resource arrays and is told to save afterwards.
	 * PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, hides the progress shown here.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio115416_PlaylistManager.class);
		Playlist.PlaylistExpander expander_builder;

		expander_builder = new Playlist.PlaylistExpander(this);
		expander_builder.folder = "Radio115416/radio_playlist_287246_130378_115416";
		expander_builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander_builder.playMode = getPlaylistShuffleMode();
		expander_builder.repeatMode = Playlist.RepeatMode.OFF;
		expander_builder.id = getClass().getName();
		Radio115416_PlaylistManager.setCurrentPlaylist(expander_builder.build());
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115416_track_files);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115416_track_titles);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115416_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115416_track_types);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio115416_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();

	}

	/**
	 * Creates the adapter on first use, or hands the existing one the current playlist, then
	 * restores the saved scroll row. With a service present it consumes a pending auto-play. The
	 * track plays only when the service is stopped, or paused on another list. For example, with
	 * the service paused on this list and autoPlayTrack 2, nothing plays and autoPlayTrack still
	 * becomes -1.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio115416));
		} else {

			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {

				playlistAdapter.setPlaylist(playlist);
			}
		}

		// These activity-private preferences are separate from the named file behind getPrefs;
		// savePlaybackState writes listIndex here.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {

			int i = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {

				layoutManager.scrollToPosition(i);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		}
		autoPlayPending = false;

	}

	/**
	 * A named preferences file, separate from getPreferences, that holds the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.mivorio.dev130378.app287246.AudioActivity", MODE_PRIVATE);

	}

	/**
	 * Returns the saved PLAYLIST_MODE; only when none is saved does the playlist, then the service,
	 * then SEQUENTIAL decide.
	 */
	private Playlist.PlayMode getPlaylistShuffleMode() {

		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException for a stored name that is not a PlayMode
		// constant.
		Playlist.PlayMode playMode = (savedMode != null) ? Playlist.PlayMode.valueOf(savedMode) : null;
		if (playMode == null) {
			if (playlist != null) {
				return playlist.playMode;
			}
			if (audioService != null) {
				return audioService.getPlayMode();
			}
			playMode = Playlist.PlayMode.SEQUENTIAL;
		}

		return playMode;

	}

	/**
	 * Called on pause and before refresh, so the list position and current track survive the
	 * activity. NO_POSITION (no fully visible row) is stored as 0.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {

			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences.Editor e;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				e = preferences.edit();
				if (e != null) {
					e.putInt("listIndex", pos);
					if (playlist != null) {
						// The playback state is stored by enum name next to the current index.
						e.putString("playerState", playlist.state.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}

		}

	}

	/**
	 * True whenever the service holds a list that isSamePlaylist matches, whether that list is
	 * playing, paused or stopped; the playback state itself is not checked.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());

	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this returns true; from API
	 * 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {

		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;

	}

	/**
	 * A missing TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony() {

		TelephonyManager t;
		t = (TelephonyManager) getSystemService("phone");
		// Any phone type other than NONE, such as GSM or CDMA, counts as telephony.
		if (t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;

	}

	/**
	 * Without a menu item yet, the request is parked in showRefreshProgress for
	 * onCreateOptionsMenu to replay. Otherwise the action view is expanded at once and the flag is
	 * cleared.
	 */
	private void showRefreshAction() {

		MenuItem item;
		item = refreshMenuItem;
		showRefreshProgress = true;
		if (item != null) {

			showRefreshProgress = false;
			MenuItemCompat.expandActionView(item);
		}

	}

	/**
	 * Collapses the action view if there is one, and always drops any parked request.
	 */
	private void hideRefreshAction() {

		MenuItem item;
		item = refreshMenuItem;
		if (item != null) {
			MenuItemCompat.collapseActionView(item);
		}
		showRefreshProgress = false;

	}

	private void blinkTimerStart() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Stops blinking and leaves the elapsed time visible.
	private void blinkTimerStop() {
		// Does nothing if the time view was never looked up.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands a freshly loaded or expanded list to the service. If the service's list is not
	 * equivalent to the current one but is the same playlist as the new one, the service's current
	 * item is located in the new list and becomes its current index. If the service holds some
	 * other playlist, nothing is handed over. Otherwise the new list takes the service's playback
	 * state and is set on the service.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isEquivalent(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int idx = servicePlaylist.getCurrentIndex();
					// The stored index is kept only while it still points at the item the service
					// is playing; for example, index 4 holding a different item triggers a search.
					if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							idx = newPlaylist.indexOf(curItem);
							// Falls back to matching by URI when the item itself is not found.
							if (idx == -1) {
								idx = newPlaylist.indexOfUri(curItem.uri);
							}
						} else {
							idx = -1;
						}
					}
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentIndex(idx);
					}
				}
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. It refills the title only when the
	 * cached title view was cleared, shows the elapsed time, and schedules progressUpdater one
	 * second out while playing.
	 */
	void updatePlaybackUi() {

		if (audioService != null && isPlayingThisPlaylist()) {

			if (audioService.hasCurrentTrack()) {

				if (trackTitleView == null) {

					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}

			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}

	}

	/**
	 * The playlist is published through the static setCurrentPlaylist before the save intent is
	 * sent, so it is in place by the time the service handles the intent.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.action.SAVE", null, this, Radio115416_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio115416_playlist.json");
		Radio115416_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {

		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * The group id encodes the action and the item id carries the row, which onContextItemSelected
	 * reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also
	 * requires telephony.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position) {

		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio115416_activity_title);

	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Radio";

	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;

	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);

	}

	@Override
	protected boolean isDetailActivity() {

		return false;

	}

	@Override
	protected boolean isParentReachable() {

		return activityHelper.isParentReachable(this, "material");

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 comes from the write-settings screen. Its result code is ignored and
	 * canWriteSettings is asked directly; if the right was granted and a request is pending, it
	 * continues with the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			} else if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
				requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the service this list and the playlist's current index, or 0 with no playlist.
	 * Prev and next go through the service only when it holds this list; otherwise they move the
	 * local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackindex = 0;
					if (playlist != null) {
						trackindex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", trackindex);
					intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles from the saved mode, so any mode other than SEQUENTIAL switches shuffle
				// off.
				if (getPlaylistShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves on from the current mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
				Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatmode) {
					default:
						break;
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
	}

	/**
	 * The group id selects the action and the item id is the row. Groups 1 to 3 need the
	 * system-settings write right first, then the storage permission. Group 6 skips the switch and
	 * opens progress dialog 3, whose onPrepareDialog starts the lookup.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position;
		int groupId;
		position = item.getItemId();
		// An item id of -1 has no row, so the base class handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		groupId = item.getGroupId();
		if (groupId != 6) {
			Intent intent = null;
			switch (groupId) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERM_RINGTONE_FOR_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PERM_RINGTONE_FOR_RINGTONE, position);
						}
					}
					return true;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERM_RINGTONE_FOR_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(PERM_RINGTONE_FOR_NOTIFICATION, position);
						}
					}
					return true;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERM_RINGTONE_FOR_ALARM, position);
						} else {
							requestWriteSettingsPermission(PERM_RINGTONE_FOR_ALARM, position);
						}
					}
					return true;
				case 4:
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem audioitem = playlist.getItem(position);
							if (audioitem != null) {
								String s = describeItem(audioitem);
								// An empty description falls back to sharing the app label.
								if (s.length() == 0) {
									s = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", s);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				// Downloads a non-live, downloadable item and plays it when done. The play intent
				// carries the index, the playlist id and a PendingIntent to load the playlist
				// file, and is wrapped in a PendingIntent. That goes to the cache service directly
				// when bound, or through a DOWNLOAD intent otherwise.
				case 11:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(position);
						if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
							int pendingId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioitem.title;
							Intent playIntent = new Intent("com.mivorio.dev130378.app287246.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_MANAGER_PREFIX", Radio115416_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TITLE", title);
							}
							Intent loadIntent = Radio115416_PlaylistManager.createLoadIntent(this, "Radio115416_playlist.json");
							playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioitem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", audioitem.uri);
									downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								// Success leaves the switch and reaches the shared return below.
								break;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				// Queues a download without autoplay, by direct call or by intent.
				case 12:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(position);
						if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioitem.uri);
							} else {
								Intent cacheintent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheintent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", audioitem.uri);
								cacheintent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", false);
								startService(cacheintent);
							}
							return true;
						}
					}
					return true;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioitem = playlist.getItem(position);
						if (audioitem != null) {
							audioCacheService.cancelDownload(audioitem.uri);
						}
					}
					return true;
				// Both groups simply play the row.
				case 14:
				case 15:
					playTrack(position);
					break;
				// Pause, like stop in group 17, acts only when the row is the current track of the
				// list the service holds.
				case 16:
					if (audioService != null && playlist != null) {
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						if (same && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					return true;
				case 17:
					if (audioService != null && playlist != null) {
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						if (same && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					return true;
				// Resets the row's stored progress to 0. If the row is the service's current
				// track, playback is reset first; the list is redrawn only when something changed.
				case 18:
					boolean needrefresh = false;
					if (audioService != null && playlist != null) {
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						if (same && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getEntry(position), 0);
							}
							needrefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getEntry(position), 0);
							needrefresh = true;
						}
						if (needrefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				// Deletes the cached file, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(position);
						if (audioitem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioitem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", audioitem.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		if (playlist != null) {
			AudioItem audioitem;
			audioitem = playlist.getItem(position);
			if (audioitem != null) {
				audioitem.type.isLiveStream();
				// The item is kept so onPrepareDialog for dialog 3 knows what to look up.
				pendingItem = audioitem;
				showDialog(3);
			}
		}

		return true;

	}

	/**
	 * Inflates the controls, wires the buttons and the list, and restores track info and refresh
	 * state from the bundle. It then obtains a playlist: an expandable one is requested from the
	 * manager service unless that service is already busy, and any other is built straight from
	 * resources and shown. Binding the audio service is left to onStart.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio115416_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing, the controls area is hidden.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}
		boolean gettingTrackInfo;
		if (bundle != null) {
			gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// These keys must stay identical to the ones written in onSaveInstanceState.
			lastBadUrl = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			// An interrupted lookup counts as track info in progress, which forces a fresh load
			// below.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showRefreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here, so at start-up only autoPlayTrack can trigger auto-play.
		autoPlayPending = false;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so none is requested here. Without a bundle the refresh flags are still worked
		// out, and a running expand shows progress.
		if (!Radio115416_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio115416_track_types,
					R.array.Radio115416_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist up to a day old may be reused. Age 0 forces a
				// reload when a track info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable list needs no service; it is built synchronously and shown at
				// once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio115416/radio_playlist_287246_130378_115416";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio115416_track_files,
						R.array.Radio115416_track_titles,
						R.array.Radio115416_track_descriptions,
						R.array.Radio115416_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playMode = getPlaylistShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio115416_track_types,
						R.array.Radio115416_track_files);
			}
			if (Radio115416_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 applies the theme's default text colour until a swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track info in the layout kept in trackInfoView, and dialog 3 is the
	 * indeterminate progress shown during a lookup. onPrepareDialog fills both each time they are
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressdialog = new ProgressDialog(this);
				progressdialog.setMessage(getString(R.string.getting_track_info));
				progressdialog.setIndeterminate(true);
				progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the task, so AsyncTask skips its onPostExecute, and
						// forgets the item. removeDialog discards the dialog, so the next lookup
						// builds a fresh one and prepares it again.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressdialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and any progress request parked
	 * before the menu existed is replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareIconShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items handled here return true without reaching the base class; anything else goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent stopIntent;
		boolean handled;
		handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String s = "";
				// Prefers the service's now-playing text, unless it is the no-track placeholder,
				// followed by the web URI. Without a current service track it describes the
				// playlist's current item, and with nothing at all it shares the app label.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioitem = audioService.getCurrentItem();
					if (audioitem != null && audioitem.hasWebUri()) {
						if (s.length() > 0) {
							s = s + " ";
						}
						s = s + audioitem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					s = describeItem(playlist.getCurrentItem());
				}
				if (s.length() == 0) {
					s = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", s);
				startActivity(intent);
				handled = true;
				break;
			// The shuffle items leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Saves the list position and the current track whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each field row and its heading are shown only when that field is non-empty.
	 * For dialog 3, a metadata task is chosen by item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleV = trackInfoView.findViewById(R.id.title_text);
				if (titleV != null) {
					String title = trackInfoTitle;
					// A null or empty title shows the no-title placeholder.
					if (title == null || title.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleV.setText(title);
				}
				View artistH = trackInfoView.findViewById(R.id.artist_heading);
				View artistL = trackInfoView.findViewById(R.id.artist_line);
				TextView artistV = trackInfoView.findViewById(R.id.artist_text);
				String artist = trackInfoArtist;
				if (artist != null && artist.length() > 0) {
					if (artistH != null) {
						artistH.setVisibility(View.VISIBLE);
					}
					if (artistL != null) {
						artistL.setVisibility(View.VISIBLE);
					}
					if (artistV != null) {
						artistV.setText(artist);
						artistV.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistH != null) {
						artistH.setVisibility(View.GONE);
					}
					if (artistL != null) {
						artistL.setVisibility(View.GONE);
					}
					if (artistV != null) {
						artistV.setVisibility(View.GONE);
					}
				}
				View albumH = trackInfoView.findViewById(R.id.album_heading);
				View albumL = trackInfoView.findViewById(R.id.album_line);
				TextView albumV = trackInfoView.findViewById(R.id.album_text);
				String album = trackInfoAlbum;
				if (album != null && album.length() > 0) {
					if (albumH != null) {
						albumH.setVisibility(View.VISIBLE);
					}
					if (albumL != null) {
						albumL.setVisibility(View.VISIBLE);
					}
					if (albumV != null) {
						albumV.setText(album);
						albumV.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumH != null) {
						albumH.setVisibility(View.GONE);
					}
					if (albumL != null) {
						albumL.setVisibility(View.GONE);
					}
					if (albumV != null) {
						albumV.setVisibility(View.GONE);
					}
				}
				View yearH = trackInfoView.findViewById(R.id.year_heading);
				View yearL = trackInfoView.findViewById(R.id.year_line);
				TextView yearV = trackInfoView.findViewById(R.id.year_text);
				String year = trackInfoYear;
				if (year != null && year.length() > 0) {
					if (yearH != null) {
						yearH.setVisibility(View.VISIBLE);
					}
					if (yearL != null) {
						yearL.setVisibility(View.VISIBLE);
					}
					if (yearV != null) {
						yearV.setText(year);
						yearV.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearH != null) {
						yearH.setVisibility(View.GONE);
					}
					if (yearL != null) {
						yearL.setVisibility(View.GONE);
					}
					if (yearV != null) {
						yearV.setVisibility(View.GONE);
					}
				}
				View shoutH = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutL = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutV = trackInfoView.findViewById(R.id.shoutcast_text);
				String shoutcast = trackInfoShoutcast;
				if (shoutcast != null && shoutcast.length() > 0) {
					if (shoutH != null) {
						shoutH.setVisibility(View.VISIBLE);
					}
					if (shoutL != null) {
						shoutL.setVisibility(View.VISIBLE);
					}
					if (shoutV != null) {
						shoutV.setText(shoutcast);
						shoutV.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutH != null) {
						shoutH.setVisibility(View.GONE);
					}
					if (shoutL != null) {
						shoutL.setVisibility(View.GONE);
					}
					if (shoutV != null) {
						shoutV.setVisibility(View.GONE);
					}
				}
				View descriptionH = trackInfoView.findViewById(R.id.description_heading);
				View descriptionL = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionV = trackInfoView.findViewById(R.id.description_text);
				String description = trackInfoDescription;
				if (description != null && description.length() > 0) {
					if (descriptionH != null) {
						descriptionH.setVisibility(View.VISIBLE);
					}
					if (descriptionL != null) {
						descriptionL.setVisibility(View.VISIBLE);
					}
					if (descriptionV != null) {
						descriptionV.setText(description);
						descriptionV.setVisibility(View.VISIBLE);
						// Posted so the saved offset is applied after this pass has set the
						// description text.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionH != null) {
						descriptionH.setVisibility(View.GONE);
					}
					if (descriptionL != null) {
						descriptionL.setVisibility(View.GONE);
					}
					if (descriptionV != null) {
						descriptionV.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// For a live stream, a URL not known to be bad gets a MetadataTask status fetch. A
				// known-bad or null URL shows the dialog at once with empty status.
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						MetadataTask.LoadListener callback = new MetadataTask.LoadListener() {
							@Override
							public final void onLoaded(StreamStatus trackinfo) {
								showTrackInfo(item, trackinfo);
							}

							@Override
							public final void onError(String url, int code) {
								// The URI of a stream without a status page is kept, so the next
								// request for it skips the fetch and shows empty info.
								if (code == MetadataTask.ERROR_NOT_7HTML || code == MetadataTask.ERROR_HTTP) {
									lastBadUrl = url;
								}
							}
						};
						MetadataTask metadatatask = new MetadataTask(callback);
						metadataTask = metadatatask;
						metadatatask.execute(new String[]{
								item.uri
						});
						return;
					}
					showTrackInfo(item, StreamStatus.empty());
					return;
				}
				// Other items get artist, album and year through a TrackInfoCallback. Assets are
				// read from the playlist folder through the asset manager, and anything else goes
				// to RemoteInfoTask with its URI.
				pendingItem = item;
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public final void onTrackInfo(TrackInfo trackinfo) {
						removeDialog(3);
						metadataTask = null;
						pendingItem = null;
						trackInfoTitle = item.title;
						trackInfoArtist = trackinfo != null ? trackinfo.artist : "";
						trackInfoAlbum = trackinfo != null ? trackinfo.album : "";
						trackInfoYear = trackinfo != null ? trackinfo.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask assettrackinfotask = new AssetTrackInfoTask(callback);
					metadataTask = assettrackinfotask;
					try {
						String path = item.uri;
						String folder = playlist.folder;
						// With folder radio_x and URI a.mp3 the path is radio_x/a.mp3; with no
						// folder the URI is used as it is.
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						assettrackinfotask.execute(new AssetFileDescriptor[]{
								getAssets().openFd(path)
						});
					} catch (IOException ioexception) {
						// When openFd fails, for example on a missing or compressed asset, the
						// info dialog is shown with empty status.
						ioexception.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, StreamStatus.empty());
								}
							});
						}
					}
					return;
				}
				RemoteInfoTask remotetask = new RemoteInfoTask(callback);
				metadataTask = remotetask;
				remotetask.execute(new String[]{
						item.uri
				});
				return;
			}
			// With no pending item, the progress dialog is removed in a later message.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant with the stored track index runs setRingtone for the matching kind. A denial, an
	 * empty result array from a cancelled request, or an unknown code only clears the pending
	 * fields.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {

		switch(requestCode) {
		case PERM_RINGTONE_FOR_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RINGTONE_KIND_RINGTONE);
			}
			break;
		case PERM_RINGTONE_FOR_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RINGTONE_KIND_NOTIFICATION);
			}
			break;
		case PERM_RINGTONE_FOR_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RINGTONE_KIND_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the background, an expandable list is brought back in line with the manager's
	 * last status: EXPANDED triggers a new expand, and SAVED a load that may reuse a file up to a
	 * day old. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio115416_PlaylistManager
					.readStatus(this);
			long maxAge = DateUtils.DAY_IN_MILLIS;
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(maxAge);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is shown. Otherwise no scroll
	 * key is written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView
					.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds once, with a START intent rather than a play intent, and registers each of the three
	 * local receivers only if it is not already held; onStop undoes each step. The final
	 * updatePlaybackUi works from whatever service reference is currently held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev130378.app287246.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter ifilter = new IntentFilter(
					"com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED");
			ifilter.addAction("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifilter.addAction("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED");
			ifilter.addAction("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED");
			ifilter.addAction("com.mivorio.dev130378.app287246.broadcast.ERROR");
			ifilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
						ifilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ifilter = new IntentFilter(
					"com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET");
			ifilter.addAction("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR");
			ifilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ifilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter ifilter = new IntentFilter(
					"com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifilter.addAction("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifilter.addAction("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifilter.addAction("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifilter.addAction("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.broadcast.ERROR");
			ifilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager
						.registerReceiver(playlistReceiver, ifilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * An expandable list is saved unless the manager is already saving or expanding. The service
	 * is unbound, and the receivers are unregistered and nulled so onStart registers them afresh;
	 * cached title and seek bar views are dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio115416_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {

			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound || audioServiceBinding) {

			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (audioReceiver != null) {

			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {

			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {

			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * color is the controls background colour and textColor the foreground colour; -1 for textColor
	 * selects the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		LinearLayout linearlayout;
		if (color != -1) {
			toolbarColor = color;
			linearlayout = findViewById(R.id.music_controls);
			if (linearlayout != null) {
				linearlayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean ringtoneSet = "com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET".equals(action);
			boolean ringtoneError = "com.mivorio.dev130378.app287246.SetRingtoneService.ERROR".equals(action);

		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current playlist
	 * with repeat OFF and the saved shuffle mode, sync it with the service and redraw. Only LOADED
	 * saves it again and restores the pause blink. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean serviceIsPlayingThisPlaylist = false;
			Playlist loadedPlaylist = null;

			if ("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Checked before the playlist is replaced: a service with no list, or one holding
				// the list about to be replaced, is then given the new one.
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						serviceIsPlayingThisPlaylist = true;
					} else {
						serviceIsPlayingThisPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlayMode shuffle = getPlaylistShuffleMode();
				loadedPlaylist = Radio115416_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.playMode = shuffle;
					syncWithService(playlist);
					refreshList();
					savePlaylist();
					if (serviceIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						blinkTimerStart();
					}
				}
			} else if ("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						serviceIsPlayingThisPlaylist = true;
					} else {
						serviceIsPlayingThisPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlayMode shuffle = getPlaylistShuffleMode();
				loadedPlaylist = Radio115416_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.playMode = shuffle;
					syncWithService(playlist);
					refreshList();
					if (serviceIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once saved
			} else if ("com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only a failed expand has visible progress to hide.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so playback of another list
	 * never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String action = intent.getAction();
			boolean sameList = isPlayingThisPlaylist();
			if (!sameList) {
				return;
			}
			if ("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 0);
				// A null or unknown STATE extra makes valueOf throw here.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					// Preparing shows the pause button at once and zeroes the time before any
					// audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						blinkTimerStop();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						blinkTimerStop();
						// The title is blanked on stop unless it already shows the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						blinkTimerStop();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						blinkTimerStart();
						break;
					default:
						break;
				}
				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED".equals(action)) {
				int position = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. Real text arriving while stopped is blanked,
				// unless the title already shows the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED gets nothing beyond the same-list check, while an ERROR puts its
			// message into the title.
			if (!"com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app287246.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * In the background, brings the cache service's records in line with the files on disk and
	 * with the audio service's playback. It returns whether anything changed, so that
	 * onPostExecute redraws the list. Each loop checks isCancelled before every item.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio115416 activity;

		@Override
		protected final Object doInBackground(Object params[]) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() is used as the
					// current item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked downloaded loses the mark when caching is off or
								// its file is gone. A DOWNLOADED state without the mark gains it
								// when the file exists, and otherwise drops to NONE.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.markDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.markDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items resume only with auto-download on. A PLAYING or
								// STREAMING state left on a row that is not the current item of
								// this list becomes STOPPED.
								if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item then takes STREAMING, PLAYING or PAUSED from the
							// service.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded marks and the files are
					// reconciled; playback states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.markDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.markDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			// A cancelled task, or a run with no change, leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}

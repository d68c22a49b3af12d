/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and keeps it in
 * step with a bound AudioService, an AudioCacheService and the Radio39890_PlaylistManager service.
 * onCreate either builds the playlist from resource arrays or asks the manager to load or expand
 * it, and the manager's answers come back as local broadcasts that PlaylistManagerReceiver turns
 * into a new list and a refreshed adapter. onStart binds the audio service and registers the
 * receivers, and onStop unbinds and unregisters them. Playback broadcasts flow into
 * AudioServiceReceiver, which updates the title, the time text, the play/pause buttons and the
 * blinking of a paused time display. Track context menus start a track-info lookup through
 * PROGRESS_DIALOG and TRACK_INFO_DIALOG, share a track, or set it as a system sound after a chain
 * of permission steps whose target is held in pendingRequestType and pendingTrackIndex across the
 * callbacks.
 */
package com.mivorio.dev130378.app287246;

import android.Manifest;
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

/**
 * Displays a list of radio tracks the user can play. Can display ads.
 */
public class Radio39890 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean debug = true;
	/**
	 * These codes are passed to ActivityCompat.requestPermissions and come back as requestCode in
	 * onRequestPermissionsResult, which maps each one to its RingtoneManager type;
	 * requestStoragePermissionForTrack maps them the same way when permission is already granted.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;

	/**
	 * Static, so every instance shares one helper; in this class it is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	/**
	 * The list the adapter shows. It is replaced by the manager's loaded or expanded list, and by
	 * the service's own instance when onServiceConnected finds the service already holds the same
	 * playlist.
	 */
	private Playlist playlist;

	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it in, and the share paths
	 * pass it to AppLabels.getLabel for the fallback text.
	 */
	int appLabelId = -1;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheApi cacheServiceRef;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int PROGRESS_DIALOG = 3;
	/**
	 * -1 means no system-sound request is pending. Otherwise it holds one of the REQUEST_CODE
	 * values while the app waits for the write-settings screen or the permission result, and every
	 * ending of that chain resets it to -1.
	 */
	private int pendingRequestType = -1;
	/**
	 * The trackInfo fields hold what TRACK_INFO_DIALOG shows. They are written by showTrackInfo,
	 * read by onPrepareDialog, and saved and restored across recreation so the dialog can be
	 * refilled with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track index paired with pendingRequestType; -1 when nothing is pending.
	 * onRequestPermissionsResult reads it because the permission callback only returns the request
	 * code.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * True while the track info dialog is open; showTrackInfo sets it and the dialog's OK button
	 * and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. onPrepareDialog reads it for PROGRESS_DIALOG, and it
	 * is saved as a Parcelable so a recreated activity knows a lookup was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, kept so it can be cancelled from onDestroy or when the progress
	 * dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewUrl treats a url equal to this one as not new, so no metadata fetch is started for it.
	 * Volatile makes a write from any thread visible to reads on the UI thread.
	 */
	volatile String lastBadUrl;

	/**
	 * Used to read the first fully visible row in savePlaybackState and to scroll back to it in
	 * refreshTrackList.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, or when the menu has no refresh action;
	 * startRefreshAnimation then records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshItem;

	/**
	 * The control views are looked up lazily with findViewById and cached; onStop clears
	 * trackTitleView and seekBar so they are looked up again after the activity comes back.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	/**
	 * Overwritten in onStart from PodcastPreferences; the intents in this class send a fixed
	 * player type of 3 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound is true once onServiceConnected ran; serviceBinding is true from the
	 * bindService call on. onStop unbinds when either is set, so a bind that has not connected yet
	 * is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are ready;
	 * onCreate sets it to false.
	 */
	private boolean playOnLoad;
	/**
	 * Set when the activity hands back a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These flags decide which system-sound entries onTrackContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean ringtoneEnabled = false;

	protected RecyclerView trackList;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Whether the options menu keeps its refresh action; saved in the instance state so a
	 * recreated activity keeps the same menu.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;
	/**
	 * The visibility the next blink tick applies: true shows the time, false hides it, and the
	 * tick then flips it, so successive ticks alternate.
	 */
	private boolean blinkOn = false;

	// toggles the visibility of the current time while blinking
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// timeCurrentView is found lazily by setTimeText, so before that a tick does nothing
			// and blinkOn keeps its value.
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * The title is stored in statusText even when the view is missing, so it is still saved in the
	 * instance state and compared by the Stopped and now-playing branches of AudioServiceReceiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist; for example playing=true while the service plays another
	 * playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null url is never new; any other url is new unless it equals lastBadUrl.
	 */
	private boolean isNewUrl(String url) {
		return (url != null) && (! url.equals(lastBadUrl));
	}

	/**
	 * Each cache service broadcast leads to a call of isCachingAvailable.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingAvailable();
		}
	}

	/**
	 * False whenever the service is not bound or no playlist is loaded; the service's list is
	 * matched with isSamePlaylist, not by reference.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null)  &&  (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Runs a series of checks, each of which shows a toast and returns on failure: mounted
	 * external storage, a loaded playlist, a valid index, a track that is not a live stream, and a
	 * phone-capable device for ringtones. On success SetRingtoneService gets the item, the
	 * playlist folder and the RingtoneManager type, and answers with broadcasts that
	 * SetRingtoneReceiver receives.
	 */
	private void setSystemSound(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(state)) {
			// if we can't read/write files, we can't set a system sound
			String errorMessage =
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// The index is checked before getItem, so an index of -1 left over from a cleared request
		// gives a toast instead of reaching the playlist.
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// A live stream has no fixed file to copy, so it cannot become a system sound.
		if (item.type.isLiveStream()) {
			String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone needs telephony; notification and alarm sounds are allowed on any
		// device.
		if (! isPhoneDevice()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * A missing TelephonyManager counts as a phone, so the check allows the ringtone rather than
	 * blocking it.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null)  ||  (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only used to build error messages; any type other than ringtone, notification or alarm
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * The pending pair is stored first because later callbacks only know the request code. There
	 * are three paths: already granted sets the sound at once and clears the pair; a denial that
	 * needs a rationale shows a dialog before asking; otherwise the permission is requested
	 * directly with requestType as the request code.
	 */
	private void requestStoragePermissionForTrack(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// permission needs to be requested at runtime
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show a message to the user
				DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType is read when the button is clicked, so it
								// must still match the request shown in the dialog.
								ActivityCompat.requestPermissions(Radio39890.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, action, cancelAction);
			} else {
				// request the permission directly
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// An unknown request type sets nothing, but the pending pair is still cleared below.
			int ringtoneType;
			switch (requestType) {
				case REQUEST_CODE_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setSystemSound(trackIndex, ringtoneType);
					break;
				case REQUEST_CODE_NOTIFICATION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setSystemSound(trackIndex, ringtoneType);
					break;
				case REQUEST_CODE_ALARM:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setSystemSound(trackIndex, ringtoneType);
					break;

				default:
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when canWriteSettings is false. The positive button opens the system screen for
	 * modifying system settings with request code 50, and onActivityResult continues with the
	 * storage step; negative or cancel drops the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app287246"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, action, cancelAction);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back or outside touch goes to cancelAction.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelAction) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, action)
				.setNegativeButton(android.R.string.cancel, action)
				.setOnCancelListener(cancelAction)
				.create()
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. resultCode is not
		// consulted; canWriteSettings reads the current setting instead.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// permission was granted, continue with the pending request
				if ((pendingRequestType != -1)  &&  (pendingTrackIndex != -1)) {
					requestStoragePermissionForTrack(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// permission was denied
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The track comes from pendingTrackIndex, stored before the request was made. An empty
	 * grantResults array counts as a denial, and the pending pair is cleared afterwards in every
	 * case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void setTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

    /**
     * Every broadcast is ignored unless the service holds this playlist, so a second playlist
     * screen does not show another list's playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the service must send one of
                // the PlaybackState names in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track starts at 0:00. The blinker is stopped and the time forced
                    // visible, because a pause may have left it hidden.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null  &&  timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null  &&  timeCurrentView != null) {
	                        blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused the blinker toggles the time display until the next state
                    // change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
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
                        if (blinker != null  &&  timeCurrentView != null) {
	                        blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no_track text is left in place; any other title is cleared when
                        // playback stops.
                        if (statusText != null  &&
                                ! statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // After any state change every row is redrawn, so the row marked as current
                // matches the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
	                int position = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
	                setTimeText(TimeFormatter.format(position));
                } else {
	                isTimeDisplayEnabled();
	                int position = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
	                setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text while the service is
                // stopped is blanked, unless the title already reads no_track.
                if ( (text == null)  ||  (text.length() == 0) ) {
                    text = getString(R.string.no_track);
                } else if (audioService != null  &&  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null  &&
                            ! statusText.equals(getString(R.string.no_track)) ) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (! "com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app287246.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys written here are read back in onCreate under the same names.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise no
		// TrackInfoScrollY entry is written and onCreate falls back to 0.
		if (showingTrackInfo  &&  trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and the current track on every pause.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled and the references dropped before super.onDestroy; the blinker
		// is stopped so its ticks stop toggling the time view.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Runs on every showDialog. For TRACK_INFO_DIALOG each section (artist, album, year, the
	 * trackInfoShoutcast block, description) is shown with its heading and divider only when its
	 * text is non-empty, and hidden as GONE otherwise. For PROGRESS_DIALOG it starts the lookup
	 * that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo  &&  (trackInfoView != null)) {
				TextView title = trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// A null or empty title is replaced by the track_has_no_title text, so the
					// title line is never blank.
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = trackInfoView.findViewById(R.id.artist_text);
				if ( (trackInfoArtist != null)  &&  (trackInfoArtist.length() > 0) ) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = trackInfoView.findViewById(R.id.album_text);
				if ( (trackInfoAlbum != null)  &&  (trackInfoAlbum.length() > 0) ) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = trackInfoView.findViewById(R.id.year_text);
				if ( (trackInfoYear != null)  &&  (trackInfoYear.length() > 0) ) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
				if ( (trackInfoShoutcast != null)  &&  (trackInfoShoutcast.length() > 0) ) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = trackInfoView.findViewById(R.id.description_text);
				if ( (trackInfoDescription != null)  &&  (trackInfoDescription.length() > 0) ) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// now scroll to the saved y position (might not be zero)
						final ScrollView scroll =
								trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// post defers the scroll until the new text has been laid out;
							// scrolling before that would be limited to the old content height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			final AudioItem item = pendingTrackItem;
			// With no pending item there is nothing to look up: an error toast with an empty name
			// is shown and the dialog removed, posted so the removal runs after this prepare call
			// returns.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Radio39890.this, getString(R.string.error_track_info_not_found, ""), Toast.LENGTH_LONG).show();
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			} else if (item.type.isLiveStream()) {
				// A URL that failed before is not fetched again. The dialog is filled from an
				// empty StreamStatus instead.
				if (isNewUrl(item.uri)) {
					pendingTrackItem = item;
					// Live streams are looked up with MetadataTask on the stream uri; the listener
					// keeps the activity and item so the result can reach showTrackInfo.
					MetadataTask.LoadListener listener = new Radio39890TrackLoadListener(this, item);
					MetadataTask task = new MetadataTask(listener);
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, StreamStatus.empty());
				}
			} else {
				pendingTrackItem = item;
				TrackInfoCallback listener = new Radio39890TrackInfoCallback(this, item);
				// Asset items are opened from the app's assets as folder/uri. For example folder F
				// and uri a.mp3 give F/a.mp3, and an empty folder leaves a.mp3. Without a playlist
				// the fixed folder string is used.
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : "Radio39890/radio_playlist_287246_130378_39890";

						if (folder != null  &&  ! "".equals(folder)) {
							fileName = folder + "/" + fileName;
						}

						AssetFileDescriptor descriptor = getAssets().openFd(fileName);
						task.execute(descriptor);
					} catch (IOException e) {
						// A failed open clears the task and pending item, so a later cancel or
						// save does not treat a lookup as running, then shows the error with the
						// item's title.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Radio39890.this, getString(R.string.error_track_info_not_found, item.title), Toast.LENGTH_LONG).show();
									removeDialog(PROGRESS_DIALOG);
								}
							});
						}
					}
				} else {
					// Other items are looked up by RemoteInfoTask from their uri.
					RemoteInfoTask task = new RemoteInfoTask(listener);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
		}
	}

	/**
	 * -1 means take the text color from the toolbar theme's swatch; when no toolbar theme is set
	 * it keeps its previous value. The highlight starts equal to the text color and becomes the
	 * swatch's accent when a toolbar theme exists. The text color then tints the play, pause and
	 * stop icons and colors the title and time.
	 */
	private void applyThemeColors(int pendingTextColor) {
		if (pendingTextColor == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, toolbarThemeResId));
			}
		} else {
			textColor = pendingTextColor;
		}

		// first assume highlight matches normal text
        highlightColor = textColor;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, toolbarThemeResId), textColor);
        }

        ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(textColor);
		}

		TextView time = findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(textColor);
		}

		ImageView stopButton = findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int pendingToolbarColor, int pendingTextColor) {
		// -1 leaves the controls background as it is; the text color is passed on either way.
		if (pendingToolbarColor != -1) {
			toolbarColor = pendingToolbarColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(pendingTextColor);
	}

	/**
	 * Applies the manager's results: a loaded or expanded list replaces the current one, is merged
	 * with the service's state and redrawn; a missing saved list triggers an expansion; expansion
	 * errors stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old list; a service with no playlist counts as the same.
				boolean isSameAsPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// Each load resets repeat to OFF and takes the play mode from getPlayOrder, so a
				// saved shuffle setting survives while repeat does not.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayMode playMode = getPlayOrder();

				Playlist loadedList = Radio39890_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
                    playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					mergeLoadedPlaylist(Radio39890.this, playlist);

					refreshTrackList();
					// The loaded list is written back through the manager after the merge, so the
					// saved file carries the merged index and state.
					savePlaylistFile();

					if (isSameAsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekBarEnabled();
					isTimeDisplayEnabled();
					refreshPlaybackUi();

					// A restored paused session gets its blinking time display back.
					if (audioService != null  &&  isPlayingThisPlaylist()  &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}

					isCachingAvailable();
				}
			} else if ("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// playlist does not contain saved data, need to re-expand it
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED but without saving here, since expandPlaylist
				// already asks the manager to save after expanding. The refresh animation stops
				// even when no list came back.
				boolean isSameAsPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayMode playMode = getPlayOrder();

				Playlist loadedList = Radio39890_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
                    playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					mergeLoadedPlaylist(Radio39890.this, playlist);
					refreshTrackList();

					if (isSameAsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCachingAvailable();
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText hides the field of the same name. The status is parsed
				// with valueOf, and only ERROR_EXPANDING leads to an action.
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/*
		If the service holds the same playlist, carry its current track over to the new list,
		then hand the new list to the service.
	 */
	private static void mergeLoadedPlaylist(Radio39890 context, Playlist newList) {
		// When the service's list is not equivalent to the activity's list but is the same
		// playlist as newList, the current index is carried over. The service list's index is used
		// if the item there is the service's current item; otherwise the item is searched in
		// newList, first as an item, then by uri. For example index 3 with a matching item gives
		// 3; a mismatch with the item found at 5 gives 5; not found gives -1 and the index is left
		// unchanged.
		if ((context.audioService != null)  &&  (newList != null)) {
            Playlist serviceList = context.audioService.getPlaylist();
            if (serviceList != null) {
				Playlist.checkConsistency();
	            if (serviceList.isEquivalent(context.playlist) == false) {
		            if (! serviceList.isSamePlaylist(newList)) {
			            return;
		            }

		            int serviceListCurrentIndex = serviceList.getCurrentIndex();
		            boolean indexIsValid = (serviceListCurrentIndex != -1) &&
				            AudioItem.areSame(serviceList.getItem(serviceListCurrentIndex),
						            context.audioService.getCurrentItem());

		            if (! indexIsValid) {
			            AudioItem serviceItem = context.audioService.getCurrentItem();
			            if (serviceItem != null) {
				            serviceListCurrentIndex = newList.indexOf(serviceItem);
				            if (serviceListCurrentIndex == -1) {
					            serviceListCurrentIndex = newList.indexOfUri(serviceItem.uri);
				            }
			            } else {
				            serviceListCurrentIndex = -1;
			            }
		            }

		            if (newList.isValidIndex(serviceListCurrentIndex)) {
                        newList.setCurrentIndex(serviceListCurrentIndex);
	            	}
	            }

                // The playback state is copied whenever the service has a list, including when the
                // lists were already equivalent.
                newList.state = context.audioService.getPlaybackState();
            }

	        // have service hold the new playlist
			context.audioService.setPlaylist(newList);
			context.audioService.playerType = 3;
		}
	}

	/**
	 * On connection the service is taken from the binder's reference. If the service has no or an
	 * empty list it gets this one; if it holds the same playlist, the activity adopts the
	 * service's instance so both share index and state; a different playlist is left alone. Then a
	 * pending auto-play track, or track 0 when playOnLoad is set, starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			refreshPlaybackUi();

			if (audioService != null  &&  isPlayingThisPlaylist()  &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null  ||  serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// After this the activity and the service hold one object, so index changes
					// made by the service show up in the list directly.
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					isCachingAvailable();
					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				isCachingAvailable();
				// autoPlayTrack wins over playOnLoad, and both are cleared after one play so a
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnLoad = false;
				} else if (playOnLoad) {
					playTrack(0);
					playOnLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			// The current cache file is set before the named cache file is merged into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio39890_cache.dat");
			isCachingAvailable();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheServiceRef = null;
			isCachingAvailable();
		}
	};

	/**
	 * Reconciles the cache records for every playlist item off the UI thread and returns whether
	 * any changed; onPostExecute redraws the list unless the task was cancelled. It reads the
	 * activity's playlist and service fields from the worker thread through the activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio39890 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updateList = false;
			if (currentPlaylist != null  &&  activity.audioCacheService != null) {
				boolean keepCache = CachePrefs.isCacheEnabled();
				boolean autoCache = CachePrefs.isAutoDownloadEnabled();

				// if this playlist is in the audio service, then set the status based on the playing/paused state
				if (activity.audioService != null) {
					// Only when the service holds this playlist does its current item count;
					// otherwise AudioItem.empty() stands in and no row is treated as current.
					boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0;  i < count;  ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						boolean isCurrent = item.isSameAs(currentItem);

						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A record flagged as downloaded keeps the flag only when caching is
							// on and its file exists on disk. With keepCache false every
							// downloaded record is unmarked.
							if (cacheItem.downloaded) {
								boolean verified = false;
								if (keepCache  &&
										((activity.audioCacheService != null)  &&
												(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)  &&
												new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()  )) {
									verified = true;
								}

								if (! verified) {
									activity.audioCacheService.markDownloaded(uri, false);
									updateList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean verified = false;
								if (keepCache  &&
										( (activity.audioCacheService != null) && (cacheItem.fileName != null)  &&
												(cacheItem.fileName.length() > 0) &&
												new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()  )) {
									verified = true;
								}

								if (verified) {
									activity.audioCacheService.markDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updateList = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are downloaded automatically only when auto-download is
							// on and the item is downloadable and not a live stream.
							if (autoCache  &&  (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable()  &&  !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (
									(cacheState == CacheItem.CacheState.PLAYING) ||
											(cacheState == CacheItem.CacheState.STREAMING)
									) {
								if ( ! serviceHasPlaylist  ||  ! isCurrent) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
						}

						// Only the service's current item of this playlist gets a live playback
						// state; all other rows stop here.
						if (! serviceHasPlaylist  ||  ! isCurrent ) {
							continue;
						}

						CacheItem.CacheState serviceState;
						// Playing is split into STREAMING and PLAYING by how the service plays,
						// paused becomes PAUSED, and any other state leaves the record as it is.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								serviceState = CacheItem.CacheState.STREAMING;
							} else {
								serviceState = CacheItem.CacheState.PLAYING;
							}
						} else if (activity.audioService.isPaused()) {
							serviceState = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}

						activity.audioCacheService.setStatus(uri, serviceState);
						updateList = true;
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0;  i < count;  ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								boolean verified = false;
								if (keepCache  &&
										((activity.audioCacheService != null)  &&
												(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)  &&
												new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()  )) {
									verified = true;
								}

								if (! verified) {
									activity.audioCacheService.markDownloaded(uri, false);
									updateList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean verified = false;
								if (keepCache  &&
										( (activity.audioCacheService != null) && (cacheItem.fileName != null)  &&
												(cacheItem.fileName.length() > 0) &&
												new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()  )) {
									verified = true;
								}

								if (verified) {
									activity.audioCacheService.markDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updateList = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed because the raw AsyncTask passes an Object; onPostExecute unboxes it.
			return new Boolean(updateList);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean updateList = ((Boolean)result).booleanValue();
			if (! isCancelled()  &&  updateList) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;
	/**
	 * Created on the UI thread while the activity is constructed, so runnables posted to it run on
	 * the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shows the service position and reschedules itself every 1000 ms while the service reports
	 * playing, so the updates stop by themselves on pause or stop. A position of -1 is shown as
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			// if there is no seek bar, just show the position
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				// if something is playing, update again in 1 sec.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// no seek bar
				isTimeDisplayEnabled();
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				// if something is playing, update again in 1 sec.
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Inflated in onCreateDialog; null until TRACK_INFO_DIALOG has been created.
	 */
	private View trackInfoView;
	/**
	 * Decides the whole load path: expandable playlists go through the manager's load and expand,
	 * are saved in onStop and rechecked in onRestart; others are built directly from resources.
	 */
	private boolean playlistExpandable;

	/**
	 * Records a refresh-animation request made before refreshItem existed; onCreateOptionsMenu
	 * applies it once the item is there.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Returns at once unless the service holds this playlist. The title is set only when
	 * trackTitleView is null, which is the state playTrack and onStop leave behind. While playing,
	 * progressUpdater is posted after 1000 ms so the time keeps moving.
	 */
	void refreshPlaybackUi() {
		if (audioService == null  ||  !isPlayingThisPlaylist()) {
			return;
		}

		if (!audioService.hasCurrentTrack()) {
			setTimeText("0:00");
		} else {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int seekPos = audioService.getCurrentPosition();
			if (seekPos != -1) {
				setTimeText(TimeFormatter.format(seekPos));
			} else {
				setTimeText("0:00");
			}

			// keep the time display updating while playing
			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

    private String statusText;
    private boolean shareMenuVisible = true;

	private boolean shareEnabled = true;
	private boolean alarmSoundEnabled = false;
	private int textColor = -536870913;
	private int highlightColor = -536870913;

	/**
	 * The index is set on the activity's playlist first, then the item is taken from the adapter;
	 * without an item or a bound service nothing is sent. The service gets this playlist and a
	 * play action with TRACK_INDEX.
	 */
	private void playTrack(int trackIndex) {
	    if (playlist != null) {
		    playlist.setCurrentIndex(trackIndex);
	    }

	    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
	    AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
	    if (item == null || audioService == null) {
	    	return;
	    }

        // start the track through the audio service
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // when the ui refreshes, the text will be set correctly
	    trackTitleView = null;

	    // if the service is not bound, then bind to it and wait for connection
	    if (! serviceBound) {
		    // With no connection yet, the same play intent is used to bind, and onServiceConnected
		    // refreshes the UI once it arrives.
		    serviceBinding = true;
		    boolean bindResult = bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    } else {
		    refreshPlaybackUi();
	    }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as a position that is no longer in the list, are ignored.
        if (index < 0) {
            return;
        }

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		// Always yields radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCachingAvailable() {
		return false;
	}

	/**
	 * Each entry's group id selects the action and its item id carries the track index, which
	 * onContextItemSelected reads back. Groups 6 info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound and 4 share are added here; the ringtone also needs a phone-capable device.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null  &&  playlist.isValidIndex(trackIndex) ) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled  &&  isPhoneDevice()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackIndex = item.getItemId();
		// An item id of -1 carries no track, so the item goes to the base class.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 14:
			case 15:
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 6:
				if (playlist != null) {
					AudioItem activeItem = playlist.getItem(trackIndex);
					if (activeItem != null) {
						activeItem.type.isLiveStream();

						// showDialog leads to onPrepareDialog, which starts the lookup for this
						// pending item.
						pendingTrackItem = activeItem;
						showDialog(PROGRESS_DIALOG);
					}
				}

				return true;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					String errorMessage = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = buildTrackText(audioItem);
							String defaultText = "";
							// When the built text is empty the share falls back to a message
							// naming the app.
							if (text.length() == 0) {
								defaultText = getString(R.string.listening_to,
										AppLabels.getLabel(this, appLabelId));
							} else {
								defaultText = text;
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, defaultText);
						} else {
							errorMessage = getString(R.string.error_could_not_get_selected_item);
						}
					} else {
						errorMessage = getString(R.string.error_no_playlist);
					}

					if (shareIntent == null) {
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else {
						startActivity(shareIntent);
					}

					return true;
				}
				break;
			// Each system-sound entry first needs the write-settings permission, then the storage
			// permission. When the feature flag is off the break reaches the final return true, so
			// the item still counts as handled.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForTrack(REQUEST_CODE_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
					}
					return true;
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForTrack(REQUEST_CODE_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
					}
					return true;
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForTrack(REQUEST_CODE_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, trackIndex);
					}
					return true;
				}
				break;
			case 16:
				// Pause and stop act only on the track that is current in the service's copy of
				// this playlist.
				if (audioService != null  &&  playlist != null  &&
						playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex)) {

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case 17:
				if (audioService != null  &&  playlist != null  &&
						playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex)) {

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;

			case 18:
				// With no service or no playlist nothing happens, but the item is still handled.
				if (audioService == null  ||  playlist == null) {
				} else {
					// Playback is reset only when the service holds this playlist and the track
					// is its current one. Otherwise only the cached progress is zeroed.
					boolean isSameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex);
					if (isSameAsPlaylist) {
						// stop, keep the track selected and reset its progress
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getEntry(trackIndex), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getEntry(trackIndex), 0);
					} else {
						return true;
					}

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return true;

			case 19:
				// Deletes the cached file directly through a bound cache service, otherwise by
				// starting the service with a DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;

			// Builds a play PendingIntent carrying the track, player type 3, playlist id, manager
			// prefix, title and a second PendingIntent that reloads the saved playlist, then hands
			// it to the cache service to fire after the download. Each PendingIntent gets a fresh
			// request code from IdGenerator, because PendingIntents whose intents differ only in
			// extras would otherwise be matched and reused.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null)  &&  audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						PendingIntent pendingIntent;
						Intent playIntent;
						Intent loadIntent;
						PendingIntent pendingLoadIntent;

						playIntent = new Intent("com.mivorio.dev130378.app287246.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_MANAGER_PREFIX", Radio39890_PlaylistManager.getActionPrefix());
						if ( (title != null)  &&  !title.isEmpty() ) {
							playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TITLE", title);
						}

						loadIntent = Radio39890_PlaylistManager.createLoadIntent(this, "Radio39890_playlist.json");
						pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			case 12:
				// Downloads without auto-play, with the same conditions as download-and-play.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null)  &&  audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null  &&  audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The track info view is kept in trackInfoView so onPrepareDialog can fill it. Cancelling the
	 * progress dialog cancels the lookup, clears the pending item and removes the dialog, so the
	 * next showDialog builds and prepares it fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The pending state is cleared at once; the rest is posted to the UI thread, which removes the
	 * progress dialog and fills the trackInfo fields. For example item title R with song title S
	 * gives R, two line separators, then S. Artist, album and year are set empty, so those
	 * sections are hidden.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);

					// trackInfo is compared by reference with StreamStatus.empty(), the value
					// passed when a url failed before.
					if ( (trackInfo != null)  &&  (trackInfo != StreamStatus.empty()) ) {
						String nl = System.getProperty("line.separator");
						String streamName = "";
						if (trackInfo.getSongTitle().length() > 0) {
							streamName = item.title + nl + nl + trackInfo.getSongTitle();
						} else {
							streamName = item.title;
						}
						trackInfoTitle = streamName;

						// A non-zero status counts as online; the listener counts and bitrate
						// follow, one per line.
						String onlineStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

						StringBuilder sb = new StringBuilder();
						sb.append(onlineStatus).append(nl);
						sb.append(currentListeners).append(nl);
						sb.append(peakListeners).append(nl);
						sb.append(maxListeners).append(nl);
						sb.append(bitrate);

						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Builds title (artist, album, year) with only the parts present; for example title T, artist
	 * A and year Y give T (A, Y), and title T alone gives T. A web uri is appended after a space.
	 * Without a title the uri is used alone. The result is always wrapped in the listening_to
	 * text.
	 */
	private String buildTrackText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null  &&  title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					// recording details: "[name] ([artist], [album], [year])"
					text += title + " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}

				if (item.hasWebUri()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null  &&  url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Share is always shown as an action with its icon. The refresh item is kept only when
	 * needRefreshAction is set, and an animation requested earlier starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

		switch (item.getItemId()) {
			case R.id.share:
                String sharedText = "";
                // A current track in the service wins: its now-playing text, unless it reads
                // no_track, plus its web uri. Otherwise the playlist's current item is described
                // with buildTrackText.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String template = "";
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        template = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasWebUri()) {
                            if (template.length() > 0) {
                                template += " ";
                            }
                            template += audioItem.uri;
                        }
                    }

                    sharedText = template;
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        sharedText = buildTrackText(audioItem);
                    }
                }

                String toSet = sharedText;
                if (toSet.length() == 0) {
                    toSet = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, toSet);
                startActivity(shareIntent);

                itemHandled = true;
				break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                itemHandled = true;
                break;

            case R.id.refresh:
				savePlaybackState();
	            // The scroll position and state are saved before the list is expanded and
	            // replaced.
	            expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                itemHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                itemHandled = true;
                break;

            case R.id.shuffle_mode_off:
            {
                // The shuffle cases do not set itemHandled, so the item is also passed to the base
                // class, and false is returned when that does not handle it.
                setPlayOrder(Playlist.PlayMode.SEQUENTIAL, null);
            }

            break;
            case R.id.shuffle_mode_on:
            {
                setPlayOrder(Playlist.PlayMode.SHUFFLE, null);
            }

            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
            }

            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
            }

            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
            }

            break;
            default:
                break;
        }

        // Items not handled here go to the base class, and false is returned only when it does not
        // handle them either.
        if (itemHandled == false) {
            if (super.onOptionsItemSelected(item)) {

            } else {
                return false;
            }
        }

        return true;
    }

	/**
	 * The mode is applied to the service and the playlist and stored under REPEAT_MODE; a toast
	 * appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ( (toastMessage != null)  &&  (toastMessage.length() > 0) ) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both the activity's list and the service's list get the mode (they may be the same object).
	 * It is stored under PLAYLIST_MODE, which getPlayOrder reads first.
	 */
	private void setPlayOrder(Playlist.PlayMode playMode, String toastMessage) {
		if (playlist != null) {
			playlist.playMode = playMode;
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playMode = playMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}

		if ( (toastMessage != null)  &&  (toastMessage.length() > 0) ) {
			showToast(toastMessage);
		}
	}

	private Toast toast = null;
	/**
	 * One Toast is reused, so a quick series of messages replaces the text instead of queueing
	 * toasts.
	 */
	private void showToast(String message) {
		if ( (message != null)  &&  (message.length() > 0) ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    protected void onStart() {
        super.onStart();

	    // Binds with a START action and player type 3 unless a bind is already done or pending.
	    // Each receiver is registered only when its field is null, and onStop nulls the fields, so
	    // every registration has one matching unregister.
	    playerType = PodcastPreferences.getPlayerType(this);

	    // Bind to Service if it is not already bound.
	    if (! serviceBound  &&  ! serviceBinding) {
		    serviceBinding = true;
		    Intent intent = new Intent("com.mivorio.dev130378.app287246.audio.action.START", null,
				    this, AudioService.class);
		    intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
		    boolean bindResult = bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }

	    // register receivers for messages from Service
	    if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app287246.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
			    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		    }
	    }

	    // register receivers for messages from SetRingtoneService
	    if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
			    localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		    }
	    }

	    // register receivers for messages from the playlist manager
	    if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
			    localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		    }
	    }

	    // now can update the UI
	    refreshPlaybackUi();
    }

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
	 * sync, unbinds, unregisters the receivers, drops the cached views and stops the refresh
	 * animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (! Radio39890_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			boolean result = cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

	    // The service is unbound if the connection completed or is still pending.
	    if (serviceBound || serviceBinding) {
	        unbindService(audioServiceConnection);

	        serviceBound = false;
		    serviceBinding = false;
	    }

	    if (audioServiceReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		    audioServiceReceiver = null;
	    }

	    if (setRingtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		    setRingtoneReceiver = null;
	    }

	    if (playlistManagerReceiver != null) {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
	    }

	    trackTitleView = null;
	    seekBar = null;

	    stopRefreshAnimation();
	}

	/**
	 * Expands the action view when the refresh item exists; otherwise remembers the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio39890_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	// index of a track to play once the service connects or the playlist is ready
	private int autoPlayTrack = -1;

	/**
	 * Read once in onCreate from the default display; -1 until then.
	 */
	private int displayRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio39890_activity_title);

		// The controls are inflated into the music_controls stub before the buttons are looked up
		// and wired to this activity's onClick.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of NO_ID keeps the ids of the inflated layout, so R.id.play and the
			// other controls can be found below.
			viewStub.setInflatedId(View.NO_ID);

			View inflated = viewStub.inflate();
			if (inflated == null) {
				// inflation error
				viewStub.setVisibility(View.GONE);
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

		// onCreate assumes the layout has a recycler; many methods use trackList without a null
		// check.
		trackList = findViewById(R.id.recycler);

		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		// True when the dialog was open or a lookup was pending; either one affects the max age of
		// the saved playlist below.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; refreshTrackList or onServiceConnected plays it
			// once both the list and the service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		playOnLoad = false;

		// While the manager is busy, its results arrive as broadcasts once onStart has registered
		// the receiver, and the refresh animation shows a running expansion.
		if (Radio39890_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// don't overwrite values read above from the savedInstanceState
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio39890_track_types, R.array.Radio39890_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio39890_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio39890_track_types, R.array.Radio39890_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist may be up to a day old unless track info is being restored
				boolean instantiating = !showingTrackInfo && !restoringTrackInfo;
				// A saved playlist younger than one day is reused. When track info is being
				// restored, a max age of 0 is passed instead.
				long expirationTimeMillis = instantiating ? DateUtils.DAY_IN_MILLIS : 0;

				loadPlaylist(expirationTimeMillis);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays. Its id
				// is the class name, the same id expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio39890/radio_playlist_287246_130378_39890";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Radio39890_track_files, R.array.Radio39890_track_titles,
						R.array.Radio39890_track_descriptions, R.array.Radio39890_track_types);

				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playMode = getPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshTrackList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad container is filled once here and again from onDelayedAdLoad.
		LinearLayout container = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, container);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * The manager reads Radio39890_playlist.json if it is younger than the max age and replies
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expirationTimeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.action.LOAD", null,
				this, Radio39890_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39890_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the list is handed over through setCurrentPlaylist
	 * before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.action.SAVE", null,
				this, Radio39890_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39890_playlist.json");
		Radio39890_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty list that carries the folder, modes and id, and passes the
	 * resource array ids in the intent. The manager expands and saves, then broadcasts
	 * PLAYLIST_EXPANDED or an ERROR. The animation started here stops on either.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio39890_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio39890/radio_playlist_287246_130378_39890";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio39890_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", R.array.Radio39890_track_files);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio39890_track_titles);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio39890_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio39890_track_types);

		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39890_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The first fully visible row is saved, or 0 when no row is fully visible, with the playlist's
	 * state name and current index. These go to the activity's own preferences, not to getPrefs.
	 */
	private void savePlaybackState() {
		if  (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created once, later updates only swap its playlist, and the saved scroll
	 * position is restored. A pending auto-play track, or track 0 with playOnLoad, starts under
	 * the same rule.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio39890));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// we can start playing now that the playlist is set up - make sure we have one though
		if (playlist != null  &&  audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or is paused on a different
				// playlist. A paused session of this same playlist is left alone.
				if ( audioService.isStopped()  ||
						(audioService.isPaused()  &&  ! serviceHasPlaylist)
						) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if ( ! playOnLoad) {
				// Nothing is pending, so playOnLoad stays as it is and the method ends.
				return;
			} else {
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()  ||
						(audioService.isPaused()  &&  ! serviceHasPlaylist)) {
					playTrack(0);
				}
			}

			playOnLoad = false;
		}
	}

	/**
	 * A shared preferences file holding the play and repeat modes, separate from the per-activity
	 * file used by savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app287246.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved mode wins, then the playlist's mode, then the service's, then SEQUENTIAL. valueOf
	 * throws if the saved name is not a PlayMode constant.
	 */
	private Playlist.PlayMode getPlayOrder() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlayMode playMode = (savedMode != null) ? Playlist.PlayMode.valueOf(savedMode) : null;

		if (playMode == null) {
			if (playlist != null) {
				return playlist.playMode;
			} else if (audioService != null) {
				return audioService.getPlayMode();
			} else {
				playMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}

		return playMode;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked: EXPANDED triggers another expansion, SAVED
		// reloads a file up to a day old, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio39890_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout container = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, container);
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service when it plays this playlist, and otherwise move
	 * the local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if ( isPlayingThisPlaylist() ) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if ( isPlayingThisPlaylist() ) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getPlayOrder() == Playlist.PlayMode.SEQUENTIAL) {
				setPlayOrder(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Without a playlist the cycle starts from OFF, so the first click selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
}

/*
 * Runs a radio playlist screen. It lists tracks from a Playlist in a RecyclerView, binds to
 * AudioService in onStart and releases it in onStop, and drives playback by sending action intents
 * to that service. The playlist is built straight from resource arrays, or, when it must be
 * expanded, it comes from Radio39880_PlaylistManager, whose load, expand and save results return
 * as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts
 * into title, time and button updates. The context menu leads to track info dialogs, sharing,
 * cache actions and a permission chain that ends in SetRingtoneService. Dialog and title state is
 * written to the saved-instance Bundle and read back in onCreate.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio39880 extends MivorioActivity implements android.view.View.OnClickListener,
          PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

  /**
   * Texts shown by track info dialog 2. onPrepareDialog hides any section whose text is null or
   * empty. The values pass through the saved-instance Bundle, so a recreated activity can show the
   * same dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is set before showDialog(3) and read by onPrepareDialog
   * to start a task. showTrackInfo, a cancel or a failed asset open set it back to null. When it
   * is saved non-null, onCreate may reload the playlist with a max age of 0.
   */
  AudioItem pendingItem;
  /**
   * True while dialog 2 should be shown. showTrackInfo sets it, and the dialog's OK button or a
   * cancel clears it. onPrepareDialog fills the views only while it is true.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Vertical scroll of the dialog's ScrollView. It is reset to 0 for each new info, read from the
   * view in onSaveInstanceState while the dialog is up, and reapplied by a posted scrollTo in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The running info task, which is a MetadataTask, AssetTrackInfoTask or RemoteInfoTask.
   * Cancelling progress dialog 3 or destroying the activity cancels it with interruption.
   */
  TrackInfoTask currentLoader;
  /**
   * Last stream URI remembered in saved state; isNewUrl compares against it, and a live
   * stream equal to it skips the metadata fetch.
   */
  volatile String lastBadUrl;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and track index, carried across the
   * permission dialogs, the system write-settings screen and the runtime request. A value of -1 in
   * either field means nothing is pending.
   */
  private int pendingRequestCode;
  private int pendingTrackIndex;
  /**
   * -1 until onCreate looks it up through AppLabels. Both share paths use it for fallback text
   * when no track text is available.
   */
  int appLabelId;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced from PodcastPreferences on each onStart; STREAM holds until then.
   */
  private PlayerType playerType;
  private Toast toast;
  private int toolbarColor;
  private int themeColor;
  private int themeColorAlt;
  /**
   * audioBound turns true in onServiceConnected, while audioStartRequested turns true as soon as
   * bindService is called. Together they keep onStart and playTrack from binding twice while a
   * connection is pending. onStop unbinds when either one is set.
   */
  private boolean audioBound;
  private boolean audioStartRequested;
  /**
   * Set by the cache connection; cacheApi is nulled alongside it when the service disconnects.
   */
  private boolean cacheBound;
  /**
   * These flags gate both the context menu entries and their handling in onContextItemSelected.
   * The constructor enables only sharing.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  /**
   * When false, onCreateOptionsMenu removes the share action instead of pinning it to the toolbar.
   */
  private boolean shareMenuEnabled;
  private Playlist playlist;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView trackTitle;
  private TextView timeCurrent;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Phase of the paused-time blink, flipped on every BlinkTimer tick.
   */
  private boolean blinkVisible;
  /**
   * Whether the track resources describe a playlist that the playlist manager must expand. It
   * decides between asynchronous loading and building from resources in onCreate. It also decides
   * whether onStop saves the playlist and onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track plays as soon as both the service and the playlist are ready. It is
   * cleared once consumed.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until onPause resets it.
   */
  private boolean resumedFromConfigChange;
  /**
   * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
   * and onPrepareDialog use it to post dialog changes.
   */
  private final Handler handler;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioCacheApi cacheApi;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Refresh action whose expanded action view marks a running playlist expansion. It is null when
   * the menu is not built yet or the action was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that progress should show before the menu item existed. onCreateOptionsMenu acts on
   * it, and it survives recreation in the Bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh action in the options menu; without it, onCreateOptionsMenu removes the
   * item.
   */
  private boolean needRefreshAction;
  private CacheSyncTask cacheTask;
  /**
   * Last text given to setTitleText. It is saved in the Bundle and compared with the no_track
   * string when playback stops.
   */
  private String statusText;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
   * once, by onServiceConnected or refreshAdapter, whichever first has both a playlist and the
   * service.
   */
  private int autoPlayTrack;
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int displayRotation;
  private static boolean sFirstRun = true;
  /**
   * Shared by all instances; it answers isParentReachable.
   */
  private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate.
   */
  static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  static final String LAST_BAD7HTML = "LastBad7Html";
  static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  static final String TRACK_INFO_YEAR = "TrackInfoYear";
  static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String START_PROGRESS = "StartProgressWhenActionReady";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * Context menu group for the track info entry. It is kept apart from groups 1 to 4, which are
   * ringtone, notification, alarm and share.
   */
  private static final int TRACK_INFO_MENU_ID = 6;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int PERMISSION_WRITE_SETTINGS = 50;

  /**
   * Runs when the AudioService binding completes. It stores the service, refreshes the controls,
   * reconciles the activity's playlist with the service's, then consumes any pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      audioBound = true;
      updatePlaybackUi();
      // When the service is already paused on this playlist, the elapsed-time blink starts here.
      // The null checks allow the referenced service to be absent.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (progressTimer != null) progressTimer.start();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A matching non-empty service playlist is adopted as the activity's own object, so the
        // list and the service share one current index and state. An empty or absent service
        // playlist is replaced by the activity's. A different non-empty playlist is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // Each hand-off to the service sets playerType to 3 and turns auto-play off, as
            // playTrack does.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // autoPlayTrack takes priority. It plays that index, clears both auto-play markers and
        // returns, so autoPlayPending cannot also play track 0 in the same call.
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

    // Only the flag changes; audioService keeps its reference until onDestroy.
    public final void onServiceDisconnected(ComponentName name) {
      audioBound = false;
    }
  };

  /**
   * On bind, the cache service is pointed at audio_cache.dat first, then this screen's own
   * Radio39880_cache.dat is merged into it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCache("Radio39880_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
      // Both the flag and cacheApi are dropped when the service goes away.
      cacheBound = false;
      cacheApi = null;
    }
  };

  // Blinks the elapsed time text while playback is paused.
  private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
    public final void run() {
      // Each tick applies the current phase and then flips it. Starting from false, the first tick
      // hides the time, the second shows it, and so on.
      if (timeCurrent != null) {
        if (blinkVisible) {
          timeCurrent.setVisibility(View.VISIBLE);
        } else {
          timeCurrent.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays. It moves the seek bar and time text, then
   * reposts itself on whichever view it used. Once the service stops playing, no repost happens
   * and the chain ends.
   */
  private Runnable progressUpdater = new Runnable() {
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position. The text falls back to 0:00, while -1 goes to
          // the seek bar unchanged.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
          return;
        }
        // Without a seek bar, only the time text is updated and the repost goes through
        // timeCurrent.
        int position = audioService.getCurrentPosition();
        if (position != -1) setTimeText(TimeFormatter.format(position));
        else setTimeText("0:00");
        if (audioService.isPlaying()) timeCurrent.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * -1 marks unset ids, indexes and rotation. Both theme colours start at 0xdfffffff until
   * applyToolbarColors replaces them.
   */
  public Radio39880() {
    appLabelId = -1;
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    themeColor = 0xdfffffff;
    themeColorAlt = 0xdfffffff;
    audioBound = false;
    audioStartRequested = false;
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareAllowed = true;
    shareMenuEnabled = true;
    blinkVisible = false;
    handler = new Handler();
    displayRotation = -1;
    autoPlayTrack = -1;
  }

  /**
   * Builds share text in three parts: the title, a bracketed list of the non-empty artist, album
   * and year, then the URI when it is a web address. The result is wrapped in the listening_to
   * format. Example: title Song, artist A, no album and year 1999 give Song (A, 1999).
   */
  private String buildNowPlayingText(AudioItem track) {
    String finalText = "";
    if (track != null) {
      String baseText = track.title;
      // Without a title, the text is just the URI, or empty when that is absent too. The empty
      // string still goes through listening_to.
      if (baseText != null && baseText.length() > 0) {
        String discText = "";
        String artistInfo = track.artist;
        String albumInfo = track.album;
        String yearInfo = track.year;
        boolean artistOk = artistInfo != null && artistInfo.length() > 0;
        boolean albumOk = albumInfo != null && albumInfo.length() > 0;
        boolean yearOk = yearInfo != null && yearInfo.length() > 0;
        // Commas go only between parts that exist. Album and year alone give (Album, Year), and
        // year alone gives (Year).
        if (artistOk || albumOk || yearOk) {
          discText = discText + " (";
          if (artistOk) {
            discText = discText + artistInfo;
            if (albumOk) {
              discText = discText + ", " + albumInfo;
            }
            if (yearOk) {
              discText = discText + ", " + yearInfo;
            }
          } else if (albumOk) {
            discText = discText + albumInfo;
            if (yearOk) {
              discText = discText + ", " + yearInfo;
            }
          } else if (yearOk) {
            discText = discText + yearInfo;
          }
          discText = discText + ")";
        }
        baseText = baseText + discText;
        // A web URI follows after a single space.
        if (track.hasWebUri()) {
          if (baseText.length() > 0) {
            baseText = baseText + " ";
          }
          baseText = baseText + track.uri;
        }
        finalText = baseText;
      } else {
        String linkURL = track.uri;
        if (linkURL != null && linkURL.length() > 0) {
          finalText = track.uri;
        }
      }
    }
    return getString(com.mivorio.dev130378.app287246.R.string.listening_to, new Object[] {finalText});
  }

  /**
   * Storage step of the set-sound chain, reached after write-settings access. It records the
   * request. When storage access is already granted, it calls setAsSound and clears the pending
   * values.
   */
  private void applySoundTypeWithPermission(int soundType, int index) {
    pendingRequestCode = soundType;
    pendingTrackIndex = index;
    // Without WRITE_EXTERNAL_STORAGE the method returns and the rest happens in
    // onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, an explanatory dialog comes first. Otherwise the
      // request goes out directly, with the sound type as the request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        showPermissionDialog(getString(com.mivorio.dev130378.app287246.R.string.file_save_permission_request),
                new android.content.DialogInterface.OnClickListener() {
          public final void onClick(android.content.DialogInterface dialog, int which) {
            // OK and Cancel share this listener, so it switches on the button. Only OK requests
            // the permission, and it keeps the pending values for onRequestPermissionsResult.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the sound type, 1 to 3, which onRequestPermissionsResult
                // maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(Radio39880.this,
                        new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, pendingRequestCode);
                break;

              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new android.content.DialogInterface.OnCancelListener() {
          public final void onCancel(android.content.DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      else
        ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
        }, soundType);
      return;
    }
    // Permission is already held here. Types 1, 2 and 3 map to ringtone, notification and alarm;
    // any other value sets nothing. The pending values are cleared in every case.
    switch (soundType) {
      case 1:
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * maxAge is in milliseconds; 0 forces a fresh load and DateUtils.DAY_IN_MILLIS accepts a saved
   * playlist up to one day old.
   */
  private void loadPlaylist(long maxAge) {
    // Results are expected as PlaylistManager broadcasts handled in PlaylistManagerReceiver, where
    // PLAYLIST_NOT_LOADED triggers expandPlaylist.
    Intent i = new Intent("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.action.LOAD", null, this, Radio39880_PlaylistManager.class);
    i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39880_playlist.json");
    i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(i);
  }

  /**
   * Turns fetched info into dialog 2. It clears the loader fields at once. Then, on the handler's
   * thread, it drops progress dialog 3, fills the track info fields and shows the result. A null
   * or empty status gives only the item's title and description.
   */
  void showTrackInfo(final AudioItem item, final StreamStatus info) {
    currentLoader = null;
    pendingItem = null;
    if (handler != null)
      handler.post(new Runnable() {
        public final void run() {
          removeDialog(3);
          // StreamStatus.empty() is compared by identity, so only that shared instance counts as no
          // data.
          if (info != null && info != StreamStatus.empty()) {
            String endl = System.getProperty("line.separator");
            // When the stream's song title is non-empty, it follows the item title after a blank
            // line. Example: title Station and song Tune give Station, an empty line, then Tune.
            trackInfoTitle = info.getSongTitle().length() <= 0 ? item.title : item.title + endl + endl + info.getSongTitle();
            String detail = "";
            StringBuilder sb = new StringBuilder();
            sb.append(detail);
            String s;
            // A non-zero status reads as online. The lines follow in this order, each after a line
            // separator: status, listeners (current and unique), peak, maximum, bitrate.
            if (info.status != 0)
              s = getString(com.mivorio.dev130378.app287246.R.string.metadata_status_online);
            else
            s = getString(com.mivorio.dev130378.app287246.R.string.metadata_status_offline);
            s = sb.append(s).toString();
            sb = new StringBuilder(String.valueOf(s));
            detail = sb.append(endl).append(getString(com.mivorio.dev130378.app287246.R.string.metadata_current_listeners,
                    new Object[] {Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}))
                    .toString();
            sb = new StringBuilder(String.valueOf(detail));
            detail = sb.append(endl).append(getString(com.mivorio.dev130378.app287246.R.string.metadata_peak_listeners,
                    new Object[] {Integer.valueOf(info.peakListeners)})).toString();
            sb = new StringBuilder(String.valueOf(detail));
            detail = sb.append(endl).append(getString(com.mivorio.dev130378.app287246.R.string.metadata_max_listeners,
                    new Object[] {Integer.valueOf(info.maxListeners)})).toString();
            sb = new StringBuilder(String.valueOf(detail));
            detail = sb.append(endl).append(getString(com.mivorio.dev130378.app287246.R.string.metadata_bitrate,
                    new Object[] {Integer.valueOf(info.bitrate)})).toString();
            trackInfoShoutcast = detail;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked for every result here, so those sections stay
          // hidden in dialog 2.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog reuses a cached dialog 2, and onPrepareDialog refills it from these fields
          // each time it is shown.
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
  }

  /**
   * Applies shuffle or sequential mode to the activity's playlist and to the service's, which may
   * be the same object. It then stores the mode name under PLAYLIST_MODE, where getPlaylistMode
   * looks first. commit writes synchronously. A toast follows only when a message is given, and
   * the menu paths pass none.
   */
  private void setPlaylistMode(Playlist.PlayMode mode, String message) {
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
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern for repeat mode, except the service is updated through its setter and the name is
   * stored under REPEAT_MODE.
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
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One listener handles both buttons, so callers must switch on the button value. Dismissing the
   * dialog goes to cancelListener instead.
   */
  private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener listener,
          android.content.DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).
            setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when the flag is true and the service plays this playlist;
   * otherwise play shows.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean active = isPlaying && isPlayingThisPlaylist();
    // The buttons are looked up lazily and cached in fields.
    if (playButton == null) playButton = findViewById(com.mivorio.dev130378.app287246.R.id.play);
    if (playButton != null)
      if (active) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    if (pauseButton == null) pauseButton = findViewById(com.mivorio.dev130378.app287246.R.id.pause);
    if (pauseButton != null)
      if (active) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
  }

  /**
   * True for a non-null URI that differs from lastBadUrl; null is never new.
   */
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * First step of the set-sound chain when the app may not modify system settings. The dialog
   * explains why, and OK opens the system screen for this package. The pending values stay set, so
   * onActivityResult can continue with applySoundTypeWithPermission.
   */
  private void requestWriteSettingsPermission(int soundType, int index) {
    pendingRequestCode = soundType;
    pendingTrackIndex = index;
    showPermissionDialog(getString(com.mivorio.dev130378.app287246.R.string.write_settings_permission_request),
            new android.content.DialogInterface.OnClickListener() {
      public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (which) {
          // Any other button, and the negative one, drops the pending request.
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;

          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev130378.app287246"));
            // The result comes back to onActivityResult under PERMISSION_WRITE_SETTINGS. There,
            // only canWriteSettings decides; the screen's result code is not consulted.
            startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
            break;
        }
      }
    }, new android.content.DialogInterface.OnCancelListener() {
      public final void onCancel(android.content.DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Null or empty messages are ignored. One Toast is created lazily and reused, with new text on
   * each call.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Colours the playback controls. A value of -1 asks for the text colour of the toolbar theme's
   * swatch; any other value is used directly. If the theme attribute resolves to 0, -1 leaves
   * themeColor at its previous value. themeColorAlt is derived from the swatch and themeColor.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int theme = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app287246.R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, theme));
        themeColor = color;
      }
    } else {
      themeColor = color;
    }
    themeColorAlt = themeColor;
    int theme = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app287246.R.attr.toolbar_theme);
    if (theme != 0) {
      themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, theme), themeColor);
    }
    // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces its
    // colour. The title and time take the same colour as text.
    android.widget.ImageView buttonControl = findViewById(com.mivorio.dev130378.app287246.R.id.play);
    if (buttonControl != null)
      buttonControl.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    buttonControl = findViewById(com.mivorio.dev130378.app287246.R.id.pause);
    if (buttonControl != null)
      buttonControl.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    TextView textView = findViewById(com.mivorio.dev130378.app287246.R.id.track_title);
    if (textView != null)
      textView.setTextColor(themeColor);
    textView = findViewById(com.mivorio.dev130378.app287246.R.id.time_current);
    if (textView != null)
      textView.setTextColor(themeColor);
    buttonControl = findViewById(com.mivorio.dev130378.app287246.R.id.stop);
    if (buttonControl != null)
      buttonControl.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
  }

  /**
   * Last step of the set-sound chain. It shows a long toast instead of going on when storage is
   * not mounted, there is no playlist, the index gives no item, the item is a live stream, or a
   * ringtone is asked on a device without telephony. Otherwise it sends SetRingtoneService the
   * item, the playlist folder and the type.
   */
  private void setAsSound(int index, int ringtoneType) {
    // The trailing else branches pair with these two ifs from the inside out: the first else
    // handles a null playlist, the last one unmounted storage.
    if ("mounted".equals(Environment.getExternalStorageState())) if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(index))
        item = playlist.getItem(index);
      if (item != null)
        if (item.type.isLiveStream()) {
          Toast.makeText(this,
                  getString(com.mivorio.dev130378.app287246.R.string.unable_to_set_live_stream, new Object[] {
                    getSoundTypeName(ringtoneType)
                  }), Toast.LENGTH_LONG).show();
        } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          // Only ringtones need telephony; notification and alarm sounds go ahead on such devices.
          Toast.makeText(this, com.mivorio.dev130378.app287246.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          // SetRingtoneReceiver listens for the RINGTONE_SET and ERROR broadcasts tied to this
          // service.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
      else
        Toast.makeText(this, com.mivorio.dev130378.app287246.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, com.mivorio.dev130378.app287246.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else
    Toast.makeText(this,
                   getString(com.mivorio.dev130378.app287246.R.string.unable_to_set_no_external_storage, new Object[] {
                     getSoundTypeName(ringtoneType)
                   }), Toast.LENGTH_LONG).show();
  }

  private void setTimeText(String string) {
    if (timeCurrent == null) timeCurrent = findViewById(com.mivorio.dev130378.app287246.R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setText(string);
  }

  /**
   * Plays one index. It marks the index current in the playlist and takes the item from the
   * adapter. If both the item and the service exist, it hands the playlist to the service and
   * sends a play intent with TRACK_INDEX. Without the item or the service, nothing is sent, though
   * the current index has already moved.
   */
  private void playTrack(int position) {
    if (playlist != null) playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    AudioItem item = null;
    if (adapter != null) item = adapter.getItem(position);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", position);
      // The play intent goes through startService. When the activity is not yet bound, the same
      // intent is also used to bind, and onServiceConnected then refreshes the controls.
      startService(intent);
      // Nulling the cached title view makes updatePlaybackUi fetch the service's now-playing text
      // again, because it fills the title only while that field is null.
      trackTitle = null;
      if (!audioBound) {
        audioStartRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Every title change is kept in statusText, which the Bundle saves and the Stopped handling
   * compares with no_track.
   */
  private void setTitleText(String titleText) {
    statusText = titleText;
    if (trackTitle == null) trackTitle = findViewById(com.mivorio.dev130378.app287246.R.id.track_title);
    if (trackTitle != null)
      trackTitle.setText(titleText);
  }

  /**
   * Turns a RingtoneManager type into its display name. Any other value throws
   * IllegalArgumentException, so callers pass only the three types.
   */
  private String getSoundTypeName(int ringtoneType) {
    int id;
    switch (ringtoneType) {
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);

      case RingtoneManager.TYPE_RINGTONE:
        id = com.mivorio.dev130378.app287246.R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = com.mivorio.dev130378.app287246.R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        id = com.mivorio.dev130378.app287246.R.string.alarm_sound;
        break;
    }
    return getString(id);
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from the resource arrays in the playlist manager service. A fresh
   * playlist is handed to Radio39880_PlaylistManager with this screen's folder, the saved play
   * mode, repeat off and the class name as id. The EXPAND intent then names the four arrays and
   * asks for the result to be saved to Radio39880_playlist.json.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio39880_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Radio39880/radio_playlist_287246_130378_39880";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.playMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio39880_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev130378.app287246.R.array.Radio39880_track_files);
    intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev130378.app287246.R.array.Radio39880_track_titles);
    intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev130378.app287246.R.array.Radio39880_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev130378.app287246.R.array.Radio39880_track_types);
    intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39880_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows refresh progress. PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or on an
    // ERROR_EXPANDING status.
    showRefreshItem();
  }

  /**
   * Shows the current playlist. The adapter is created once, with this activity as click and
   * context menu listener, and later only receives the new playlist. The method then scrolls to
   * the row stored under listIndex and consumes any pending auto-play.
   */
  private void refreshAdapter() {
    if (recycler == null) return;
    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev130378.app287246.R.layout.audio_list_row_radio39880));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      // listIndex is written by savePlaybackState, with 0 as the default when nothing was stored.
      if (layoutManager != null) layoutManager.scrollToPosition(index);
    }
    if (playlist != null && audioService != null) {
      boolean samePlaylist;
      // Auto-play starts only if the service is stopped, or is paused on another playlist. For
      // example, a service paused on this same playlist keeps its place, though autoPlayTrack is
      // still cleared. Without a playlist or service, the markers stay set for onServiceConnected.
      if (autoPlayTrack >= 0) {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(0);
      } else {
        // No auto-play was requested, so autoPlayPending needs no reset.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file for play and repeat mode. It is separate from the activity's
   * getPreferences file, which holds the list position and player state.
   */
  private android.content.SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev130378.app287246.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The mode saved under PLAYLIST_MODE wins; with none saved it falls back to the playlist, then
   * the service, then SEQUENTIAL.
   */
  private Playlist.PlayMode getPlaylistMode() {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    // A stored name that matches no PlayMode constant makes valueOf throw
    // IllegalArgumentException.
    Playlist.PlayMode mode = (savedMode != null) ? Playlist.PlayMode.valueOf(savedMode) : null;
    if (mode == null) if (playlist != null) mode = playlist.playMode;
      else if (audioService != null) mode = audioService.getPlayMode();
      else mode = Playlist.PlayMode.SEQUENTIAL;
    return mode;
  }

  /**
   * NO_POSITION from the layout manager means no row is fully visible, so row 0 is stored.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) index = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            // When a playlist exists, its state and current index are stored alongside the scroll
            // row.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * False without a service or playlist; otherwise isSamePlaylist against the service's playlist
   * decides.
   */
  private boolean isPlayingThisPlaylist() {
    boolean same = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist(servicePlaylist)) same = true;
    }
    return same;
  }

  /**
   * Before API 23 no runtime grant is needed, so the check passes.
   */
  private boolean canWriteSettings() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) return android.provider.Settings.System.canWrite(this);
    else return true;
  }

  private boolean isPhoneAvailable() {
    TelephonyManager phone = (TelephonyManager)getSystemService("phone");
    // With no TelephonyManager the device counts as a phone.
    return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // Without the menu item yet, the progress is started once the menu is created.
  private void showRefreshItem() {
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    startProgressWhenReady = refreshMenuItem == null;
  }

  /**
   * Also clears startProgressWhenReady, so a menu built later does not restart the progress.
   */
  private void hideRefreshItem() {
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  /**
   * Refreshes the controls only while the service plays this playlist. It updates the title when
   * the cached title view is null and the elapsed time (0:00 for position -1 or no track). It also
   * starts the once-a-second updater when playing and sets the play/pause pair.
   */
  void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      int position;
      String timeString;
      if (audioService.hasCurrentTrack()) {
        if (trackTitle == null) setTitleText(audioService.getNowPlayingText());
        position = audioService.getCurrentPosition();
        if (position != -1) timeString = TimeFormatter.format(position);
        else timeString = "0:00";
        setTimeText(timeString);
        if (audioService.isPlaying() && timeCurrent != null) timeCurrent.postDelayed(progressUpdater, 1000L);
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Hands the current playlist to the manager's static slot, then asks the service to write it to
   * Radio39880_playlist.json.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.action.SAVE", null, this, Radio39880_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39880_playlist.json");
    Radio39880_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onTrackClick(int trackIndex) {
    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    if (trackIndex < 0) return;
    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onTrackContextMenu(ContextMenu menu, int index) {
    AudioItem track = null;
    if (playlist != null) {
      if (!playlist.isValidIndex(index))
        return;
      track = playlist.getItem(index);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(TRACK_INFO_MENU_ID, index, 0, com.mivorio.dev130378.app287246.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.mivorio.dev130378.app287246.R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setAsSound.
      if (ringtoneAllowed && isPhoneAvailable()) {
        menu.add(1, index, 0, com.mivorio.dev130378.app287246.R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, index, 0, com.mivorio.dev130378.app287246.R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, 0, com.mivorio.dev130378.app287246.R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, com.mivorio.dev130378.app287246.R.string.audio_context_menu_share);
      }
    }
  }

  protected String getActivityTitleForAnalytics() {
    return getString(com.mivorio.dev130378.app287246.R.string.Radio39880_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.mivorio.dev130378.app287246.R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On grant the sound request goes on to the storage permission step; on refusal the pending
    // request is dropped.
    if (requestCode == PERMISSION_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          applySoundTypeWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons. Play, pause and stop send the service's action intents only when
   * the service is known. Previous and next go through the service while it plays this playlist;
   * otherwise they move the activity's own pointer and redraw the list.
   */
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == com.mivorio.dev130378.app287246.R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist, track 0 is requested.
          intent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
          intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == com.mivorio.dev130378.app287246.R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == com.mivorio.dev130378.app287246.R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == com.mivorio.dev130378.app287246.R.id.prev) {
        // isPlayingThisPlaylist returning true already shows audioService is non-null here.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, com.mivorio.dev130378.app287246.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == com.mivorio.dev130378.app287246.R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, com.mivorio.dev130378.app287246.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == com.mivorio.dev130378.app287246.R.id.indicator_shuffle) {
        // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, and each
        // change shows a toast.
        if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL)
          setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(com.mivorio.dev130378.app287246.R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(com.mivorio.dev130378.app287246.R.string.audio_shuffle_is_off));
      } else if (id == com.mivorio.dev130378.app287246.R.id.indicator_repeat) {
        // Each tap moves to the next mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev130378.app287246.R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev130378.app287246.R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev130378.app287246.R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * The item id carries the track index set by onTrackContextMenu, and -1 goes to super. Groups 1
   * to 4 and the track info group are handled in the outer switch; any other group falls to the
   * inner one. An unknown group there also goes to super. Every handled group returns true,
   * whether or not an action ran.
   */
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      boolean processed = false;
      switch (item.getGroupId()) {
        default:
          switch (item.getGroupId()) {
            default:
              return super.onContextItemSelected(item);
            // Resets progress. For the service's current track on this playlist, it also resets
            // playback. Otherwise only the cache service's stored progress is zeroed, and only
            // when that service is known. The list is redrawn when either reset happened.
            case 18:
              if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.resetPlayback();
                  if (audioCacheService != null)
                    audioCacheService.setProgress(playlist.getEntry(trackIndex), 0);
                  processed = true;
                } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getEntry(trackIndex), 0);
                  processed = true;
                }
                if (processed) {
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                }
              }
              break;
            // Pause and stop act only on the track this playlist has current in the service.
            case 16:
              if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
              }
              break;
            case 17:
              if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
              }
              break;
            // Both play groups go through playTrack.
            case 15:
            case 14:
              playTrack(trackIndex);
              getEventName();
              getActivityTitleForAnalytics();
              break;
            // Deletion, keyed by the item's URI, goes straight to the bound cache service, or as a
            // DELETE intent when the service is not known.
            case 19:
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                  if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                  } else {
                    Intent intent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                  }
                }
              }
              break;
            // Download without playing; live streams and non-downloadable items are skipped.
            case 12:
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.uri);
                  } else {
                    Intent intent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", false);
                    startService(intent);
                  }
                }
              }
              break;
            // Cancelling needs the bound cache service; no intent is sent without it.
            case 13:
              if (playlist != null) {
                if (audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                  }
                }
              }
              break;
            // Download then play. It builds a PLAY intent for AudioService with the index, player
            // type, playlist id, manager action prefix and title. The intent is wrapped in a
            // PendingIntent and passed to the cache service, or to a DOWNLOAD intent with AUTOPLAY
            // true.
            case 11:
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets a fresh request code from IdGenerator. Two requests
                  // with equal intents (extras aside) and the same code would resolve to one
                  // shared PendingIntent.
                  int reqCode = IdGenerator.next();
                  Playlist localPlaylist = playlist;
                  String trackTitle = audioItem.title;
                  Intent intent = new Intent("com.mivorio.dev130378.app287246.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", trackIndex);
                  intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
                  if (localPlaylist != null) intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_ID", localPlaylist.id);
                  intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_MANAGER_PREFIX", Radio39880_PlaylistManager.getActionPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                    intent.putExtra("com.mivorio.dev130378.app287246.extra.TITLE", trackTitle);
                  }
                  Intent loadIntent = Radio39880_PlaylistManager.createLoadIntent(this, "Radio39880_playlist.json");
                  // The play intent carries a PendingIntent for the manager's load of
                  // Radio39880_playlist.json.
                  intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent gotoPlay = PendingIntent.getService(this, reqCode, intent, 0);
                  if (gotoPlay != null) {
                    if (audioCacheService != null) {
                      audioCacheService.startDownload(audioItem.uri, false, true, gotoPlay);
                    } else {
                      Intent cacheIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      cacheIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", audioItem.uri);
                      cacheIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", true);
                      cacheIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT", gotoPlay);
                      startService(cacheIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                  } else {
                    Toast.makeText(this, com.mivorio.dev130378.app287246.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
                }
              }
              break;
            }
          break;
        // Groups 1 to 3 start the set-sound chain. With write-settings access it goes to the
        // storage permission step; otherwise it goes to the system settings screen first. A
        // disabled sound type does nothing.
        case 1:
          if (ringtoneAllowed)
            if (canWriteSettings()) {
              applySoundTypeWithPermission(1, trackIndex);
            } else {
              requestWriteSettingsPermission(1, trackIndex);
            }
          break;
        case 2:
          if (notificationAllowed)
            if (canWriteSettings()) {
              applySoundTypeWithPermission(2, trackIndex);
            } else {
              requestWriteSettingsPermission(2, trackIndex);
            }
          break;
        case 3:
          if (alarmAllowed)
            if (canWriteSettings()) {
              applySoundTypeWithPermission(3, trackIndex);
            } else {
              requestWriteSettingsPermission(3, trackIndex);
            }
          break;
        // Share builds text from the chosen item, falls back to the app label when that text is
        // empty, and returns as soon as the SEND activity starts.
        case 4:
          if (shareAllowed) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                String text = buildNowPlayingText(audioItem);
                if (text.length() == 0) text = getString(com.mivorio.dev130378.app287246.R.string.listening_to, new Object[] {
                        AppLabels.getLabel(this, appLabelId)
                });
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
              } else {
                Toast.makeText(this, com.mivorio.dev130378.app287246.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }

            } else {
              Toast.makeText(this, com.mivorio.dev130378.app287246.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        // Track info only stores the item and shows progress dialog 3; onPrepareDialog starts the
        // fetch from pendingItem.
        case TRACK_INFO_MENU_ID:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the screen in this order: toolbar title, control stub, button listeners and list. Then
   * it reads the saved state, the launching intent's auto-play index and, last, the playlist
   * source.
   */
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(com.mivorio.dev130378.app287246.R.string.Radio39880_activity_title);
    ViewStub stub = findViewById(com.mivorio.dev130378.app287246.R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(com.mivorio.dev130378.app287246.R.layout.radio_controls);
      // NO_ID keeps the stub's inflated view with its own layout id.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      // A failed inflation hides the stub.
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null) playButton = findViewById(com.mivorio.dev130378.app287246.R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = findViewById(com.mivorio.dev130378.app287246.R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = findViewById(com.mivorio.dev130378.app287246.R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);
    recycler = findViewById(com.mivorio.dev130378.app287246.R.id.recycler);
    // setHasFixedSize tells RecyclerView that item changes do not alter its own size.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    if (appLabelId == -1) appLabelId = AppLabels.getLabelId(this);
    boolean gettingTrackInfo = false;
    // A recreated activity restores the track info fields, the title text and the menu flags. A
    // non-null pendingItem marks an info fetch that was running.
    if (icicle != null) {
      showingTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
      lastBadUrl = icicle.getString(LAST_BAD7HTML);
      pendingItem = icicle.getParcelable(GETTING_TRACK_INFO);
      if (pendingItem != null) gettingTrackInfo = true;
      trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
      trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = icicle.getString(STATUS_TEXT);
      if (statusText != null) setTitleText(statusText);
      startProgressWhenReady = icicle.getBoolean(START_PROGRESS);
      needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the playlist manager is busy, no new request is sent from here.
    boolean managerBusy = Radio39880_PlaylistManager.isLoadingOrExpanding(this);
    if (!managerBusy) {
      playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app287246.R.array.Radio39880_track_types, com.mivorio.dev130378.app287246.R.array.Radio39880_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A max age of 0 forces a fresh load when track info was open or being fetched. Otherwise
        // a saved playlist up to a day old is accepted.
        loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
      } else {
        // A playlist that needs no expansion is built at once from the four resource arrays and
        // shown.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio39880/radio_playlist_287246_130378_39880";
        builder = builder.fromResources(this, com.mivorio.dev130378.app287246.R.array.Radio39880_track_files, com.mivorio.dev130378.app287246.R.array.Radio39880_track_titles, com.mivorio.dev130378.app287246.R.array.Radio39880_track_descriptions, com.mivorio.dev130378.app287246.R.array.Radio39880_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshAdapter();
      }
    } else {
      // On a fresh start with the manager busy, the flags are recomputed; after recreation the
      // restored values stand. A running expansion shows progress.
      if (icicle == null) {
        playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app287246.R.array.Radio39880_track_types, com.mivorio.dev130378.app287246.R.array.Radio39880_track_files);
        needRefreshAction = playlistExpandable;
      }
      boolean expanding = Radio39880_PlaylistManager.isExpanding(this);
      if (expanding) showRefreshItem();
    }
    // The volume keys change playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, findViewById(com.mivorio.dev130378.app287246.R.id.contentAdLayout));
    // The rotation is recorded once, here.
    android.view.WindowManager windowManager = (android.view.WindowManager)getSystemService("window");
    Display display = windowManager.getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();
    // -1 colours the controls from the toolbar theme until onToolbarSwatchReady supplies a text
    // colour.
    applyToolbarColors(-1);
  }

  /**
   * Creates the two dialogs of this screen: 2 shows track info from trackInfoView, and 3 is the
   * indeterminate progress shown while info loads. Other ids go to super.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      default:
        dialog = super.onCreateDialog(id);
        break;
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field, so onPrepareDialog and onSaveInstanceState can
        // reach its text and scroll views.
        trackInfoView = inflater.inflate(com.mivorio.dev130378.app287246.R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.setTitle(com.mivorio.dev130378.app287246.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
          public final void onClick(android.content.DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
          public final void onCancel(android.content.DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getString(com.mivorio.dev130378.app287246.R.string.getting_track_info));
        dlg.setIndeterminate(true);
        // Cancelling the progress dialog cancels the loader and removes dialog 3, so the next
        // showDialog(3) creates it anew. With no loader running, the dialog is only dismissed.
        dlg.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
          public final void onCancel(android.content.DialogInterface dialog) {
            if (currentLoader != null) {
              currentLoader.cancel(true);
              currentLoader = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = dlg;
        break;
    }
    return dialog;
  }

  /**
   * Builds the menu: share is pinned to the toolbar or removed. The refresh item is kept only when
   * needRefreshAction is set, and then any progress pending from startProgressWhenReady starts
   * now.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = true;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev130378.app287246.R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(com.mivorio.dev130378.app287246.R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.mivorio.dev130378.app287246.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.mivorio.dev130378.app287246.R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(com.mivorio.dev130378.app287246.R.id.refresh);
      if (startProgressWhenReady) showRefreshItem();
    } else {
      refreshMenuItem = null;
      menu.removeItem(com.mivorio.dev130378.app287246.R.id.refresh);
    }
    // The extra arguments pass the inflater and a false flag to the MivorioActivity overload.
    result = super.onCreateOptionsMenu(inflater, menu, false);
    return result;
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, findViewById(com.mivorio.dev130378.app287246.R.id.contentAdLayout));
  }

  /**
   * Cancels any info task before teardown and drops the item and service references.
   */
  protected void onDestroy() {
    if (currentLoader != null) {
      currentLoader.cancel(true);
      currentLoader = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * A false result passes the item to super.onOptionsItemSelected, and a true answer from there is
   * returned. The shuffle items set false, so super also sees them.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    int menuId = item.getItemId();
    switch (menuId) {
      default:
        result = false;
        break;
      // This entry shows the no_current_track toast without checking for a track.
      case com.mivorio.dev130378.app287246.R.id.goto_current_track:
        Toast.makeText(this, com.mivorio.dev130378.app287246.R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case com.mivorio.dev130378.app287246.R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      case com.mivorio.dev130378.app287246.R.id.share:
        String shareText = "";
        AudioItem track;
        // Share text prefers the service's now-playing text, skipped when it equals the no_track
        // string, followed by the current item's web URI. Without a current service track, the
        // text is built from the playlist's current item. Empty text falls back to the app label.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(com.mivorio.dev130378.app287246.R.string.no_track))) {
            shareText = getString(com.mivorio.dev130378.app287246.R.string.listening_to, new Object[] {nowPlayingText});
          }
          track = audioService.getCurrentItem();
          if (track != null && track.hasWebUri()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + track.uri;
          }
        } else {
          track = null;
          if (playlist != null) {
            int trackIndex = playlist.getCurrentIndex();
            if (trackIndex != -1) {
              track = playlist.getCurrentItem();
              shareText = buildNowPlayingText(track);
            }
          }
        }
        if (shareText.length() == 0) shareText = getString(com.mivorio.dev130378.app287246.R.string.listening_to, new Object[] {
          AppLabels.getLabel(this, appLabelId)
        });
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(shareIntent);
        result = true;
        break;
      case com.mivorio.dev130378.app287246.R.id.refresh:
        // The list position is saved before the expansion replaces the playlist, so refreshAdapter
        // can scroll back to it.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case com.mivorio.dev130378.app287246.R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
        result = false;
        break;
      case com.mivorio.dev130378.app287246.R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
        result = false;
        break;
      case com.mivorio.dev130378.app287246.R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case com.mivorio.dev130378.app287246.R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case com.mivorio.dev130378.app287246.R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        } else {
          result = false;
        }
        break;
    }
    if (!result) {
      boolean handled = super.onOptionsItemSelected(item);
      if (handled) return true;
    }
    return result;
  }

  /**
   * Saving here keeps the list position and player state for the next refreshAdapter.
   */
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    resumedFromConfigChange = false;
  }

  /**
   * Refills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section below (artist, album, year, stream detail, description) is a heading, a
      // divider and a text. All three show together when the text is non-empty and are gone
      // otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.title_text);
        if (textView != null) {
          String titleText = trackInfoTitle;
          // An empty title shows the track_has_no_title string.
          if (titleText != null && titleText.length() > 0) {
            textView.setText(titleText);
          } else {
            titleText = getString(com.mivorio.dev130378.app287246.R.string.track_has_no_title);
            textView.setText(titleText);
          }
        }
        View artistHeading = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.album_heading);
        View albumLine = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.album_line);
        TextView albumText = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.year_heading);
        View yearLine = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.year_line);
        TextView yearText = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the description's height is
            // known.
            final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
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
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Chooses the fetch by item kind: live streams use MetadataTask on the URI, asset tracks use
      // AssetTrackInfoTask on an opened file descriptor, and other tracks use RemoteInfoTask on
      // the URI.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream whose URI equals lastBadUrl is not queried; dialog 2 opens with just its
          // title and description.
          if (isNewUrl(item.uri)) {
            pendingItem = item;
            MetadataTask.LoadListener tracker = new Radio39880TrackLoadListener(this, item);
            MetadataTask task = new MetadataTask(tracker);
            currentLoader = task;
            String[] params = new String[1];
            params[0] = item.uri;
            task.execute(params);
          } else {
            showTrackInfo(item, StreamStatus.empty());
          }
        } else {
          pendingItem = item;
          TrackInfoCallback tracker = new Radio39880TrackInfoCallback(this, item);
          if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(tracker);
            currentLoader = task;
            try {
              String relativePath = item.uri;
              // Asset paths are relative to the playlist folder, or to this screen's default
              // folder when there is no playlist. For example, folder F and URI song.mp3 open
              // F/song.mp3. An empty folder leaves the URI unchanged.
              String folder = (playlist != null) ? playlist.folder : "Radio39880/radio_playlist_287246_130378_39880";
              if (folder != null && !"".equals(folder)) {
                relativePath = folder + "/" + relativePath;
              }
              AssetFileDescriptor afd = getAssets().openFd(relativePath);
              AssetFileDescriptor[] params = new AssetFileDescriptor[1];
              params[0] = afd;
              task.execute(params);
            } catch (IOException ioe) {
              ioe.printStackTrace();
              currentLoader = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  public final void run() {
                    Toast.makeText(Radio39880.this, com.mivorio.dev130378.app287246.R.string.error_could_not_load_track_info, Toast.LENGTH_LONG).show();
                    removeDialog(3);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(tracker);
            currentLoader = task;
            String[] params = new String[1];
            params[0] = item.uri;
            task.execute(params);
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 come from applySoundTypeWithPermission.
   * Pending values are cleared on any answer.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

      case 1:
        // An empty grantResults, which an interrupted request produces, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, returning to the screen reads the manager's saved status. EXPANDED
   * expands again, SAVED reloads a copy up to a day old, and other statuses do nothing.
   */
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio39880_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks a configuration-change teardown; the flag is reset in onPause.
   */
  public Object onRetainCustomNonConfigurationInstance() {
    resumedFromConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * pendingItem is saved only while a fetch runs. The scroll offset is read from the live view
   * only while dialog 2 shows; otherwise onCreate falls back to 0.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(LAST_BAD7HTML, lastBadUrl);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(com.mivorio.dev130378.app287246.R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Binds AudioService with a START intent unless it is bound or already binding. It registers the
   * three local receivers once each, then refreshes the controls from whatever service reference
   * is held.
   */
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!audioBound && !audioStartRequested) {
      audioStartRequested = true;
      Intent intent = new Intent("com.mivorio.dev130378.app287246.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // A null receiver field means the receiver is not registered. onStop nulls each field after
    // unregistering, so a restart registers again.
    if (audioServiceReceiver == null) {
      IntentFilter stateFilter = new IntentFilter("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED");
      stateFilter.addAction("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateFilter.addAction("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED");
      stateFilter.addAction("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED");
      stateFilter.addAction("com.mivorio.dev130378.app287246.broadcast.ERROR");
      stateFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_LOADED");
      receiverFilter.addAction("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      receiverFilter.addAction("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_SAVED");
      receiverFilter.addAction("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      receiverFilter.addAction("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.ERROR");
      receiverFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache task, unbinds, unregisters the receivers, and drops cached views
   * so they are looked up afresh.
   */
  protected void onStop() {
    super.onStop();
    if (playlistExpandable &&
        !Radio39880_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // audioStartRequested counts as bound here, so a binding that is still pending is also
    // released.
    if (audioBound || audioStartRequested) {
      unbindService(audioServiceConnection);
      audioBound = false;
      audioStartRequested = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitle = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * A color of -1 leaves the controls' background unchanged. textColor goes to applyToolbarColors,
   * where -1 means the theme's colour.
   */
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout musicControls = findViewById(com.mivorio.dev130378.app287246.R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  protected void onUserLeaveHint() {
  }

  protected void setContentView() {
    setContentView(com.mivorio.dev130378.app287246.R.layout.audio_main);
  }

  // Hands the loaded playlist to the service, keeping its current track and player state.
  private static void bindPlaylistToService(Radio39880 activity) {
    Playlist myPlaylist = activity.playlist;
    if (activity.audioService != null && myPlaylist != null) {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // Equivalent playlists skip the index repair. A playlist that is not the same returns
        // before the service is touched.
        if (!servicePlaylist.isEquivalent(activity.playlist)) {
          if (!servicePlaylist.isSamePlaylist(myPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if its item is the one the service is playing.
          // Otherwise the playing item is found by identity, then by URI. For example, if index 2
          // points elsewhere while the playing track sits at 4 in the activity's playlist, the
          // result is 4.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
            AudioItem track = activity.audioService.getCurrentItem();
            if (track != null) {
              index = myPlaylist.indexOf(track);
              if (index == -1) index = myPlaylist.indexOfUri(track.uri);
            } else {
              index = -1;
            }
          }
          // An index of -1, or one out of range, leaves the current index unchanged.
          if (myPlaylist.isValidIndex(index)) myPlaylist.setCurrentIndex(index);
        }
        // The playback state is copied even when the playlists are equivalent.
        myPlaylist.state = activity.audioService.getPlaybackState();
      }
      activity.audioService.setPlaylist(myPlaylist);
      activity.audioService.playerType = 3;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Turns AudioService broadcasts into UI changes, ignoring each one unless the service plays this
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 0);
        // valueOf throws for a null or unknown state string.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          // Preparing shows the new title and the pause button, stops the blink and resets the
          // position to 0:00.
          case Preparing:
            if (audioService != null) setTitleText(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            if (progressTimer != null && timeCurrent != null) {
              progressTimer.stop();
              timeCurrent.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;

          // Stopped resets the position and buttons and clears the title, unless the title shows
          // no_track.
          case Stopped:
            if (seekBar == null) seekBar =
                     findViewById(com.mivorio.dev130378.app287246.R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (progressTimer != null && timeCurrent != null) {
              progressTimer.stop();
              timeCurrent.setVisibility(View.VISIBLE);
            }
            if (statusText != null &&
                !statusText.equals(getString(com.mivorio.dev130378.app287246.R.string.no_track))) {
              setTitleText("");
            }
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (progressTimer != null && timeCurrent != null) {
              progressTimer.stop();
              timeCurrent.setVisibility(View.VISIBLE);
            }
            break;

          // Paused only swaps the buttons and starts the blink; the time stays at its last value.
          case Paused:
            updatePlayPauseButtons(false);
            if (progressTimer != null) progressTimer.start();
            break;

          default:
            break;
        }
        // Every state change redraws the list, so the rows reflect the new state.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(com.mivorio.dev130378.app287246.R.string.no_track);
        } else if (audioService != null &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null &&
              !statusText.equals(getString(com.mivorio.dev130378.app287246.R.string.no_track)))
            nowPlayingText = "";
        }
        setTitleText(nowPlayingText);
      } else if ("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev130378.app287246.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE");
        if (error != null) setTitleText(error);
      }
    }
  }

  /**
   * Receives playlist manager results. Loaded and expanded playlists replace the activity's own, a
   * failed load starts an expansion, and expansion errors hide progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Taken before the playlist is replaced, as isSamePlaylist compares with the old one.
        boolean audioMatches = audioService != null &&
                               (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
        // Every delivered playlist gets repeat reset to OFF and its play mode from preferences.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayMode playMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio39880_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = playMode;
          // The new playlist is reconciled with the service before the list is shown, and the
          // loaded copy is then saved back.
          bindPlaylistToService(Radio39880.this);
          refreshAdapter();
          savePlaylist();
          // The service gets the new object only when it had no playlist or its old one matched.
          if (audioMatches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // If the service is already paused on this playlist, the elapsed-time blink starts.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (progressTimer != null) progressTimer.start();
          }
        }
      } else if ("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved copy exists, so the playlist is rebuilt from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded case but without saving, since the expand request already set
        // SAVE_AFTER_EXPANDING.
        boolean audioMatches = audioService != null &&
                               (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayMode playMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio39880_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = playMode;
          bindPlaylistToService(Radio39880.this);
          refreshAdapter();
          if (audioMatches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshItem();
      } else if ("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status name outside PlaylistStatus. Of the statuses, only
          // ERROR_EXPANDING changes the UI.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Brings cache entries in line with the files on disk and the player's state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground reads the activity's playlist and
     * services from the worker thread.
     */
    Radio39880 activity;

    /**
     * Returns Boolean true when any cache entry changed. Without a playlist or cache service it
     * returns false at once. Both loops check the cancel flag before each item.
     */
    protected final Object doInBackground(final Object params[]) {
      String url;
      boolean changed;
      if (activity.playlist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }
        changed = false;
        return Boolean.valueOf(changed);
      }
      // With caching disabled, every file counts as absent, so each downloaded entry loses its
      // mark.
      boolean cacheEnabled = CachePrefs.isCacheEnabled();
      boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();
      changed = false;
      if (activity.audioService != null) {
        boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int count = activity.playlist.size();
        int i = 0;
        while (i < count && !isCancelled()) {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            url = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);
            // An entry marked downloaded loses the mark if its file is gone. An entry in
            // DOWNLOADED state without the mark gains it if the file exists, and drops to NONE if
            // not.
            if (activity.audioCacheService.isTracked(url)) {
              boolean exists;
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              if (cacheItem.downloaded) {
                if (cacheEnabled && activity.audioCacheService != null) {
                  String relativePath = cacheItem.fileName;
                  if (relativePath != null && relativePath.length() > 0) {
                    String fullPath = activity.audioCacheService.getFilePath(relativePath);
                    File f = new File(fullPath);
                    exists = f.exists();
                  } else {
                    exists = false;
                  }
                } else {
                  exists = false;
                }
                if (!exists) {
                  activity.audioCacheService.markDownloaded(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled && activity.audioCacheService != null) {
                  String relativePath = cacheItem.fileName;
                  if (relativePath != null && relativePath.length() > 0) {
                    String fullPath = activity.audioCacheService.getFilePath(relativePath);
                    File f = new File(fullPath);
                    exists = f.exists();
                  } else {
                    exists = false;
                  }
                } else {
                  exists = false;
                }
                if (exists) {
                  activity.audioCacheService.markDownloaded(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // With auto-download on, queued items that are downloadable and not live streams are
              // started. PLAYING or STREAMING entries that are not the service's current item
              // become STOPPED.
              if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (
                          !inPlaylist || !isCurrentItem)) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item's entry mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED while paused. A stopped service leaves the entry alone.
            if (inPlaylist && isCurrentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                else activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
          i++;
        }
      } else {
        int count = activity.playlist.size();
        int i = 0;
        while (i < count && !isCancelled()) {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            url = item.uri;
            if (activity.audioCacheService.isTracked(url)) {
              boolean exists;
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              if (cacheItem.downloaded) {
                if (cacheEnabled && activity.audioCacheService != null) {
                  String relativePath = cacheItem.fileName;
                  if (relativePath != null && relativePath.length() > 0) {
                    String fullPath = activity.audioCacheService.getFilePath(relativePath);
                    File f = new File(fullPath);
                    exists = f.exists();
                  } else {
                    exists = false;
                  }
                } else {
                  exists = false;
                }
                if (!exists) {
                  activity.audioCacheService.markDownloaded(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled && activity.audioCacheService != null) {
                  String relativePath = cacheItem.fileName;
                  if (relativePath != null && relativePath.length() > 0) {
                    String fullPath = activity.audioCacheService.getFilePath(relativePath);
                    File f = new File(fullPath);
                    exists = f.exists();
                  } else {
                    exists = false;
                  }
                } else {
                  exists = false;
                }
                if (exists) {
                  activity.audioCacheService.markDownloaded(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
          i++;
        }
      }
      return Boolean.valueOf(changed);
    }

    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread and redraws the list only when the task was not cancelled and
     * something changed.
     */
    protected final void onPostExecute(final Object result) {
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed.booleanValue() &&
          activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
}

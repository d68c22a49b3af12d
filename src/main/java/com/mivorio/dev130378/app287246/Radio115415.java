/*
 * Drives a playlist screen that lists tracks in a RecyclerView and controls playback through a
 * bound AudioService, sending it play, pause, stop, previous and next requests as service intents.
 * The playlist is built straight from string-array resources, or, when it is expandable, comes
 * from Radio115415_PlaylistManager. That manager is asked by service intents to load, expand or
 * save the playlist and answers with local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver copies playback state, position and now-playing text into the control bar,
 * but only while the service holds a playlist that isSamePlaylist reports as this one.
 * Context-menu actions can set a track as ringtone, notification or alarm sound after
 * write-settings and storage permission steps, share it as text, work on cached downloads, or
 * fetch track info shown through managed dialogs 3 (progress) and 2 (details). The service binding
 * and the three receivers are set up in onStart and released in onStop.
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
 * The activity is itself the click listener for the control buttons and both PlaylistAdapter
 * callbacks, which is why refreshPlaylistAdapter passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Radio115415
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
   /**
    * Static, so one helper instance is shared by every instance of this activity; in this class it
    * is used by isParentReachable.
    */
   private static MivorioActivity.ActivityHelper sActivityHelper = new MivorioActivity.ActivityHelper();
   /**
    * Background cache reconciliation task; onStop cancels it with interruption and clears the
    * field so a sync does not keep running after the activity stops.
    */
   private CacheSyncTask cacheSyncTask;
   // track info
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track-info dialog's scroll view. It is captured in
    * onSaveInstanceState, restored in onCreate, applied in onPrepareDialog after layout, and reset
    * to 0 whenever new track info is shown.
    */
   int trackInfoScrollY;
   /**
    * Texts shown in the track-info dialog. They are filled by applyTrackInfo or by the file
    * track-info callback and kept in the saved-instance Bundle so the dialog can be refilled after
    * recreation; an empty or null value hides that section of the dialog.
    */
   String trackInfoTitle,
          trackInfoAlbum,
          trackInfoArtist,
          trackInfoYear,
          trackInfoShoutcast,
          trackInfoDescription;
   /**
    * Item whose info is being fetched while the progress dialog is up. It is saved as
    * "GettingTrackInfo", and when onCreate finds it restored it treats the screen as showing track
    * info, which forces a fresh playlist load.
    */
   AudioItem pendingTrackItem;
   /**
    * The running track-info task. It is cancelled when the progress dialog is cancelled or the
    * activity is destroyed, and cleared whenever a result, an error or a cancel arrives.
    */
   TrackInfoTask pendingTask;
   /**
    * URI whose last metadata lookup failed, so isNewUrl can skip the network for it. It is
    * volatile because the MetadataTask error callback writes it while isNewUrl reads it, and it is
    * saved under "LastBad7Html".
    */
   volatile String lastBadUrl;
   /**
    * True when Playlist.isExpandable reports that the resource playlist needs expanding; it
    * decides whether onCreate loads from the manager, whether onStop saves, and whether onRestart
    * reloads or re-expands.
    */
   private boolean playlistExpandable;
   /**
    * When set and no explicit autoPlayTrack is waiting, onServiceConnected or
    * refreshPlaylistAdapter plays track 0 once both the service and the playlist exist; each of
    * them clears the flag afterwards.
    */
   private boolean autoPlayPending;
   private boolean pausedByRetain;
   private static boolean tracingEnabled = true;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action whose action view is expanded as a progress indicator; it is null before the
    * menu is built and when the refresh item has been removed from the menu.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that refresh progress was requested before the options menu existed, so
    * onCreateOptionsMenu can expand the item once it is found; it survives recreation through the
    * saved Bundle.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh item in the options menu; it is true for expandable playlists and is saved
    * and restored with the instance state.
    */
   private boolean needRefreshAction;
   /**
    * Label id handed to AppLabels.getLabel to build the fallback share text when no track text is
    * available.
    */
   int appLabelId = 0xFFFFFFFF;
   /**
    * True while the track-info details dialog is meant to be visible; its OK button and cancel
    * clear it, and onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   /**
    * Request code of the sound the user asked for (1 ringtone, 2 notification, 3 alarm), carried
    * across the write-settings screen and the runtime permission request; -1 means nothing is
    * pending.
    */
   private int pendingRequestCode = -1;
   /**
    * Track index that goes with pendingRequestCode, consumed by setRingtoneFromTrack after
    * permission is granted; -1 means nothing is pending.
    */
   private int pendingTrackIndex = -1;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheApi cacheSource;
   private AudioCacheService audioCacheService;
   /**
    * Overwritten from PodcastPreferences each time onStart runs, so the initial STREAM value
    * applies only before the first start.
    */
   private PlayerType streamMode = PlayerType.STREAM;
   private SeekBar seekBar;
   private TextView currentTimeView, trackTitleView;
   private ImageButton playButton, pauseButton, stopButton;
   /**
    * One Toast is created lazily and reused by showToast, so each new message updates that same
    * toast instead of creating another.
    */
   private Toast toast = null;
   /**
    * Default control colours, used until applyToolbarTheme derives them from the toolbar theme or
    * from the swatch colour passed in.
    */
   private int playColor = 0xDFFFFFFF;
   private int tintColor = 0xDFFFFFFF;
   /**
    * bindRequested is set as soon as bindService is called, before the connection callback
    * arrives; onStop unbinds when either it or audioServiceBound is set, so a bind that is still
    * pending is released too. cacheBound tracks cacheServiceConnection.
    */
   private boolean audioServiceBound = false, cacheBound,
                   bindRequested = false;
   /**
    * Gate the context-menu entries and their handlers; with these initial values
    * onTrackContextMenu adds the Share entry but not the ringtone, notification or alarm entries.
    */
   private boolean ringtoneAllowed = false,
                   notificationAllowed = false,
                   alarmAllowed = false,
                   shareAllowed = true;
   /**
    * When false, onCreateOptionsMenu removes the toolbar Share action instead of pinning it.
    */
   private boolean shareMenuEnabled = true;
   /**
    * Visibility phase toggled by progressTicker; each tick shows the time view when the flag is
    * true, hides it otherwise, and flips the flag.
    */
   private boolean timeBlinkState = false;

   /**
    * Created with the no-argument constructor while the activity is constructed, so it posts to
    * the main looper; task callbacks use it to move dialog and toast work onto the UI thread.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Last text passed to setTrackTitle. It is saved and restored so the control bar title survives
    * recreation, and it is compared with the no_track string when playback stops.
    */
   private String statusText;
   /**
    * Display rotation recorded in onCreate, or -1 when no default display is returned.
    */
   private int lastRotation = -1;
   private int toolbarColor;
   /**
    * In-process broadcast manager used to register and unregister all three receivers.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is consumed
    * once, either in onServiceConnected or in refreshPlaylistAdapter, and then reset to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Binds the activity to AudioService; on connect it reconciles the two playlists and runs any
    * pending auto-play, and on disconnect only the bound flag is cleared.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder iBinder)
      {
         // The binder exposes the service through a reference whose get() result is null-checked
         // below before any use.
         audioService = ((AudioService)((ServiceBinder)iBinder).serviceReference.get());
         audioServiceBound = true;
         // Runs first so the title, time and play/pause buttons match the service state before the
         // playlist is reconciled.
         updatePlaybackStatus();
         // A paused service on this playlist makes the elapsed time blink, the same as a Paused
         // state broadcast would.
         if (audioService != null && isPlayingThisPlaylist() &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if (progressTicker != null)
            {
               progressTicker.start();
            }
         }
         // Reconciliation needs both a local playlist and a live service; without a local playlist
         // (for example while the manager is still loading) nothing is handed over here and
         // PlaylistManagerReceiver does it later.
         if (playlist != null && audioService != null)
         {
            Playlist sp = audioService.getPlaylist();
            // A non-empty service playlist that is a different playlist is left untouched, so
            // another screen's playback keeps running; only a missing or empty service playlist is
            // replaced with ours.
            if (sp != null && sp.size() != 0)
            {
               // if existing playlist is the same as new one, let's use
               // existing playlist
               if (playlist.isSamePlaylist(sp))
               {
                  // Adopting the service's own instance means the list and the service then share
                  // one Playlist object, so an index change made by either side is seen by both.
                  playlist = sp;
                  // playerType is set to 3 here and at every other point where this class hands a
                  // playlist to the service.
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                  if (pa != null)
                  {
                     pa.setPlaylist(sp);
                  }
               }
            }
            else
            {
               // The service has no playlist or an empty one, so this activity's playlist is
               // installed without starting playback.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            // Auto-play that was waiting for the connection fires here. For example, an intent
            // extra AutoPlayTrack of 2 plays index 2 and then resets autoPlayTrack to -1, so it
            // cannot fire again from refreshPlaylistAdapter.
            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else
            {
               // With no explicit track, a pending auto-play starts from the first track and is
               // then cleared.
               if (autoPlayPending)
               {
                  playTrackAt(0);
                  autoPlayPending = false;
               }
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its last value until onDestroy nulls it.
         audioServiceBound = false;
      }
   };

   /**
    * Connection to the cache service; once connected, the service is told which cache file is
    * current and the activity's own cache file is merged into it.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
         cacheBound = true;
         // The current file is set before the merge, so the merge has a target file when it runs.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeCache("Radio115415_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
         cacheBound = false;
         cacheSource = null;
      }
   };

   /**
    * Blinks the elapsed time while paused: each run flips timeBlinkState and sets visibility from
    * it. It is started on Paused and stopped on Playing, Preparing and Stopped, where the view is
    * also forced back to visible.
    */
   private BlinkTimer progressTicker = new BlinkTimer(
      new Runnable()
      {
         @Override
         public final void run()
         {
            if (currentTimeView != null)
            {
               currentTimeView.setVisibility((timeBlinkState) ? TextView.VISIBLE : TextView.INVISIBLE);
               timeBlinkState = !timeBlinkState;
            }
         }
      });
   /**
    * Polls the service position once a second: it shows the position, then reposts itself only
    * while the service reports playing, so polling ends on its own after a pause or stop.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public final void run()
      {
         // The field is read once into a local, so a later change to audioService cannot swap
         // services in the middle of a tick.
         AudioService as = audioService;
         if (as != null)
         {
            int pos;
            // seekBar stays null until a Stopped broadcast looks it up, so most ticks take the
            // branch below that updates only the time text.
            if (seekBar != null)
            {
               pos = as.getCurrentPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  // A -1 position still goes to the seek bar; ProgressBar clamps it to its
                  // minimum, and the text shows 0:00.
                  seekBar.setProgress(pos);
                  setCurrentTimeText("0:00");
               }
               // Rescheduling is what keeps the loop alive; once isPlaying is false no further
               // tick is queued until updatePlaybackStatus posts one again.
               if (as.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else
            {
               pos = as.getCurrentPosition();
               if (pos != -1)
               {
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  setCurrentTimeText("0:00");
               }
               if (as.isPlaying())
               {
                  currentTimeView.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * Reports whether this app may change system settings, which setting a ringtone, notification
    * or alarm sound requires.
    */
   private boolean canWriteSettings()
   {
      // From API 23 the grant is checked at runtime with Settings.System.canWrite; earlier
      // releases report true because there is no such runtime check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return(Settings.System.canWrite(this));
      }
      else
      {
         return true;
      }
   }

   /**
    * Decides whether the device can use a ringtone at all; the ringtone context entry and
    * setRingtoneFromTrack both depend on it.
    */
   private boolean hasTelephony()
   {
      TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
      // answer returns false.
      return(mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
    * yet, it only records the request, and onCreateOptionsMenu calls this again once the item
    * exists, which clears the flag.
    */
   private void updateRefreshMenuItem()
   {
      boolean showProgress = false;

      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
      }
      else
      {
         showProgress = true;
      }
      startProgressWhenReady = showProgress;
   }

   /**
    * Collapses the refresh action view and drops any request to show progress later; it is called
    * when expansion finishes or fails, and in onStop.
    */
   private void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Copies the service's state into the control bar, but only while the service is on this
    * playlist, so another screen's playback never shows here.
    */
   private void updatePlaybackStatus()
   {
      if (audioService != null && isPlayingThisPlaylist())
      {
         if (audioService.hasCurrentTrack())
         {
            // The title is fetched from the service only when the view reference is null, which
            // happens before the first lookup and after playTrackAt or onStop reset it;
            // setTrackTitle then caches the view again.
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getCurrentPosition();
            if (pos != -1)
            {
               setCurrentTimeText(TimeFormatter.format(pos));
            }
            else
            {
               setCurrentTimeText("0:00");
            }
            // Starts the one-second position loop; progressRunnable keeps rescheduling itself only
            // while playback continues.
            if (audioService.isPlaying() && currentTimeView != null)
            {
               currentTimeView.postDelayed(progressRunnable, 1000);
            }
         }
         else
         {
            setCurrentTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Sets up the controls and list, restores the saved dialog and menu state, then gets the
    * playlist either directly from resources or from the playlist manager, unless the manager is
    * already busy loading or expanding.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must be obtained before onStart registers the receivers through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio115415_activity_title);
      // set up audio controls
      ViewStub stub = findViewById(R.id.music_controls);
      // With no stub (for example if the layout lacks it) the control bar is simply not inflated,
      // and the null checks below then skip the buttons.
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID the inflated root keeps the id from its own layout instead of taking one
         // from the stub.
         stub.setInflatedId(View.NO_ID);
         View audio = stub.inflate();
         if (audio == null)
         {
            stub.setVisibility(View.GONE);
         }
      }
      // Each button is looked up only if it is not cached yet and is wired only if found, because
      // the inflated controls may not contain all three.
      if (playButton == null)
      {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null)
      {
         stopButton = findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      // The recycler is required: it is dereferenced without a null check here and in several
      // handlers later.
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // appLabelId starts as 0xFFFFFFFF, which is -1 as an int, so this branch runs on every
      // creation and replaces that default with AppLabels' value.
      if (appLabelId == -1)
      {
         appLabelId = AppLabels.getLabelId(this);
      }
      // Becomes true when the previous instance was showing or fetching track info, which later
      // forces maxAge to 0 for an expandable playlist.
      boolean savedShowingTrackInfo = false;
      if (savedInstanceState != null)
      {
         // Every key read here is written in onSaveInstanceState; the names on both sides must
         // match or the value silently falls back to its default.
         savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = savedShowingTrackInfo;
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         // but retain the fact that we were getting track info
         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // An item saved in the middle of a fetch counts as showing track info for the maxAge
         // decision below.
         if (pendingTrackItem != null)
         {
            savedShowingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Puts the restored title back into the control bar and into statusText.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // load playlist
      Intent intent = getIntent();
      if (intent != null)
      {
         // Any requested auto-play index is kept until both the playlist and the service exist.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      // If the manager is already loading or expanding, no new request is sent; its completion
      // broadcast will deliver the playlist.
      if (!Radio115415_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Expandable resource playlists go through the manager's load, which falls back to
         // expansion when the saved file cannot be used.
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio115415_track_types, R.array.Radio115415_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // An expandable playlist is reloaded from the saved file if that file is younger than
            // maxAge. A maxAge of 0 always forces a fresh load.
            long maxAge = DateUtils.DAY_IN_MILLIS;
            // maxAge 0 is chosen when track info was being shown or fetched, so the load does not
            // reuse the saved file.
            if (showingTrackInfo || savedShowingTrackInfo)
            {
               maxAge = 0;
            }
            loadPlaylist(maxAge);
         }
         else
         {
            // A playlist that needs no expansion is built synchronously from the four resource
            // arrays and shown at once, with no manager involved.
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
            // The same asset folder is used by expandPlaylist and as the fallback folder for asset
            // track-info lookups.
            pe.folder = "Radio115415/radio_playlist_287246_130378_115415";
            Playlist.PlaylistExpander loaded = pe.fromResources(this,
               R.array.Radio115415_track_files,
               R.array.Radio115415_track_titles,
               R.array.Radio115415_track_descriptions,
               R.array.Radio115415_track_types);
            // Repeat mode always starts OFF, while the play mode comes from getPlaylistMode, which
            // prefers the saved shuffle choice.
            loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
            loaded.playMode = getPlaylistMode();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            // The playlist id is the class name, the same id expandPlaylist uses, so playlists
            // built either way carry one id.
            loaded.id = getClass().getName();
            playlist = loaded.build();
            refreshPlaylistAdapter();
         }
      }
      else
      {
         // While the manager is busy, a fresh start still needs the expandable and refresh flags;
         // after recreation they were already restored from the Bundle.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio115415_track_types, R.array.Radio115415_track_files);
            needRefreshAction = playlistExpandable;
         }
         // A manager that is expanding gets the refresh progress shown now, or as soon as the menu
         // exists.
         if (Radio115415_PlaylistManager.isExpanding(this))
         {
            updateRefreshMenuItem();
         }
      }
      // Makes the hardware volume keys control the music stream on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

      // getDefaultDisplay may return null, in which case lastRotation stays -1.
      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display dp = wm.getDefaultDisplay();
      if (dp != null)
      {
         lastRotation = dp.getRotation();
      }

      // -1 asks applyToolbarTheme to derive the control colours from the theme rather than from a
      // swatch.
      applyToolbarTheme(-1);
   }

   /**
    * Colours the play, pause and stop icons and the title and time text. A colour of -1 means
    * derive it from the toolbar theme's swatch; if that theme attribute resolves to 0, playColor
    * keeps its previous value.
    */
   private void applyToolbarTheme(int toolbarTextColor)
   {
      // Called with -1 from onCreate, and with the swatch text colour from onToolbarSwatchReady.
      if (toolbarTextColor == -1)
      {
         int toolbarTheme = ThemeUtils.getThemeResId(this,
            R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, toolbarTheme));
            playColor = toolbarTextColor;
         }
      }
      else
      {
         playColor = toolbarTextColor;
      }
      // tintColor starts as playColor and is replaced by the swatch accent colour only when a
      // toolbar theme is found.
      tintColor = playColor;
      int toolbarTheme = ThemeUtils.getThemeResId(this,
         R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         tintColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, toolbarTheme), playColor);
      }

      // Icons are tinted with SRC_IN, so the drawable's shape is kept and its colour becomes
      // playColor.
      ImageView button = findViewById(R.id.play);
      if (button != null)
      {
         button.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
      }
      button = findViewById(R.id.pause);
      if (button != null)
      {
         button.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tn = findViewById(R.id.track_title);
      if (tn != null)
      {
         tn.setTextColor(playColor);
      }
      TextView tpn = findViewById(R.id.time_current);
      if (tpn != null)
      {
         tpn.setTextColor(playColor);
      }

      button = findViewById(R.id.stop);
      if (button != null)
      {
         button.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
   }

   /**
    * Shows the pause button and hides play only when the service is playing this playlist;
    * otherwise play is shown, including while another playlist is playing.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // The isPlaying argument alone is not enough, because the service may be playing a different
      // playlist.
      boolean playing = isPlaying && isPlayingThisPlaylist();

      if (playButton == null)
      {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (playing)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (playing)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Records the title in statusText even when no title view exists yet, so the text is still
    * saved with the instance state.
    */
   private void setTrackTitle(String newTitle)
   {
      statusText = newTitle;
      if (trackTitleView == null)
      {
         trackTitleView = findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(newTitle);
      }
   }

   /**
    * Looks up and caches the time view lazily; if the layout has none, the text is dropped.
    */
   private void setCurrentTimeText(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   /**
    * Null or empty messages are ignored; otherwise the one cached Toast is reused so a new message
    * replaces the one on screen.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Handles the control-bar buttons and the shuffle and repeat indicators. Play, pause and stop
    * send intents to the service and need a connected service; previous and next fall back to
    * moving the local index when the service is on another playlist.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         switch (v.getId())
         {
            // Play installs this playlist in the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            case R.id.play:
               if (audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  intent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX",
                     (playlist != null) ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
                  startService(intent);
                  buildRadioEventName();
                  getActivityTitleForAnalytics();
               }
               break;
            // Pause and stop carry no playlist, so they act on whatever the service is currently
            // playing.
            case R.id.pause:
               if (audioService != null)
               {
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            case R.id.stop:
               if (audioService != null)
               {
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            // When the service is on this playlist it moves the track itself; otherwise only the
            // local current index steps back and the list redraws, and nothing starts playing.
            case R.id.prev:
               if (isPlayingThisPlaylist())
               {
                  Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter sa = recyclerView.getAdapter();
                  if (sa != null)
                  {
                     sa.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.next:
               // Mirrors previous: the service advances when it owns this playlist; otherwise the
               // local index moves with MANUAL advance mode and the list redraws.
               if (isPlayingThisPlaylist())
               {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceMode.MANUAL);
                  RecyclerView.Adapter sa = recyclerView.getAdapter();
                  if (sa != null)
                  {
                     sa.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.indicator_shuffle:
               {
                  // The toggle reads getPlaylistMode, which prefers the saved preference:
                  // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                  if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL)
                  {
                     setShuffleMode(Playlist.PlayMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                  }
                  else
                  {
                     setShuffleMode(Playlist.PlayMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                  }
               }
               break;
            case R.id.indicator_repeat:
               {
                  // Each tap moves on from the current mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                  Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                  // With no playlist the mode counts as OFF, so a tap still moves to ONE_TRACK,
                  // which is stored in preferences and sent to the service.
                  switch (mode)
                  {
                     case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                           getString(R.string.repeating_current_song));
                        break;
                     case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                           getString(R.string.repeating_all_songs));
                        break;
                     case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                           getString(R.string.repeat_is_off));
                        break;
                     default:
                        break;
                  }
               }
               break;
         }
      }
   }

   /**
    * Rows report their position; a negative index is ignored, and anything else plays that track.
    */
   @Override
   public final void onTrackClick(int index)
   {
      if (index < 0)
      {
         return;
      }
      playTrackAt(index);
      buildRadioEventName();
      getActivityTitleForAnalytics();
   }

   private static String buildRadioEventName()
   {
      // Lower-casing "Radio" gives "radio", so the result is "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Makes index current, then, if the adapter has an item there and the service is known,
    * installs the playlist in the service and sends a play intent for that index. It binds with
    * the same intent when not yet bound.
    */
   private void playTrackAt(int index)
   {
      if (playlist != null)
      {
         // The local index moves even when the lookup below fails or the service is missing, so
         // the list can show the selection without playback.
         playlist.setCurrentIndex(index);
      }
      // The item comes from the adapter, so an index outside what the adapter holds yields no item
      // and nothing is played.
      PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem ai = (pa != null) ? pa.getItem(index) : null;
      if (ai != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the cached view makes the next updatePlaybackStatus fetch the new now-playing
         // text from the service.
         trackTitleView = null;
         // If the service was not bound yet, the play intent doubles as the bind intent; otherwise
         // the controls refresh at once.
         if (!audioServiceBound)
         {
            bindRequested = true;
            bindService(intent,
               audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackStatus();
         }
      }
   }

   /**
    * True only when the service exists, a local playlist exists, and the service's playlist is the
    * same playlist as the local one.
    */
   private boolean isPlayingThisPlaylist()
   {
      return(audioService != null && playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * Group ids for context-menu items; onContextItemSelected dispatches on the group id, while
    * each item's own id carries the track index.
    */
   private static final int GROUP_RINGTONE = 1,
                            GROUP_NOTIFICATION = 2,
                            GROUP_ALARM = 3,
                            GROUP_SHARE = 4,
                            GROUP_TRACK_INFO = 6;

   /**
    * Builds the long-press menu for one row. Every item gets the track index as its item id, and
    * nothing is added for an index the playlist rejects.
    */
   @Override
   public final void onTrackContextMenu(ContextMenu menu, int index)
   {
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem ai = playlist.getItem(index);
         if (ai != null)
         {
            menu.setHeaderTitle(ai.title);
            // Track info is offered only when the item exists; a missing item still gets a generic
            // header and the other permitted entries.
            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs telephony, since setRingtoneFromTrack refuses a ringtone
         // on a device without it.
         if (ringtoneAllowed && hasTelephony())
         {
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed)
         {
            menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed)
         {
            menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed)
         {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Takes the toolbar swatch colours: a primary colour other than -1 becomes the control-bar
    * background, and the text colour goes to applyToolbarTheme, where -1 again means derive from
    * the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int textColor)
   {
      // -1 here means no primary colour was found, so the current background is left as it is.
      if (primaryColor != -1)
      {
         // set music controls background
         toolbarColor = primaryColor;
         LinearLayout ll = findViewById(R.id.music_controls);
         if (ll != null)
         {
            ll.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarTheme(textColor);
   }

   /**
    * Each menu item carries its track index as the item id (see onTrackContextMenu). An id of -1 is
    * passed to the superclass untouched.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // The item id is the track index set in onTrackContextMenu.
      final int index = menuItem.getItemId();

      // Only group ids are switched on below, each acting on the track index taken from the item
      // id.
      if (index != -1)
      {
         Intent intent = null;
         switch (menuItem.getGroupId())
         {
            // Track info only stores the item and shows progress dialog 3; the fetch itself starts
            // in onPrepareDialog for that dialog.
            case GROUP_TRACK_INFO:
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null)
                  {
                     boolean isLiveStream = item.type.isLiveStream();

                     pendingTrackItem = item;
                     showDialog(3);
                  }
               }
               break;
            // Ringtone, notification and alarm follow the same path with request codes 1, 2 and 3:
            // if settings can be written, continue to the storage-permission step; otherwise ask
            // for write-settings access first. Both paths report the item as handled.
            case GROUP_RINGTONE:
               if (ringtoneAllowed)
               {
                  if (canWriteSettings())
                  {
                     requestRingtonePermissionOrSet(1, index);
                     return(true);
                  }
                  else
                  {
                     // The chosen code and index are remembered, so onActivityResult can resume
                     // this request after the system settings screen closes.
                     requestWriteSettingsPermission(1, index);
                     return(true);
                  }
               }
               break;
            case GROUP_NOTIFICATION:
               if (notificationAllowed)
               {
                  if (canWriteSettings())
                  {
                     requestRingtonePermissionOrSet(2, index);
                     return(true);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, index);
                     return(true);
                  }
               }
               break;
            case GROUP_ALARM:
               if (alarmAllowed)
               {
                  if (canWriteSettings())
                  {
                     requestRingtonePermissionOrSet(3, index);
                     return(true);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, index);
                     return(true);
                  }
               }
               break;
            // Shares the selected track as plain text; the text comes from buildNowPlayingText,
            // with the app label as a fallback, and nothing is sent when there is no playlist or
            // item.
            case GROUP_SHARE:
               if (shareAllowed)
               {
                  if (playlist != null)
                  {
                     AudioItem ai = playlist.getItem(index);
                     if (ai != null)
                     {
                        String nowPlayingText = buildNowPlayingText(ai);

                        if (nowPlayingText.length() == 0)
                        {
                           nowPlayingText = getString(R.string.listening_to,
                                 AppLabels.getLabel(this, appLabelId));
                        }

                        // ACTION_SEND with text/plain lets the user pick any app that accepts
                        // shared text.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                  if (intent != null)
                  {
                     startActivity(intent);
                     return(true);
                  }
               }
               break;
            case 11:
               // download the track and play it when done
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                  {
                     // A fresh request code from IdGenerator keeps this PendingIntent separate
                     // from others that target the same service.
                     int id = IdGenerator.next();
                     Playlist p = playlist;
                     String title = item.title;
                     // The intent that AudioService receives when the download completes: it
                     // carries the track index, player type 3, the playlist id, the manager's
                     // action prefix and, when present, the title.
                     Intent playIntent = new Intent("com.mivorio.dev130378.app287246.audio.action.PLAY",
                        null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", index);
                     playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
                     if (p != null)
                     {
                        playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_ID", p.id);
                     }
                     playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio115415_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty())
                     {
                        playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TITLE", title);
                     }
                     // A load intent for the saved playlist file is wrapped as its own
                     // PendingIntent with another fresh request code, so the service can ask the
                     // manager to reload the playlist if needed.
                     Intent loadIntent = Radio115415_PlaylistManager.createLoadIntent(this,
                        "Radio115415_playlist.json");
                     playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     PendingIntent piDownloadAndPlay = PendingIntent.getService(this, id, playIntent, 0);
                     if (piDownloadAndPlay != null)
                     {
                        // A known cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the play PendingIntent starts the cache service.
                        if (audioCacheService != null)
                        {
                           audioCacheService.startDownload(item.uri, false, true, piDownloadAndPlay);
                        }
                        else
                        {
                           intent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", item.uri);
                           intent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", true);
                           intent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT",
                              piDownloadAndPlay);
                           startService(intent);
                        }
                        buildRadioEventName();
                        getActivityTitleForAnalytics();
                        return true;
                     }
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
               break;
            case 12:
               // download the track without playing it
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                  {
                     String uri = item.uri;
                     // A download-only request goes straight to a known cache service, or else
                     // starts the cache service with AUTOPLAY false.
                     if (audioCacheService != null)
                     {
                        audioCacheService.downloadFile(uri);
                        return true;
                     }
                     Intent i = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     i.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", uri);
                     i.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", false);
                     startService(i);
                     return true;
                  }
               }
               break;
            // Cancel works only when the cache service is already known; there is no intent
            // fallback, so otherwise it drops through to the common return.
            case 13:
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null)
                  {
                     String uri = item.uri;
                     audioCacheService.cancelDownload(uri);
                     return true;
                  }
               }
               break;
            // Both groups simply play the selected track.
            case 14:
            case 15:
               playTrackAt(index);
               buildRadioEventName();
               getActivityTitleForAnalytics();
               return true;
            // Pause is sent only when the selected row is the current track of the service's
            // playlist and that playlist is this one; group 17 does the same with stop.
            case 16:
               if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  return true;
               }
               break;
            case 17:
               if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  return true;
               }
               break;
            // Resets the track's saved progress to 0. If it is the service's current track,
            // playback is reset as well; otherwise only the cache record changes, and only when
            // the cache service is known.
            case 18:
               if (audioService != null && playlist != null)
               {
                  boolean changed = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.resetPlayback();
                     if (audioCacheService != null)
                     {
                        audioCacheService.setProgress(playlist.getEntry(index), 0);
                     }
                     changed = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.setProgress(playlist.getEntry(index), 0);
                     changed = true;
                  }
                  // The list redraws only after something changed; without an adapter the case
                  // drops through to the common return.
                  if (changed)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;
            // Deletes the cached file through a known cache service, or else by starting the cache
            // service with a DELETE intent.
            case 19:
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (audioCacheService != null)
                     {
                        audioCacheService.deleteCachedFile(uri);
                        return true;
                     }
                     Intent i = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     i.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", uri);
                     startService(i);
                     return true;
                  }
               }
               break;
            // Groups not handled here, including ids this class never adds, go to the superclass.
            default:
               return super.onContextItemSelected(menuItem);
         }
         // Every case except default either returns earlier or ends here, so a recognised group is
         // reported as handled even when nothing was done.
         return(true);
      }
      else
      {
         return super.onContextItemSelected(menuItem);
      }
   }

   /**
    * Asks the user to allow writing system settings. OK opens the system write-settings screen for
    * this package with request code 50, whose result returns to onActivityResult; Cancel, back or
    * any other button clears the pending request.
    */
   private void requestWriteSettingsPermission(final int requestCode,
      final int index)
   {
      // Stored before the dialog so the request can resume after the settings screen returns.
      pendingRequestCode = requestCode;
      pendingTrackIndex = index;

      DialogInterface.OnClickListener listener =
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     {
                        Intent intent = new Intent(
                           Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Targets this package's entry so the settings screen opens directly on
                        // this app's switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app287246"));
                        startActivityForResult(intent, 50);
                     }
                     break;
                  // BUTTON_NEGATIVE and every other button value fall through to the same
                  // clearing.
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         };

      // Dismissing the dialog without a button press clears the pending request too.
      DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface d)
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };

      showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cl);
   }

   /**
    * One listener serves both buttons and tells them apart by the which argument; the cancel
    * listener covers back and outside taps.
    */
   private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).
         setMessage(message).
         setPositiveButton(android.R.string.ok, listener).
         setNegativeButton(android.R.string.cancel, listener).
         setOnCancelListener(cancelListener).
         create().
         show();
   }

   /**
    * Continues a sound request once settings can be written: it needs WRITE_EXTERNAL_STORAGE,
    * explains first when the system says a rationale should be shown, and otherwise asks directly.
    * If permission is already granted, the sound is set at once and the pending request cleared.
    */
   private void requestRingtonePermissionOrSet(final int requestCode,
      final int index)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = index;

      // The request code sent to the permission request is the sound code, which
      // onRequestPermissionsResult maps back to the ringtone type.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // A rationale dialog is shown only when the system asks for one; OK then requests the
         // permission, and any other outcome clears the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener listener =
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Uses the stored pendingRequestCode, which holds the same value as
                           // requestCode because it was stored when this method started.
                           ActivityCompat.requestPermissions(Radio115415.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               };

            DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface d)
               {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };

            showConfirmDialog(getString(R.string.file_save_permission_request), listener, cl);
         }
         else
         {
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      }
      else
      {
         // Already granted: codes 1, 2 and 3 select ringtone, notification and alarm; any other
         // code does nothing.
         switch (requestCode)
         {
            case 1:
               setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
               break;
         }
         // The request is finished, so the pending values go back to -1.
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Handles the storage-permission answer for codes 1 to 3, setting the matching sound for the
    * remembered track when it is granted. Other codes go to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Cleared after every answer, granted or not, and also for codes passed to the superclass.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Validates the request and then hands the actual work to SetRingtoneService with the item, the
    * playlist folder and the ringtone type; success or failure comes back as broadcasts to
    * SetRingtoneReceiver.
    */
   private void setRingtoneFromTrack(int index, int type)
   {
      String externalStorageState = Environment.getExternalStorageState();
      // Storage must be mounted, because SetRingtoneService receives the playlist folder along
      // with the item.
      if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
      {
         if (playlist != null)
         {
            AudioItem item = (playlist.isValidIndex(index)) ?
               playlist.getItem(index) : null;

            if (item != null)
            {
               // Live streams are refused, with a message naming the requested sound type.
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else
               {
                  // A ringtone on a device without telephony is refused, while notification and
                  // alarm sounds are still allowed.
                  if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
               }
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
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                  getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps a RingtoneManager type to its display name for messages; any other value throws
    * IllegalArgumentException, and the callers here pass only the three supported types.
    */
   private String getRingtoneTypeName(int type)
   {
      int sid;
      switch (type)
      {
         case RingtoneManager.TYPE_ALARM:
            sid = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            sid = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            sid = R.string.ringtone;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return(getString(sid));
   }

   /**
    * Request code 50 returns from the write-settings screen. The grant is checked again with
    * canWriteSettings instead of relying on the result code, and a pending request then continues
    * to the storage-permission step; without the grant the request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // Both halves must be set; an index of -1 means the user already cancelled.
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
               requestRingtonePermissionOrSet(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      // Every result, including code 50, is also passed to the superclass.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * True only when the cache service is known, the name is non-empty and the file exists at the
    * path the service maps it to.
    */
   private boolean isCachedFileAvailable(String fileName)
   {
      return(audioCacheService != null && fileName != null && fileName.length() > 0 &&
         new File(audioCacheService.getFilePath(fileName)).exists());
   }

   /**
    * Reconciles cache records for every playlist item with the files on disk and, when the service
    * is known, with live playback state. It reports through a Boolean whether any record changed,
    * and onPostExecute then redraws the list on the main thread.
    */
   final class CacheSyncTask
   extends AsyncTask
   {
      /**
       * Must be set before execute, because doInBackground reads the playlist and services through
       * it.
       */
      Radio115415 activity;

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Runs on a worker thread and reads the activity's fields from there; it does nothing unless
       * both a playlist and the cache service exist.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null)
         {
            // With caching disabled, every record marked downloaded is reset, because the check
            // below requires both downloadEnabled and a file that exists.
            boolean downloadEnabled = CachePrefs.isCacheEnabled();
            boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
               // Playback state can only be applied to this playlist's items when the service is
               // on the same playlist; otherwise AudioItem.empty() stands in for the current item.
               boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() :
                  AudioItem.empty();
               int count = activity.playlist.size();
               // The loop also stops early once the task is cancelled, for example by onStop.
               for (int i = 0; i < count && !this.isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     // Marks the row the service is on, for the playback-state update after the
                     // cache checks.
                     boolean sameItem = item.isSameAs(currentItem);
                     // Items without a cache record are skipped for the download checks but can
                     // still receive a playback state below.
                     if (activity.audioCacheService.isTracked(uri))
                     {
                        CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                        // Downloaded flag set: the flag is kept only while caching is enabled and
                        // the file exists; otherwise it is cleared. For example, a deleted file
                        // with caching on gives markDownloaded(uri, false).
                        if (ci.downloaded)
                        {
                           if (!(downloadEnabled && activity.isCachedFileAvailable(ci.fileName)))
                           {
                              // set state back to nothing
                              activity.audioCacheService.markDownloaded(uri, false);
                              changed = true;
                           }
                        }
                        else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // Flag not set but state DOWNLOADED: the flag is set when the file
                           // exists and caching is on; otherwise the state drops to NONE. Either
                           // way the record changed.
                           if (downloadEnabled && activity.isCachedFileAvailable(ci.fileName))
                           {
                              // download exists, set to downloaded
                              activity.audioCacheService.markDownloaded(uri, true);
                           }
                           else
                           {
                              // download doesn't exist, go back to nothing
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        // The state is taken from the record fetched above.
                        CacheItem.CacheState state = ci.state;
                        // With auto-download on, queued downloadable non-live items are started
                        // now; PLAYING or STREAMING records for anything other than the service's
                        // current item on this playlist become STOPPED.
                        if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              activity.audioCacheService.downloadFile(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                           (!samePlaylist || !sameItem))
                        {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item's record follows the service: playing and streaming gives
                     // STREAMING, playing gives PLAYING, paused gives PAUSED, and any other state
                     // leaves the record as it is.
                     if (samePlaylist && sameItem)
                     {
                        CacheItem.CacheState state;
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              state = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              state = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           state = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                           // Neither playing nor paused, so this record is left alone and changed
                           // is not set for it.
                           continue;
                        }
                        activity.audioCacheService.setStatus(uri, state);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without a connected service only the downloaded flags are reconciled; playback
               // states are left alone.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !this.isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (activity.audioCacheService.isTracked(uri))
                     {
                        CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                        if (ci.downloaded)
                        {
                           // A record whose file is present and caching enabled needs nothing, so
                           // it skips the changed flag.
                           if (downloadEnabled && activity.isCachedFileAvailable(ci.fileName))
                           {
                              continue;
                           }
                           // set state back to nothing
                           activity.audioCacheService.markDownloaded(uri, false);
                        }
                        else
                        {
                           // Records that are neither flagged nor in DOWNLOADED state need no
                           // repair.
                           if (ci.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (downloadEnabled && activity.isCachedFileAvailable(ci.fileName))
                           {
                              // download exists, set to downloaded
                              activity.audioCacheService.markDownloaded(uri, true);
                           }
                           else
                           {
                              // download doesn't exist, go back to nothing
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         // The result travels as an Object because the task uses raw AsyncTask types.
         return new Boolean(changed);
      }

      /**
       * Runs on the main thread. A cancelled task or a run with no changes leaves the list as it
       * is; otherwise the adapter redraws every row.
       */
      @Override
      protected final void onPostExecute(Object objChanged)
      {
         Boolean changed = (Boolean)objChanged;
         if (!this.isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Called by the base class to install this screen's layout.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio115415_activity_title);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Parent activity class names come from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Delegates to the shared static helper with the "material" key.
    */
   @Override
   protected boolean isParentReachable()
   {
      return sActivityHelper.isParentReachable(this, "material");
   }

   /**
    * Inflates the options menu, keeps Share only when enabled, and keeps Refresh only for
    * expandable playlists, storing it so progress can be shown on it.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // Share is pinned to the action bar with its icon, not left in the overflow menu.
      if (shareMenuEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      // A refresh request made before the menu existed is applied now that the item can be found.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            updateRefreshMenuItem();
         }
      }
      else
      {
         // Without a refresh action the field is nulled, so later progress requests are only
         // recorded.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Handles the menu actions. result false means the item is also offered to the superclass, and
    * the method returns true if either side handled it.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = true;
      switch (item.getItemId())
      {
         // The shuffle items leave result false after acting, so the superclass also sees them.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
            result = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
            result = false;
            break;
         // Repeat items act only when there is a playlist; without one the item goes to the
         // superclass instead.
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
               result = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
               result = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
               result = false;
            }
            break;
         // This item always shows no_current_track and reports it as handled.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         // The visible list position and playback state are saved before the playlist is rebuilt
         // by expansion.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            buildRadioEventName();
            getActivityTitleForAnalytics();
            break;
         // Builds the share text from the service's now-playing text when the service has a
         // current track; otherwise from the playlist's current item; and if still empty, from the
         // app label.
         case R.id.share:
            {
               String nowPlayingText = "";
               if (audioService != null && audioService.hasCurrentTrack())
               {
                  String trackName = audioService.getNowPlayingText();
                  if (trackName != null && trackName.length() > 0)
                  {
                     // A placeholder no_track title is not shared as a song name.
                     if (!trackName.equals(getString(R.string.no_track)))
                     {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                     }
                  }
                  AudioItem ai = audioService.getCurrentItem();
                  if (ai != null)
                  {
                     // A web URI is appended after the text, separated by a space when text
                     // exists. For example, name "Song" with a web URI gives the listening_to text
                     // for "Song", a space, then the URI.
                     if (ai.hasWebUri())
                     {
                        if (nowPlayingText.length() > 0)
                        {
                           nowPlayingText += " ";
                        }
                        nowPlayingText += ai.uri;
                     }
                  }
               }
               else
               {
                  // With no service track, the local current item is used if the playlist has one.
                  if (playlist != null && playlist.getCurrentIndex() != -1)
                  {
                     nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                  }
               }

               if (nowPlayingText.length() == 0)
               {
                  nowPlayingText = getString(R.string.listening_to,
                        AppLabels.getLabel(this, appLabelId));
               }

               Intent intent = new Intent(Intent.ACTION_SEND);
               intent.setType("text/plain");
               intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
               startActivity(intent);
            }
            break;
         // Stop acts on whatever the service is playing.
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         default:
            result = false;
            break;
      }
      if (!result)
      {
         if (!super.onOptionsItemSelected(item))
         {
            return(false);
         }
      }
      return(true);
   }

   /**
    * Formats "title (artist, year, album)", leaving out empty parts and the parentheses
    * when all three are empty, and appends the URI for named items. An untitled item uses its URI
    * instead. The result is always wrapped in listening_to. For example, title "A", album "B"
    * gives "A (B)".
    */
   private String buildNowPlayingText(AudioItem ai)
   {
      // A null item still produces the listening_to text wrapped around an empty string.
      String npt = "";
      if (ai != null)
      {
         npt = ai.title;
         if (npt != null && npt.length() > 0)
         {
            String artist = ai.artist;
            String year = ai.year;
            String album = ai.album;

            boolean artists = (artist != null && artist.length() > 0);
            boolean years = (year != null && year.length() > 0);
            boolean albums = (album != null && album.length() > 0);

            // Example: title "A", artist "C", year "Y" and no album gives "A (C, Y)".
            if (artists || years || albums)
            {
               npt += " (";
               if (artists)
               {
                  npt += artist;
                  if (years)
                  {
                     npt += ", " + year;
                  }
                  if (albums)
                  {
                     npt += ", " + album;
                  }
               }
               else if (years)
               {
                  npt += year;
                  if (albums)
                  {
                     npt += ", " + album;
                  }
               }
               else if (albums)
               {
                  npt += album;
               }
               npt += ")";
            }
            if (ai.hasWebUri())
            {
               if (npt.length() > 0)
               {
                  npt += " ";
               }
               npt += ai.uri;
            }
         }
         else
         {
            // An untitled item falls back to its URI, or to an empty string when the URI is
            // missing.
            npt = ai.uri;
            if (npt == null || npt.length() <= 0)
            {
               npt = "";
            }
         }
      }
      npt = getString(R.string.listening_to, npt);
      return(npt);
   }

   /**
    * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list position and
    * player state go to the activity's own preferences instead.
    */
   private SharedPreferences getAudioPreferences()
   {
      return getSharedPreferences("com.mivorio.dev130378.app287246.AudioActivity", MODE_PRIVATE);
   }

   private Playlist.PlayMode getPlaylistMode()
   {
      // The saved choice wins; only when none is saved does the playlist, then the service, then
      // SEQUENTIAL decide.
      String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
      // valueOf throws IllegalArgumentException for a stored name that matches no PlayMode;
      // setShuffleMode stores mode.name(), which always matches.
      Playlist.PlayMode playMode = (savedMode != null) ? Playlist.PlayMode.valueOf(savedMode) : null;
      if (playMode == null)
      {
         if (this.playlist != null)
         {
            return this.playlist.playMode;
         }
         if (this.audioService != null)
         {
            return audioService.getPlayMode();
         }
         playMode = Playlist.PlayMode.SEQUENTIAL;
      }
      return playMode;
   }

   /**
    * Sets the play mode on the local playlist and on the service's playlist, which may be the same
    * object, then stores it so getPlaylistMode prefers it from now on. A toast is shown only for a
    * non-empty message.
    */
   private void setShuffleMode(Playlist.PlayMode mode, String toastMessage)
   {
      if (this.playlist != null)
      {
         this.playlist.playMode = mode;
      }
      Playlist sp = (this.audioService != null) ? this.audioService.getPlaylist() : null;
      if (sp != null)
      {
         sp.playMode = mode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so the new mode is on disk before a later
            // getPlaylistMode reads it.
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Sets the repeat mode on the service and the local playlist and stores it under REPEAT_MODE,
    * with the same optional toast as setShuffleMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
   {
      if (this.audioService != null)
      {
         this.audioService.setRepeatMode(mode);
      }
      if (this.playlist != null)
      {
         this.playlist.repeatMode = mode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Saves the first fully visible row, used by refreshPlaylistAdapter to restore scrolling,
    * together with the playlist's playback state name and current index.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         // NO_POSITION, for example with an empty list, is stored as 0.
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION)
         {
            position = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", position);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.state.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Asks the playlist manager to expand the resource playlist and save it afterwards; the result
    * arrives as PLAYLIST_EXPANDED or ERROR, and refresh progress is shown meanwhile.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Radio115415_PlaylistManager.class);
      // The base playlist carries the same folder, modes and id as the one onCreate builds
      // directly.
      Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
      pe.folder = "Radio115415/radio_playlist_287246_130378_115415";
      pe.loadMode = Playlist.LoadMode.AUTOMATIC;
      pe.playMode = getPlaylistMode();
      pe.repeatMode = Playlist.RepeatMode.OFF;
      pe.id = getClass().getName();
      // The base playlist is handed over through the manager's static setter rather than the
      // intent, so it must be set before startService.
      Radio115415_PlaylistManager.setCurrentPlaylist(pe.build());
      // The four resource array ids and the playlist file name let the manager build and save the
      // entries itself.
      intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115415_track_files);
      intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115415_track_titles);
      intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115415_track_descriptions);
      intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115415_track_types);
      intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio115415_playlist.json");
      // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
      // call savePlaylist.
      intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      updateRefreshMenuItem();
   }

   /**
    * Asks the manager to write the current playlist to the playlist file; as with expansion, the
    * playlist goes through the static setter before the service starts.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.action.SAVE", null,
         this, Radio115415_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio115415_playlist.json");
      Radio115415_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Asks the manager to read the saved playlist file if it is younger than maxAgeMilliseconds;
    * the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
    */
   private void loadPlaylist(long maxAgeMilliseconds)
   {
      Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.action.LOAD", null,
         this, Radio115415_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio115415_playlist.json");
      intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * Installs newPlaylist in the service while carrying over the service's current position and
    * playback state. When the service's playlist is neither equivalent to the activity's playlist
    * nor the same playlist as newPlaylist, the service is left untouched.
    */
   private void applyPlaylistToService(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist sp = audioService.getPlaylist();
         // A service without a playlist simply receives the new one with no position carried over.
         if (sp != null)
         {
            Playlist.checkConsistency();
            if (!sp.isEquivalent(playlist))
            {
               if (!sp.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               // Starts from the service's index, but re-finds the playing item when that index is
               // -1 or points at a different item. For example, index -1 while the playing item
               // sits at 7 in the new list gives 7 through indexOf, or through indexOfUri when the
               // item does not match.
               int index = sp.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     index = newPlaylist.indexOf(item);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index that could not be found, or that is out of range, leaves the new
               // playlist's current index unchanged.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The service's playback state is copied into the new playlist before the swap.
            newPlaylist.state = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Creates the adapter on first use and later only swaps its playlist. It then restores the
    * saved scroll row and runs any pending auto-play once the service is present.
    */
   private void refreshPlaylistAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this,
            this, playlist, R.layout.audio_list_row_radio115415));
      }
      else
      {
         PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
         if (pa != null)
         {
            pa.setPlaylist(playlist);
         }
      }

      // The row saved by savePlaybackState is scrolled to, or 0 when none was saved.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int position = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(position);
         }
      }

      // Auto-play needs both the playlist and the service; otherwise it stays pending for
      // onServiceConnected.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean serviceIsPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // The requested track plays only when the service is stopped, or paused on another
            // playlist, so playback already running or paused on this playlist is not restarted.
            // For example, a service paused on this playlist with autoPlayTrack 3 leaves playback
            // alone and still clears the request.
            if (audioService.isStopped() ||
               (audioService.isPaused() && !serviceIsPlayingThisPlaylist))
            {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            // Without a pending auto-play there is nothing to do, and autoPlayPending is already
            // false.
            if (!autoPlayPending)
            {
               return;
            }
            boolean serviceIsPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
               (audioService.isPaused() && !serviceIsPlayingThisPlaylist))
            {
               playTrackAt(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Binds to AudioService and registers the playback, ringtone and playlist-manager receivers,
    * then refreshes the controls; onStop undoes each of these steps.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      streamMode = PodcastPreferences.getPlayerType(this);
      // The two flags make sure only one bind is outstanding, even when playTrackAt already
      // started one.
      if (!audioServiceBound && !bindRequested)
      {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev130378.app287246.audio.action.START", null,
            this, AudioService.class);
         intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
         // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
         // arrives later, so audioService may still be null when updatePlaybackStatus runs below.
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is registered only if not already registered; onStop unregisters it and sets
      // it back to null.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev130378.app287246.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
      // Refreshes the controls from the service when it is still known from an earlier binding;
      // otherwise the connection callback does it.
      updatePlaybackStatus();
   }

   /**
    * Creates the managed dialogs: 2 shows track details in an inflated view, and 3 is an
    * indeterminate progress dialog shown while info is fetched.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case 2:
         {
            // The details view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its fields.
            trackInfoView = LayoutInflater.from(this).inflate(
               R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).
               setTitle(R.string.track_info_dialog_title).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     // Closing the details dialog by OK or cancel clears showingTrackInfo, so it
                     // is not shown again after recreation.
                     showingTrackInfo = false;
                  }
               }).
               setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               }).
               create();
         }
         break;
         case 3:
         {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task and discards the pending
            // item.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if (pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingTrackItem = null;
                     // removeDialog destroys the cached progress dialog, so the next request
                     // creates a fresh one.
                     removeDialog(3);
                  }
               }
            });

            dialog = pd;
         }
         break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * True for a non-null URL that differs from the last failed lookup; null always gives false.
    */
   private boolean isNewUrl(String url)
   {
      return(url != null && !url.equals(lastBadUrl));
   }

   /**
    * Stream metadata goes into the title and the shoutcast section. StreamStatus.empty() is treated
    * as "no metadata", leaving only the item's own title and description.
    */
   private void applyTrackInfo(AudioItem ai, StreamStatus ti)
   {
      // Example: item title "Station" with song title "Tune" gives "Station", two line separators,
      // then "Tune"; an empty song title leaves only the item title.
      if (ti != null && ti != StreamStatus.empty())
      {
         String lineSeparator = System.getProperty("line.separator");

         trackInfoTitle = (ti.getSongTitle().length() > 0) ? ai.title + lineSeparator + lineSeparator + ti.getSongTitle() : ai.title;
         // A non-zero status is shown as online; the listener counts and the bitrate follow, one
         // per line.
         String info = getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
         info += getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + lineSeparator;
         info += getString(R.string.metadata_peak_listeners, ti.peakListeners) + lineSeparator;
         info += getString(R.string.metadata_max_listeners, ti.maxListeners) + lineSeparator;
         info += getString(R.string.metadata_bitrate, ti.bitrate);
         trackInfoShoutcast = info;
      }
      else
      {
         trackInfoTitle = ai.title;
         trackInfoShoutcast = "";
      }
      // Artist, album and year are cleared so values from an earlier file track do not show for a
      // stream.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = ai.description;
   }

   /**
    * Ends a fetch: the pending state is cleared at once, then on the main thread the progress
    * dialog is removed and dialog 2 is filled and shown.
    */
   private void showTrackInfo(final AudioItem ai, final StreamStatus ti)
   {
      // Cleared before the post, so a cancel of the progress dialog arriving meanwhile finds no
      // task to cancel.
      pendingTask = null;
      pendingTrackItem = null;
      if (mainHandler != null)
      {
         mainHandler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // The progress dialog is removed before the details dialog opens, so the two are
               // never shown together.
               removeDialog(3);
               applyTrackInfo(ai, ti);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewUrl(ai.uri);
            }
         });
      }
   }

   /**
    * Fills dialog 2 from the track-info fields each time it is shown, and starts the fetch for
    * pendingTrackItem each time dialog 3 is shown.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 2:
            // The fields are applied only while showingTrackInfo is set and the details view has
            // been inflated.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView tn = trackInfoView.findViewById(R.id.title_text);
               if (tn != null)
               {
                  // A missing or empty title shows track_has_no_title.
                  tn.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               // Each section (artist, album, year, shoutcast, description) has a heading, a line
               // and a text; all three are shown when its value is non-empty and hidden with GONE
               // otherwise.
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView text = trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(trackInfoArtist);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               text = trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(trackInfoAlbum);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               text = trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(trackInfoYear);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               text = trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(trackInfoShoutcast);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               text = trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(trackInfoDescription);
                     text.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Scrolling is posted so it runs after the dialog has been laid out with
                        // the new text.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
            }
            break;
         // Starts fetching info for pendingTrackItem: stream metadata for live streams, embedded
         // tags for asset files, and a remote lookup for other files.
         case 3:
            {
               final AudioItem ai = pendingTrackItem;
               if (ai != null)
               {
                  boolean isLiveStream = ai.type.isLiveStream();
                  if (isLiveStream)
                  {
                     // A URL that failed last time skips the network and shows basic info straight
                     // away.
                     if (isNewUrl(ai.uri))
                     {
                        pendingTrackItem = ai;
                        MetadataTask.LoadListener callback = new MetadataTask.LoadListener()
                        {
                           @Override
                           public void onError(String url, int code)
                           {
                              // A lookup that found no status page records the URI, so the next
                              // request for it skips the network and shows basic info.
                              if (code == MetadataTask.ERROR_NOT_7HTML || code == MetadataTask.ERROR_HTTP)
                              {
                                 lastBadUrl = ai.uri;
                              }
                           }

                           @Override
                           public void onLoaded(StreamStatus trackInfo)
                           {
                              showTrackInfo(ai, (trackInfo != null) ? trackInfo : StreamStatus.empty());
                           }
                        };
                        // The task is kept in pendingTask so cancelling the dialog or destroying
                        // the activity can stop it.
                        MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{ai.uri});
                     }
                     else
                     {
                        // last lookup failed, so show the basic info only
                        showTrackInfo(ai, StreamStatus.empty());
                     }
                  }
                  else
                  {
                     // Non-live tracks read tag info; the callback below turns the result into
                     // dialog 2 on the main thread.
                     pendingTrackItem = ai;
                     TrackInfoCallback callback =
                        new TrackInfoCallback()
                     {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                           // A null result counts as failure: the progress dialog is removed, an
                           // error toast appears and the pending state is cleared.
                           if (info == null)
                           {
                              if (mainHandler != null)
                              {
                                 mainHandler.post(new Runnable()
                                 {
                                    @Override
                                    public void run()
                                    {
                                       removeDialog(3);
                                       Toast.makeText(Radio115415.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                       pendingTask = null;
                                       pendingTrackItem = null;
                                    }
                                 });
                              }
                              return;
                           }
                           if (mainHandler != null)
                           {
                              mainHandler.post(new Runnable()
                              {
                                 @Override
                                 public void run()
                                 {
                                    removeDialog(3);
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    trackInfoTitle = ai.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = ai.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                 }
                              });
                           }
                        }
                     };
                     // Asset tracks are opened from the APK; any other URI is read through
                     // RemoteInfoTask.
                     if (ai.isAsset())
                     {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        pendingTask = assetTask;
                        try
                        {
                           String url = ai.uri;
                           String f = (playlist != null) ? playlist.folder : "Radio115415/radio_playlist_287246_130378_115415";
                           // The asset path is folder + "/" + uri, or just the uri when the folder
                           // is empty. For example, folder "F" and uri "a.mp3" give "F/a.mp3".
                           String path = (f != null && !"".equals(f)) ? f + "/" + url : url;
                           assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex)
                        {
                           // A failed openFd ends the fetch the same way a null result does.
                           ex.printStackTrace();
                           pendingTask = null;
                           pendingTrackItem = null;
                           if (mainHandler != null)
                           {
                              mainHandler.post(new Runnable()
                              {
                                 @Override
                                 public void run()
                                 {
                                    removeDialog(3);
                                    Toast.makeText(Radio115415.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                 }
                              });
                           }
                        }
                     }
                     else
                     {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{ai.uri});
                     }
                  }
               }
               else
               {
                  // No pending item, for example when the dialog is rebuilt after the fetch ended,
                  // removes the progress dialog and shows an error.
                  if (mainHandler != null)
                  {
                     mainHandler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog(3);
                           Toast.makeText(Radio115415.this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                        }
                     });
                  }
               }
            }
            break;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Saves an expandable playlist, cancels the cache sync, releases the service binding and all
    * receivers, and drops cached views so they are looked up again on the next start.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Skipped while the manager is saving or expanding, because expansion already saves its
      // result.
      if (playlistExpandable && !Radio115415_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding runs when a bind was requested even if the connection never arrived, matching
      // the bindService call made earlier.
      if (audioServiceBound || bindRequested)
      {
         unbindService(audioServiceConnection);
         audioServiceBound = false;
         bindRequested = false;
      }
      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Cached views are dropped, so the title view and seek bar are looked up again on demand.
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
   }

   /**
    * Cancels any track-info task and clears the item and the service reference before the
    * superclass tears down.
    */
   @Override
   protected void onDestroy()
   {
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingTrackItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The list position and playback state are saved on each pause, so refreshPlaylistAdapter
      // can scroll back later.
      savePlaybackState();
      pausedByRetain = false;
   }

   /**
    * Flags that the activity is being retained across a configuration change; onPause clears the
    * flag again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      pausedByRetain = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Saves the dialog, track-info, title and menu state under the keys onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // Saved only during a fetch; onCreate uses its presence to force a fresh playlist load.
      if (pendingTrackItem != null)
      {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadUrl);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the details dialog is showing;
      // otherwise the last stored value is saved.
      if (showingTrackInfo && trackInfoView != null)
      {
         View v = trackInfoView.findViewById(R.id.scrollview);
         if (v != null)
         {
            trackInfoScrollY = v.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * For expandable playlists, refreshes the ad and restarts the manager step that matches its
    * last status: EXPANDED expands again, SAVED reloads the file if it is under a day old, and any
    * other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdHelper.refresh();
         PlaylistStatus status = Radio115415_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            // reload playlist
            long maxAge = DateUtils.DAY_IN_MILLIS;
            loadPlaylist(maxAge);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Applies playback broadcasts from AudioService to the controls and the list, but only while
    * the service is on this playlist.
    */
   public class AudioServiceReceiver
   extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist())
         {
            // This is not our playlist
            return;
         }

         if ("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.STATE");
            intent.getIntExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name, so the STATE extra must carry a
            // PlaybackState name.
            AudioService.PlaybackState state =
               AudioService.PlaybackState.valueOf(stateString);
            switch (state)
            {
               // Paused shows the play button and starts the time blinking.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (progressTicker != null)
                  {
                     progressTicker.start();
                  }
                  break;
               // Playing refreshes the status, which restarts the position loop, and stops any
               // blinking with the time left visible.
               case Playing:
                  updatePlaybackStatus();
                  updatePlayPauseButtons(true);
                  if (progressTicker != null && currentTimeView != null)
                  {
                     progressTicker.stop();
                     currentTimeView.setVisibility(TextView.VISIBLE);
                  }
                  break;
               // Preparing takes the title from the service, already shows the pause button, and
               // resets the time to 0:00.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (progressTicker != null && currentTimeView != null)
                  {
                     progressTicker.stop();
                     currentTimeView.setVisibility(TextView.VISIBLE);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               // The seek bar is looked up only here, so it stays null until the first Stopped
               // state.
               case Stopped:
                  if (seekBar == null)
                  {
                     seekBar = findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (progressTicker != null && currentTimeView != null)
                  {
                     progressTicker.stop();
                     currentTimeView.setVisibility(TextView.VISIBLE);
                  }
                  // A real track title is cleared on stop, while the no_track placeholder stays.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            // Rows redraw after every state change so each row reflects the new playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position comes from the broadcast extra, defaulting to 0 when it is absent.
            if (seekBar != null)
            {
               int pos = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            }
            else
            {
               int pos = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(pos));
            }
         }
         else if ("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String trackText = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.NOW_PLAYING_TEXT");
            // An empty text becomes no_track. A non-empty text received while stopped becomes
            // empty instead, unless the current title is the no_track placeholder.
            if (trackText == null || trackText.length() == 0)
            {
               trackText = getString(R.string.no_track);
            }
            else
            {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
               {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     trackText = "";
                  }
               }
            }
            setTrackTitle(trackText);
         }
         else if ("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev130378.app287246.broadcast.ERROR".equals(action))
         {
            // Service errors replace the title with their message; a missing message leaves the
            // title as it is.
            String message = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE");
            if (message != null)
            {
               setTrackTitle(message);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
   extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Takes playlists delivered by the manager and applies them to the list and the service; for a
    * failed load it falls back to expansion.
    */
   public class PlaylistManagerReceiver
   extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided before the playlist field is replaced: the service adopts the new list when
            // it has no playlist or holds the same playlist as the old one.
            boolean serviceIsPlayingThisPlaylist = false;
            if (audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               serviceIsPlayingThisPlaylist = true;
            }
            // Repeat mode is reset to OFF on every load, while the play mode keeps the saved
            // preference.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            Playlist.PlayMode playMode = getPlaylistMode();
            Playlist pl = Radio115415_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
               playlist = pl;
               playlist.repeatMode = mode;
               playlist.playMode = playMode;
               // Position and state carry over from the service first, then the list is rebuilt
               // around the new playlist.
               applyPlaylistToService(playlist);
               refreshPlaylistAdapter();
               // The loaded playlist is written back through the manager right after it is
               // applied.
               savePlaylist();
               // Installed again here even after applyPlaylistToService, because that method
               // returns early when the service's playlist is neither equivalent nor the same
               // playlist.
               if (serviceIsPlayingThisPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlaybackStatus();
               if (audioService != null && isPlayingThisPlaylist() &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  if (progressTicker != null)
                  {
                     progressTicker.start();
                  }
               }
            }
         }
         else if ("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved file, so the resource playlist is expanded instead.
            expandPlaylist();
         }
         else if ("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same flow as PLAYLIST_LOADED but without saving, since the manager saves after
            // expanding, and it ends by hiding the refresh progress.
            boolean serviceIsPlayingThisPlaylist = false;
            if (audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               serviceIsPlayingThisPlaylist = true;
            }
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            Playlist.PlayMode playMode = getPlaylistMode();
            Playlist pl = Radio115415_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
               playlist = pl;
               playlist.repeatMode = mode;
               playlist.playMode = playMode;
               applyPlaylistToService(playlist);
               refreshPlaylistAdapter();
               if (serviceIsPlayingThisPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshProgress();
         }
         else if ("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra(
               "com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS");
            // Only expansion errors change the UI, by hiding the refresh progress; load and save
            // errors are ignored, and a missing status does nothing.
            if (status != null)
            {
               PlaylistStatus playlistStatus =
                  PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver
   extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!"com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.mivorio.dev130378.app287246.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
}

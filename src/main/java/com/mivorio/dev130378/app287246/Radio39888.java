/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives a bound AudioService
 * through action intents, and redraws its own controls from the service's local broadcasts.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Radio39888_PlaylistManager to load it from a JSON file or expand it. The finished playlist is
 * handed over through the manager's static current-playlist slot and a broadcast that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the two must stay paired. Track
 * info uses two managed dialogs: a progress dialog starts a fetch task, and the task's result
 * fills fields that the info dialog displays. Setting a track as a ringtone, notification or alarm
 * sound first passes a write-settings check and then a storage-permission check before
 * SetRingtoneService is started.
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

public class Radio39888 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabledByDefault = true;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed; it is
     * saved across recreation, and onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * can be expanded from its resource arrays.
     */
    private boolean needRefresh;
    /**
     * Set by showTrackInfo and cleared by the info dialog's OK and cancel handlers; after
     * recreation it makes onCreate request the playlist with a maximum age of 0, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio39888_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A background of -1 means no swatch color, so the toolbar color and the controls background
     * keep their previous values; an icon color of -1 makes applyThemeColor derive a color from
     * the toolbar theme instead.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(iconColor);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private Playlist playlist;

    private int toolbarColor;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ActivityHelper parentHelper = new ActivityHelper();

    private AudioCacheApi serviceHolder;
    private boolean cacheBound;

    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set only by cacheConnection; whenever it is null, the download and delete context actions
     * start AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the description scroller, saved and restored so a recreated info dialog
     * reopens at the same place; showTrackInfo and prepareTrackInfoDialog reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, written to the saved state and read back
     * in onCreate, so dialog 2 can be redrawn after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched: set before showDialog(3), read by onPrepareDialog to
     * choose a task, and cleared when the task ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Volatile because fetch tasks may touch it off the main thread; isNewUrl compares a stream
     * URL against it to skip a metadata request.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist is built by expanding resource arrays through the manager rather than
     * directly; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are available;
     * refreshPlaylistView or the service connection, whichever runs with both present, consumes
     * and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * -1 means the label id has not been looked up yet; onCreate looks it up once, and the share
     * paths pass it to AppLabels.getLabel.
     */
    int appLabelId = -1;

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and the
     * saved state is read before the playlist decision, because the maximum age it sends depends
     * on whether track info was showing.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio39888_activity_title);
        // The controls placeholder is replaced by the radio controls layout. An inflated id of NO_ID
        // leaves the inflated view with the id from its own layout, so the buttons below are found
        // by their own ids.
        ViewStub controlsStub = this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when no reference is held yet, and each is wired only when
        // it is found, so a layout without one of them still works.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout set by setContentView must contain R.id.recycler, because the next line uses
        // the result without a null check.
        this.playlistView = this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabels.getLabelId(this);
        }

        // Becomes true when the saved state shows an open info dialog or a fetch in progress;
        // either case makes the load below ask for a maximum age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // Every key read here must match the key written in onSaveInstanceState.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown at once, so the controls keep their last title across
            // recreation before the service has even reconnected.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Saved spinner and menu flags are restored so the menu built after recreation matches
            // the one before it.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            // -1 means the launch asked for no track; any other index is played later by
            // refreshPlaylistView or the service connection, whichever runs with both the playlist
            // and the service present.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, the playlist is requested or built now; when it is already
        // loading or expanding, for example after a rotation, this instance waits for its
        // broadcast instead of starting a second request.
        if (!Radio39888_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio39888_track_types, R.array.Radio39888_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A saved playlist older than one day is treated as stale.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // With track info showing or being restored, 0 is sent as MAX_AGE_MILLISECS
                // instead of 86,400,000, one day in milliseconds.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built here on the main thread from the
                // four resource arrays and shown at once, with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio39888/radio_playlist_287246_130378_39888";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio39888_track_files, R.array.Radio39888_track_titles, R.array.Radio39888_track_descriptions, R.array.Radio39888_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.playMode = this.getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which the isSamePlaylist checks
                // elsewhere can compare against the service's playlist.
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still worked out so the
            // refresh item appears; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio39888_track_types, R.array.Radio39888_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // If an expansion is running, the spinner is requested; it stays pending until
            // onCreateOptionsMenu supplies the menu item.
            if (Radio39888_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor pick a color that contrasts with the toolbar theme
        // background.
        this.applyThemeColor(-1);
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The service is bound only when it is neither bound nor being bound, so repeated onStart
     * calls cannot stack bindings; serviceBinding is cleared again in onStop.
     */
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app287246.audio.action.START", null, this, AudioService.class);
            // The same player type value 3 is used everywhere this activity hands its playlist to
            // the service.
            startIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // Registers for state, now-playing text, position, track-change and error broadcasts;
            // AudioServiceReceiver handles all five.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app287246.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            // Each receiver is created and registered only once per start, and onStop unregisters
            // it and sets it back to null so the next onStart registers it again.
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Does nothing until the service is bound; when binding completes, audioConnection calls
        // it again.
        this.updatePlaybackUi();
    }

    /**
     * Runs the reverse of onStart: it saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache task, unbinds, and unregisters all three receivers.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio39888_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A completed or still pending bind is undone. Clearing serviceBinding here lets the next
        // onStart bind again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up afresh later; updatePlaybackUi
        // rewrites the title from the service only while titleView is null.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager service to read the playlist file; the result comes back as a
     * PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.action.LOAD", null, this, Radio39888_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39888_playlist.json");
        i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(i);
    }

    /**
     * Starts an expansion of the resource arrays in the manager service, telling it to save the
     * result to the same JSON file afterwards, and starts the spinner that the PLAYLIST_EXPANDED
     * or ERROR broadcast stops.
     */
    private void refreshPlaylist() {
        Intent i = new Intent("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio39888_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio39888/radio_playlist_287246_130378_39888";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The empty playlist, which holds only settings, goes into the manager's static slot
        // before the service starts; the EXPANDED handler later reads the expanded result back
        // from that same slot.
        Radio39888_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", R.array.Radio39888_track_files);
        i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio39888_track_titles);
        i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio39888_track_descriptions);
        i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio39888_track_types);
        i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39888_playlist.json");
        i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);
        this.startRefreshSpinner();
    }

    /**
     * The adapter is created once and afterwards only gets the new playlist; the list then scrolls
     * to the row saved by savePlaybackState before any pending autoplay is handled.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio39888);
                this.playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                Playlist servicePlaylist;
                boolean serviceHasPlaylist;
                // Because && binds tighter than ||, the track plays when the service is stopped,
                // or when it is paused on a different playlist. For example, a service paused on
                // this same playlist plays nothing, yet the request is still cleared.
                if (this.autoPlayTrack >= 0) {
                    servicePlaylist = this.audioService.getPlaylist();
                    serviceHasPlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !serviceHasPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    servicePlaylist = this.audioService.getPlaylist();
                    serviceHasPlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !serviceHasPlaylist) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }
        }

    }

    /**
     * A named preferences file, separate from the activity-private getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app287246.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Playlist.PlayMode.valueOf throws IllegalArgumentException if the saved string is not the
     * name of a constant; setShuffleMode only ever writes names.
     */
    private Playlist.PlayMode getPlaylistMode() {
        // The saved choice comes first; only when none is saved do the fallbacks below apply.
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode result = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.playMode;
            } else if (this.audioService != null) {
                result = this.audioService.getPlayMode();
            } else {
                result = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when none is fully visible, and also
     * saves the playlist's state name and current index when a playlist exists; commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }

        int currentTrack = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentTrack == -1) {
            currentTrack = 0;
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentTrack);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.state.name());
                    // currentTrack now takes the playlist's current index, which may differ from
                    // the scrolled position saved above.
                    currentTrack = this.playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }

                editor.commit();
            }
        }

    }

    protected void onUserLeaveHint() {
    }

    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * When the screen returns to the front, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and
     * any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus rs = Radio39888_PlaylistManager.readStatus(this);
            if (rs == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (rs == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here must be the same string read back in onCreate.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is written only while the dialog is showing and inflated; otherwise
        // onCreate reads its default of 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Items it handles return true directly. The shuffle items change the mode but leave handled
     * at 0, so they are still passed to super, as are repeat items when no playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        byte handled = 0;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            // The scroll position and play state are saved before the playlist is rebuilt.
            case R.id.refresh:
                this.savePlaybackState();
                this.refreshPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = 1;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                }
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = 0;
                break;
            // Share text is built in this order: the service's now-playing text plus any web URI
            // of its current item, then a description of the local current track, then the app
            // name. For example, now-playing text "Song" with a web URI gives listening_to("Song")
            // followed by a space and the URI.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a track name.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String appName = AppLabels.getLabel(this, this.appLabelId);
                    text = this.getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = 1;
        }

        if (handled == 0) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The share item is forced to always show with its own icon, or removed entirely; the refresh
     * item survives only when needRefresh is set, and a spinner requested before this point is
     * started now that the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The info task is cancelled and the blinker stopped so neither calls back into a destroyed
     * activity.
     */
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }

        super.onDestroy();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Request code 50 is the one used by requestWriteSettingsPermission. If the write-settings
     * permission is now granted and a request is still pending, the storage-permission step
     * continues with the stored code and index; otherwise the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.applySoundWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 are the context-menu group ids passed on as permission request codes, and
     * they map to ringtone, notification and alarm; after any result the pending code and index
     * are cleared.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The code and index are stored in fields so they are still known when onActivityResult runs
     * after the system settings screen closes.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = index;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    // Any button other than OK is handled like Cancel and drops the pending
                    // request.
                    default:
                        Radio39888.this.permissionRequestCode = -1;
                        Radio39888.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        i.setData(Uri.parse("package:com.mivorio.dev130378.app287246"));
                        Radio39888.this.startActivityForResult(i, 50);
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Radio39888.this.permissionRequestCode = -1;
                Radio39888.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Below API 23, no write-settings grant is needed, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * Play hands this playlist to the service before sending the play action; prev and next go to
     * the service only when it holds this playlist, and otherwise they just move the local index
     * and redraw the list.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist, the play request asks for track 0.
                    int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(previousIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles to SEQUENTIAL, so the button always
                // switches between exactly two states.
                Playlist.PlayMode playMode = this.getPlaylistMode();
                if (playMode == Playlist.PlayMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the current mode on: off, one track, all tracks, then off again.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The second permission step, which checks storage access. It shows a rationale dialog when
     * the platform asks for one, and requests the permission with the group code so
     * onRequestPermissionsResult can map the result back; if access is already granted, it applies
     * the sound at once and clears the pending request.
     */
    private void applySoundWithPermission(final int requestCode, final int index) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used rather than the parameter, but both hold
                                // the same value because the field was set on entry.
                                ActivityCompat.requestPermissions(Radio39888.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio39888.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio39888.this.permissionRequestCode = -1;
                                Radio39888.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Radio39888.this.permissionRequestCode = -1;
                                Radio39888.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio39888.this.permissionRequestCode = -1;
                        Radio39888.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // A code other than 1, 2 or 3 applies nothing, yet the pending request is still
            // cleared.
            switch (requestCode) {
                case 1:
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and a phone radio for ringtones; each failure shows a toast and stops. The
     * service then gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // ringtones need a phone radio
        if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(ringtoneIntent);
    }

    /**
     * Throws for any value other than the three RingtoneManager types the callers pass.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(nameRes);
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts, because
     * the manager takes the playlist from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.action.SAVE", null, this, Radio39888_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39888_playlist.json");
        Radio39888_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(i);
    }

    /**
     * The item id is the row position stored by onTrackContextMenu, and the group id selects the
     * action; an id of -1 goes straight to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            int index = item.getItemId();
            // For groups 1 to 3, the write-settings grant is checked first; without it, the system
            // settings screen is offered, and onActivityResult resumes the chain.
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }

                        return true;
                    }
                    break;
                // Uses getItem without an index check and relies on a null item for a bad
                // position.
                case 4:
                    if (this.shareEnabled) {
                        Intent i = null;
                        AudioItem ai;
                        int messageRes;
                        if (this.playlist != null) {
                            ai = this.playlist.getItem(index);
                            if (ai != null) {
                                String shareText = this.describeItem(ai);
                                if (shareText.length() == 0) {
                                    String appName = AppLabels.getLabel(this, this.appLabelId);
                                    shareText = this.getString(R.string.listening_to, appName);
                                }

                                i = new Intent("android.intent.action.SEND");
                                i.setType("text/plain");
                                i.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                messageRes = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageRes = R.string.error_no_playlist;
                            Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            this.startActivity(i);
                            return true;
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for dialog
                // 3 starts the actual fetch. True is returned even when nothing was found.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            this.pendingItem = infoItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Downloads the track and then plays it. A PLAY intent for this row and a load
                // intent for the playlist file are wrapped in PendingIntents and handed over as
                // the autoplay callback.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own IdGenerator request code; with flags
                            // 0, a matching earlier PendingIntent would otherwise be reused.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app287246.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_MANAGER_PREFIX", Radio39888_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio39888_PlaylistManager.createLoadIntent(this, "Radio39888_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (null == pendingIntent) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same URI and callback.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    return true;
                // Downloads without autoplay, using the same bound-or-intent choice as group 11.
                case 12:
                    if (this.playlist != null) {
                        AudioItem redownloadItem = this.playlist.getItem(index);
                        if (redownloadItem != null && redownloadItem.isDownloadable() && !redownloadItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(redownloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", redownloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; with none, the case falls through to
                // the final return.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(index);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service holds; any other row does nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        handled = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (handled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        handled = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (handled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // A non-current row only has its saved progress reset, and only when the cache
                // service is bound; the list is redrawn only if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        // The current track is stopped before its saved play position is reset
                        // to the start.
                        boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (current) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getEntry(index), 0);
                            }

                            handled = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getEntry(index), 0);
                            handled = true;
                        }

                        RecyclerView.Adapter adapter;
                        if (handled) {
                            adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        return true;
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(index);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every listed group that breaks out still reports the item as handled.
            return true;
        }
    }

    /**
     * These are managed dialogs: each id is created once and then reused, while onPrepareDialog
     * runs before every show. Dialog 2 shows the track info, and dialog 3 is the indeterminate
     * progress shown while it is fetched.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                return b.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Radio39888.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio39888.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next
                // showDialog(3) creates a fresh one and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Radio39888.this.infoTask != null) {
                            Radio39888.this.infoTask.cancel(true);
                            Radio39888.this.infoTask = null;
                            Radio39888.this.pendingItem = null;
                            Radio39888.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, each optional field is shown or hidden together with its heading and separator
     * line, depending on whether its text is non-empty. For dialog 3, the fetch matching the
     * pending item's type is started.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced by the track_has_no_title string.
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the content height is
                        // known; scrolling immediately would have no room to move.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Radio39888.this.trackInfoScrollY);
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
            AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream gets a metadata request unless its URL equals lastBadUrl; in that
                // case the empty status is shown at once with no network call.
                boolean streaming = item.type.isLiveStream();
                if (streaming) {
                    if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        Radio39888TrackLoadListener listener = new Radio39888TrackLoadListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    this.pendingItem = item;
                    Radio39888TrackInfoCallback callback = new Radio39888TrackInfoCallback(this, item);
                    // An asset path is prefixed with the playlist folder, or with the default
                    // folder when no playlist exists. If openFd fails, the fetch state is cleared
                    // and the progress dialog is removed through a posted runnable.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.infoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            String folderName = this.playlist != null ? this.playlist.folder : "Radio39888/radio_playlist_287246_130378_39888";
                            if (folderName != null && !"".equals(folderName)) {
                                assetPath = folderName + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Radio39888.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        Radio39888.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Clears the fetch state at once and then fills the info fields on the main thread: a title
     * built from the item and the stream status, the stream status text, the item description, and
     * empty artist, album and year. It then shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Radio39888.this.removeDialog(3);
                    String shoutcastInfo = "";
                    // Only a status other than the shared StreamStatus.empty() instance adds
                    // stream details.
                    if (info != null && info != StreamStatus.empty()) {
                        String nl = System.getProperty("line.separator");
                        // The song title is appended after two line separators. For example, item
                        // "Station" with song "Tune" gives "Station", a blank line, then "Tune";
                        // an empty song title leaves just "Station".
                        Radio39888.this.trackInfoTitle = info.getSongTitle().length() > 0?item.title + nl + nl + info.getSongTitle():item.title;
                        // A status of 0 reads as offline and any other value as online, followed
                        // by lines for the listener counts, peak, maximum and bitrate.
                        shoutcastInfo = Radio39888.this.getString(info.status == 0?R.string.metadata_status_offline:R.string.metadata_status_online) + nl + Radio39888.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + Radio39888.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + Radio39888.this.getString(R.string.metadata_max_listeners, info.maxListeners) + nl + Radio39888.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Radio39888.this.trackInfoTitle = item.title;
                    }

                    Radio39888.this.trackInfoShoutcast = shoutcastInfo;
                    Radio39888.this.trackInfoArtist = "";
                    Radio39888.this.trackInfoAlbum = "";
                    Radio39888.this.trackInfoYear = "";
                    Radio39888.this.trackInfoDescription = item.description;
                    Radio39888.this.trackInfoScrollY = 0;
                    Radio39888.this.showingTrackInfo = true;
                    Radio39888.this.showDialog(2);
                    Radio39888.this.isNewUrl(item.uri);
                }
            });
        }

    }

    /**
     * Clears the same fetch fields that showTrackInfo clears, without showing anything.
     */
    void clearTrackInfoState() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * A null URL is never new, so it never triggers a metadata request.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Builds the title followed by whichever of artist, album and year are non-empty, in
     * parentheses and separated by commas, then any web URI. An item without a title is described
     * by its URI alone. For example, title "A", no artist, album "B" and year "1999" gives "A (B,
     * 1999)". The result is wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                desc = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    desc = desc + " (";
                    if (hasArtist) {
                        desc = desc + artist;
                        if (hasAlbum) {
                            desc = desc + ", " + album;
                        }

                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc = desc + album;
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasYear) {
                        desc = desc + year;
                    }

                    desc = desc + ")";
                }

                if (item.hasWebUri()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }

                    desc = desc + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, desc);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = (new AlertDialog.Builder(this)).setMessage(message);
        b.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The mode is applied to the service, to the local playlist and to the REPEAT_MODE preference,
     * and a toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(rm);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = rm;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The mode is set on both the local playlist and the service's playlist object, which may be
     * different objects, and is stored as PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.PlayMode sm, String message) {
        if (this.playlist != null) {
            this.playlist.playMode = sm;
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playMode = sm;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * A single Toast is reused, so each new message replaces the text of the previous one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Pause shows only when playback is on and the service holds this playlist; in every other
     * case, play shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showingPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showingPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void setTimeText(String text) {
        if (this.timeView == null) {
            this.timeView = this.findViewById(R.id.time_current);
        }

        if (this.timeView != null) {
            this.timeView.setText(text);
        }

    }

    /**
     * An icon color of -1 is replaced by a color that contrasts with the toolbar theme background;
     * if the theme attribute is missing, themeColor keeps its previous value. themeTint blends
     * that background with themeColor, and the controls are tinted with themeColor.
     */
    private void applyThemeColor(int iconColor) {
        if (iconColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int backgroundColor = ThemeUtils.getBackgroundColor(this, themeId);
                this.themeColor = iconColor = ThemeUtils.getContrastingColor(backgroundColor);
            }
        } else {
            this.themeColor = iconColor;
        }

        this.themeTint = this.themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int backgroundColor = ThemeUtils.getBackgroundColor(this, themeId);
            this.themeTint = ThemeUtils.blendColor(backgroundColor, this.themeColor);
        }

        ImageView playImage = this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = this.findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.themeColor);
        }

        TextView timeText = this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }

        ImageView stopImage = this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState preserves it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * The spinner shows by expanding the refresh item's action view.
     */
    private void startRefreshSpinner() {
        // without a menu item yet, remember to start once the menu is created
        boolean pending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }

        this.refreshSpinning = pending;
    }

    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having a phone radio; only a reported phone
        // type of PHONE_TYPE_NONE counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The local current index is set first. The track must exist in the adapter. After the play
     * request, an unbound service is bound with the same intent, and a bound one just gets its UI
     * refreshed. Clearing titleView makes updatePlaybackUi rewrite the title from the service.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter pa = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem ai = pa != null?pa.getItem(position):null;
        if (ai != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", position);
                this.startService(playIntent);
                this.titleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }
            }
        }

    }

    /**
     * Means the service holds this same playlist, not that audio is currently playing.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Acts only while the service holds this playlist. A position of -1 shows "0:00", and while
     * audio plays, progressUpdater is scheduled to run again after one second.
     */
    void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getCurrentPosition();
                this.setTimeText(position != -1?TimeFormatter.format(position):"0:00");
                if (this.audioService.isPlaying()) {
                    if (this.timeView != null) {
                        this.timeView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    // Keeps the service's playlist in step with a freshly loaded copy of the same playlist.
    private void mergeServicePlaylist(Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEquivalent(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }

                loaded.state = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The ad is loaded again into the same content layout once the delayed load fires.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * On connect, the service is taken from the binder's reference and the UI is refreshed; the
     * time display blinks if this playlist is paused. If the service already holds this playlist,
     * the activity adopts that object so both share one; if the service has none, it gets ours.
     * Pending autoplay runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Radio39888.this.audioService = (AudioService)binder.serviceReference.get();
            Radio39888.this.serviceBound = true;
            Radio39888.this.updatePlaybackUi();
            if (Radio39888.this.audioService != null && Radio39888.this.isPlaylistPlaying() && Radio39888.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio39888.this.blinker != null) {
                Radio39888.this.blinker.start();
            }

            if (Radio39888.this.playlist != null && Radio39888.this.audioService != null) {
                Playlist servicePlaylist = Radio39888.this.audioService.getPlaylist();
                // A non-empty playlist of a different id is left alone, and the local playlist is
                // kept as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio39888.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio39888.this.playlist = servicePlaylist;
                        Radio39888.this.audioService.playerType = 3;
                        Radio39888.this.audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter)Radio39888.this.playlistView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio39888.this.audioService.setPlaylist(Radio39888.this.playlist);
                    Radio39888.this.audioService.playerType = 3;
                    Radio39888.this.audioService.setAutoPlay(false);
                }

                if (Radio39888.this.autoPlayTrack >= 0) {
                    Radio39888.this.playTrack(Radio39888.this.autoPlayTrack);
                    Radio39888.this.autoPlayTrack = -1;
                    Radio39888.this.autoPlayPending = false;
                } else if (Radio39888.this.autoPlayPending) {
                    Radio39888.this.playTrack(0);
                    Radio39888.this.autoPlayPending = false;
                }
            }

        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            Radio39888.this.serviceBound = false;
        }
    };
    /**
     * Once bound, the cache service is pointed at its shared cache file and this screen's own
     * cache file is merged in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Radio39888.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
            Radio39888.this.cacheBound = true;
            Radio39888.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio39888.this.audioCacheService.mergeCache("Radio39888_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            Radio39888.this.cacheBound = false;
            Radio39888.this.serviceHolder = null;
        }
    };
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * While these are false, onTrackContextMenu adds no entry for the sound types, and the
     * matching groups in onContextItemSelected do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private AudioServiceReceiver audioReceiver;
    /**
     * Flips on every blinker tick, so the time view alternates between visible and invisible while
     * paused.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Paused playback starts the blinker and every other state stops it; the callers set the time
     * view back to visible after stopping it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (Radio39888.this.timeView != null) {
                Radio39888.this.timeView.setVisibility(Radio39888.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Radio39888.this.blinkOn = !Radio39888.this.blinkOn;
            }

        }
    });
    /**
     * Refreshes the position every 1000 ms and reposts itself only while audio is playing, so it
     * stops by itself after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Radio39888.this.audioService == null) {
                return;
            }

            if (Radio39888.this.seekBar != null) {
                int position = Radio39888.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Radio39888.this.seekBar.setProgress(position);
                    Radio39888.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio39888.this.seekBar.setProgress(position);
                    Radio39888.this.setTimeText("0:00");
                }

                if (Radio39888.this.audioService.isPlaying()) {
                    Radio39888.this.seekBar.postDelayed(this, 1000L);
                }
            } else {
                int position = Radio39888.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Radio39888.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio39888.this.setTimeText("0:00");
                }

                if (Radio39888.this.audioService.isPlaying()) {
                    Radio39888.this.timeView.postDelayed(this, 1000L);
                }
            }

        }
    };
    private AudioService audioService;
    private String statusText;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeTint = -536870913;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * -1 means no permission request is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * -1 means no launch track is waiting to play.
     */
    private int autoPlayTrack = -1;
    private int pendingTrackIndex = -1;

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio39888.this.isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 0);
                // Each playback state sets the play and pause buttons and the blinker: preparing
                // and stopped reset the position to zero, playing refreshes everything, and paused
                // starts the blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio39888.this.audioService != null) {
                            Radio39888.this.setTrackTitle(Radio39888.this.audioService.getNowPlayingText());
                        }

                        Radio39888.this.updatePlayPauseButtons(true);
                        if (Radio39888.this.blinker != null && Radio39888.this.timeView != null) {
                            Radio39888.this.blinker.stop();
                            Radio39888.this.timeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio39888.this.seekBar != null) {
                            Radio39888.this.seekBar.setProgress(0);
                        }

                        Radio39888.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        if (Radio39888.this.seekBar == null) {
                            Radio39888.this.seekBar = Radio39888.this.findViewById(R.id.seekbar);
                        }

                        if (Radio39888.this.seekBar != null) {
                            Radio39888.this.seekBar.setProgress(0);
                        }

                        Radio39888.this.setTimeText("0:00");
                        Radio39888.this.updatePlayPauseButtons(false);
                        if (Radio39888.this.blinker != null && Radio39888.this.timeView != null) {
                            Radio39888.this.blinker.stop();
                            Radio39888.this.timeView.setVisibility(View.VISIBLE);
                        }

                        // When playback stops, a real title is cleared, but the no_track
                        // placeholder is left as it is.
                        if (Radio39888.this.statusText != null && !Radio39888.this.statusText.equals(Radio39888.this.getString(R.string.no_track))) {
                            Radio39888.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio39888.this.updatePlaybackUi();
                        Radio39888.this.updatePlayPauseButtons(true);
                        if (Radio39888.this.blinker != null && Radio39888.this.timeView != null) {
                            Radio39888.this.blinker.stop();
                            Radio39888.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio39888.this.updatePlayPauseButtons(false);
                        if (Radio39888.this.blinker != null) {
                            Radio39888.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows can show the current
                // track's state.
                RecyclerView.Adapter adapter = Radio39888.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio39888.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
                    Radio39888.this.seekBar.setProgress(position);
                    Radio39888.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
                    Radio39888.this.setTimeText(TimeFormatter.format(position));
                }
            } else {
                String text;
                // Empty text becomes the no_track placeholder; non-empty text that arrives while
                // the service is stopped and a real title is showing is blanked instead.
                if ("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Radio39888.this.audioService != null && Radio39888.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio39888.this.statusText != null && !Radio39888.this.statusText.equals(Radio39888.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Radio39888.this.getString(R.string.no_track);
                    }

                    Radio39888.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev130378.app287246.broadcast.ERROR".equals(action)) {
                        text = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE");
                        if (text != null) {
                            Radio39888.this.setTrackTitle(text);
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the local one, is
     * merged into the service and shown, NOT_LOADED starts an expansion, and ERROR may stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistWasPlaying;
            Playlist.RepeatMode repeat;
            Playlist.PlayMode shuffle;
            Playlist pl;
            if ("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or holds the old local one, so only then is the new playlist handed to
                // the service below.
                playlistWasPlaying = Radio39888.this.audioService != null && (Radio39888.this.audioService.getPlaylist() == null || Radio39888.this.audioService.getPlaylist().isSamePlaylist(Radio39888.this.playlist));
                repeat = Playlist.RepeatMode.OFF;
                shuffle = Radio39888.this.getPlaylistMode();
                pl = Radio39888_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Radio39888.this.playlist = pl;
                    // Repeat is always reset to off on load, while shuffle follows
                    // getPlaylistMode, the saved choice.
                    Radio39888.this.playlist.repeatMode = repeat;
                    Radio39888.this.playlist.playMode = shuffle;
                    Radio39888.this.mergeServicePlaylist(Radio39888.this.playlist);
                    Radio39888.this.refreshPlaylistView();
                    // The loaded playlist is written back through the manager, carrying the reset
                    // repeat mode and the current shuffle mode.
                    Radio39888.this.savePlaylist();
                    if (playlistWasPlaying) {
                        Radio39888.this.audioService.setPlaylist(Radio39888.this.playlist);
                        Radio39888.this.audioService.playerType = 3;
                    }

                    Radio39888.this.updatePlaybackUi();
                    if (Radio39888.this.audioService != null && Radio39888.this.isPlaylistPlaying() && Radio39888.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio39888.this.blinker != null) {
                        Radio39888.this.blinker.start();
                    }
                }
            } else {
                // A missing or stale file falls back to expanding from the resource arrays.
                if ("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Radio39888.this.refreshPlaylist();
                    return;
                }

                // Handled like a load but not saved here, since refreshPlaylist already asked the
                // manager to save after expanding. The spinner stops even when no playlist came
                // back.
                if ("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    playlistWasPlaying = Radio39888.this.audioService != null && (Radio39888.this.audioService.getPlaylist() == null || Radio39888.this.audioService.getPlaylist().isSamePlaylist(Radio39888.this.playlist));
                    repeat = Playlist.RepeatMode.OFF;
                    shuffle = Radio39888.this.getPlaylistMode();
                    pl = Radio39888_PlaylistManager.getCurrentPlaylist();
                    if (pl != null) {
                        Radio39888.this.playlist = pl;
                        Radio39888.this.playlist.repeatMode = repeat;
                        Radio39888.this.playlist.playMode = shuffle;
                        Radio39888.this.mergeServicePlaylist(Radio39888.this.playlist);
                        Radio39888.this.refreshPlaylistView();
                        if (playlistWasPlaying) {
                            Radio39888.this.audioService.setPlaylist(Radio39888.this.playlist);
                            Radio39888.this.audioService.playerType = 3;
                        }
                    }

                    Radio39888.this.stopRefreshSpinner();
                    return;
                }

                // PLAYLIST_SAVED needs no action. For an ERROR with a status, only ERROR_EXPANDING
                // stops the spinner, and every case returns.
                if (!"com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus rs = PlaylistStatus.valueOf(status);
                        switch (rs) {
                            case ERROR_SAVING:
                                return;
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                Radio39888.this.stopRefreshSpinner();
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app287246.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Brings the cache service's records in line with the playlist on a background thread. Flags
     * for missing files are fixed, queued downloads start when auto download is on, stale play
     * states are stopped, and the current item's state is set. Its result tells onPostExecute
     * whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Radio39888 activity;

        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean doCache = CachePrefs.isCacheEnabled();
                boolean doQueue = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is used, so isSameAs
                    // matches no real row.
                    AudioItem currentItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();

                    // Checking isCancelled on every pass lets the cancel in onStop end the loop
                    // between items.
                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A file counts as cached only when caching is enabled, the
                                    // record has a non-empty file name, and that file exists at
                                    // the service's path; otherwise the downloaded flag is
                                    // cleared.
                                    boolean cached = doCache && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!cached) {
                                        this.activity.audioCacheService.markDownloaded(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = doCache && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (cached) {
                                        this.activity.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (doQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while audio plays, PAUSED while paused, and unchanged when stopped.
                            if (playlistPlaying && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    dirty = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run; play states and queued
                    // downloads are left alone.
                    int playlistSize = this.activity.playlist.size();

                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cached = doCache && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!cached) {
                                        this.activity.audioCacheService.markDownloaded(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = doCache && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (cached) {
                                        this.activity.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(dirty);
        }

        protected final void onCancelled() {
        }

        /**
         * The adapter is redrawn only when the task was not cancelled and at least one record
         * changed.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

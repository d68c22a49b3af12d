/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with an AudioCacheService connection used for downloads and cache state. onCreate either builds
 * the list directly from resource arrays or asks Radio39884_PlaylistManager to load or expand a
 * JSON playlist file. In that case PlaylistManagerReceiver later swaps the new list in, hands it
 * to the service and redraws the rows. onStart binds the service and registers three local
 * receivers, and onStop undoes all of that; playback commands go out as startService intents, and
 * state broadcasts come back only while isPlaybackActive holds. Track info runs from the context
 * menu through a progress dialog, a background task and a callback into showTrackInfo, while
 * pendingSoundType and pendingTrackIndex carry a ringtone request across the permission dialogs
 * and the system settings screen.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio39884 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Dialog ids for the managed showDialog/removeDialog calls: the progress dialog shows while
     * track data is fetched, and the info dialog then shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. onTrackContextMenu adds only the track info, ringtone, notification,
     * alarm and share groups, while onContextItemSelected handles every group listed here; the
     * item id of each entry carries the row position.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONES = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATIONS = 2;
    private static final int CONTEXT_MENU_GROUP_ALARMS = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_DOWNLOADED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Sound type values sent to setSoundAsType and SetRingtoneService. They differ from the 1, 2,
     * 3 request codes used in the permission flow, where code 3 maps to SOUND_TYPE_ALARM, which is
     * 4.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Keys shared by two stores. The list index, player state and current track go to
     * getPreferences in savePlaybackState, the shuffle and repeat modes go to the audio
     * preferences file, and the rest go to the saved-instance bundle.
     */
    private static final String BUNDLE_KEY_LIST_INDEX = "listIndex";
    private static final String BUNDLE_KEY_PLAYER_STATE = "playerState";
    private static final String BUNDLE_KEY_CURRENT_TRACK = "currentTrack";
    private static final String BUNDLE_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String BUNDLE_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_PENDING_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_START_ANIM_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ActivityHelper navigationChecker = new ActivityHelper();
    /**
     * -1 means the label has not been looked up yet; onCreate fills it from AppLabels, and share
     * text falls back to that label.
     */
    int appLabelId;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in each onPause.
     */
    private boolean configChanging;
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;

    /**
     * This screen's list. It is replaced by the service's instance when the two report the same
     * list, or by the list PlaylistManager hands over after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Set only by cacheConnection. While it is null, download and delete fall back to intents sent
     * to AudioCacheService, and cancel, reset and the cache sync do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheConnected;

    /**
     * Row index from the AutoPlayTrack extra, -1 for none. It is consumed once, by whichever of
     * onServiceConnected or refreshTrackList first sees both a playlist and a service.
     */
    private int autoPlayTrack;
    /**
     * Asks for playback from row 0 once the list and the service are both present; onCreate sets
     * it to false and it is cleared after use.
     */
    private boolean autoPlayPending;

    /**
     * Request code (1, 2 or 3) and row kept across the permission dialogs and the settings screen;
     * -1 means nothing is pending. Every outcome path resets both to -1.
     */
    private int pendingSoundType;
    private int pendingTrackIndex;

    // Track info dialog.
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its rows and onSaveInstanceState reads its
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog. They are kept in fields and saved in the bundle so the dialog
     * can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description. It is restored by a posted scrollTo and reset to 0 for
     * each newly fetched result.
     */
    int trackInfoScrollY;

    // Track info metadata related.
    AudioItem pendingItem;

    /**
     * The fetch task that is running, if any. The progress dialog's cancel listener and onDestroy
     * cancel it through this reference.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL whose stream query is skipped; isNewUrl compares against it and it is saved in the
     * bundle. Being volatile, a write made on another thread is seen here.
     */
    volatile String lastBadUrl;

    /**
     * True when the list comes from the PlaylistManager file. It decides between loading and
     * building in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Set when progress was requested before the menu item existed; onCreateOptionsMenu then
     * expands the refresh action.
     */
    private boolean progressPendingWhenReady;
    private boolean shareMenuVisible;
    private MenuItem refreshItem;
    /**
     * Overwritten in each onStart from PodcastPreferences.
     */
    private PlayerType playerType;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Created in the constructor, so runnables posted from the fetch callbacks run on the thread
     * that built the activity.
     */
    private final Handler uiHandler;

    // Context menu options.
    private boolean notificationAllowed;
    /**
     * Set in the constructor only: share on, the three sound options off. Each flag gates both the
     * menu entry and the handler behind it.
     */
    private boolean alarmAllowed;
    private boolean ringtoneAllowed;
    private boolean shareAllowed;

    // Playback related.
    private AudioService audioService;

    // Playback controls.
    private SeekBar progressBar;
    /**
     * The views are looked up lazily and may stay null when the controls layout lacks them; every
     * user checks for null.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Toggles the time label while paused. blinkVisible flips on each tick to alternate between
     * visible and invisible.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible;
    /**
     * serviceBound is true between connect and disconnect, and bindPending is true from
     * bindService until onStop. Together they stop onStart from binding twice.
     */
    private boolean serviceBound;
    private boolean bindPending;

    private int rotation;
    /**
     * Each receiver is null when unregistered. onStart registers only the null ones and onStop
     * clears them all.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * One toast reused by showToast, so a new message replaces the text shown instead of queuing
     * behind it.
     */
    private Toast statusToast;
    /**
     * Control tints. applyThemeColors sets primary from the toolbar theme or the swatch, and
     * accent is derived from it.
     */
    private int primaryColor;
    private int accentColor;
    private int toolbarColor;

    /**
     * On connect it takes the service reference, syncs the controls and starts blinking if this
     * list is paused. It then reconciles the two lists, adopting the service's instance when
     * isSamePlaylist matches and otherwise handing this one over. Last it runs any pending
     * auto-play once.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference read from the binder can be null, which is why each step below checks
            // audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // The time label blinks only when the service is paused on this same list.
            if ((audioService != null) && isPlaybackActive()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches is adopted, so the adapter and the service
                // share one object and keep the service's current index and state. A service with
                // an empty or missing list gets this screen's list instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Mode 3 matches the PLAYER_TYPE extra of 3 sent with every play intent
                        // from this screen, and the service's auto-play is off while this screen
                        // drives playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play row takes priority over autoPlayPending. Both flags are
                // cleared so the play runs only once, and return skips the row-0 branch.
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

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at audio_cache.dat and merges the entries of
            // Radio39884_cache.dat into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Radio39884_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
        }
    };

    // Updates the progress bar and time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself one second later only while the service reports isPlaying, so the
            // loop ends on pause or stop and refreshPlaybackUi starts it again. A position of -1
            // shows "0:00" and is passed to the bar unchanged.
            if (audioService != null) {
                if (progressBar != null) {
                    // When the bar exists the loop posts through the bar's handler. After onStop
                    // clears progressBar, the branch below updates only the text and posts through
                    // timeCurrentView.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Every index and request field starts at -1, the "none" value the rest of the class checks
     * for.
     */
    public Radio39884() {
        appLabelId = -1;
        pendingSoundType = -1;
        pendingTrackIndex = -1;
        playlist = null;
        cacheService = null;
        autoPlayPending = false;
        showingTrackInfo = false;
        trackInfoView = null;
        pendingItem = null;
        trackInfoTask = null;
        // A no-argument Handler binds to the looper of the constructing thread.
        uiHandler = new Handler();
        playlistExpandable = false;
        shareMenuVisible = true;
        refreshItem = null;
        playerType = PlayerType.STREAM;
        notificationAllowed = false;
        alarmAllowed = false;
        ringtoneAllowed = false;
        shareAllowed = true;
        audioService = null;
        trackTitleView = null;
        progressBar = null;
        timeCurrentView = null;
        playButton = null;
        pauseButton = null;
        stopButton = null;
        autoPlayTrack = -1;
        rotation = -1;
        serviceBound = false;
        bindPending = false;
        ringtoneReceiver = null;
        playlistReceiver = null;
        // Default colors.
        primaryColor = 0xDFFFFFFF;
        accentColor = 0xDFFFFFFF;
        // Each tick flips the time label between visible and invisible. Callers that stop the
        // blinker force it back to VISIBLE, because the last tick may have left it hidden.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Playback belongs to this screen only when the service holds a list that isSamePlaylist reports equal
     * to this activity's list; broadcasts and controls are ignored otherwise.
     */
    private boolean isPlaybackActive() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime grant to write system settings, so the check passes;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.System.canWrite(this);
    }

    /**
     * A named preferences file, unlike the per-activity getPreferences store. It holds the shuffle
     * and repeat choices under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app287246.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
     * and that blocks the ringtone option and the ringtone action.
     */
    private boolean hasTelephony() {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Also clears progressPendingWhenReady, so a menu created later does not expand the refresh
     * action again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPendingWhenReady = false;
    }

    /**
     * Returns false for null and for a URL equal to lastBadUrl. For example, with lastBadUrl null,
     * any non-null URL returns true.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && (url.equals(lastBadUrl) == false);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the list into it. It then
     * scrolls to the saved row and consumes any pending auto-play.
     */
    private void refreshTrackList() {
        if (trackList == null) return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio39884));
        } else {
            PlaylistAdapter iadapter = (PlaylistAdapter) trackList.getAdapter();
            if (iadapter != null) iadapter.setPlaylist(playlist);
        }
        // The row comes from savePlaybackState's LIST_INDEX entry and defaults to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(BUNDLE_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // The auto-play flags are cleared whether or not playback starts, so a service paused
            // on this list is never resumed later by a stale request.
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs when the service is stopped, or is paused on some other list; a
                // service paused on this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Without a menu item (menu not created yet), the request is recorded in
     * progressPendingWhenReady; otherwise the action view expands and the flag is cleared.
     */
    private void showRefreshAction() {
        boolean noMenuItem = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            noMenuItem = false;
        }
        progressPendingWhenReady = noMenuItem;
    }

    /**
     * soundType here is the request code 1, 2 or 3. It is also used as the permission request
     * code, so onRequestPermissionsResult can map it back; for example code 3 ends in
     * setSoundAsType with SOUND_TYPE_ALARM (4).
     */
    private void requestSoundPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        // With storage permission already granted, the sound is set at once and the pending pair
        // is cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            switch (soundType) {
                case 1: setSoundAsType(trackIndex, SOUND_TYPE_RINGTONE); break;
                case 2: setSoundAsType(trackIndex, SOUND_TYPE_NOTIFICATION); break;
                case 3: setSoundAsType(trackIndex, SOUND_TYPE_ALARM); break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        } else {
            // When Android asks for a rationale, the explanation dialog comes first. Its OK button
            // requests the permission with the code still held in pendingSoundType, and Cancel or
            // dismiss clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(android.content.DialogInterface dialog, int button) {
                        switch (button) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio39884.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(android.content.DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt appears directly, and the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
    }

    /*
     * Convert a sound type to a string for use in alert dialogs.
     */
    private String getSoundTypeName(int soundType) {
        // Expects SOUND_TYPE_* values (1, 2 or 4), not request codes; any other value, 3 included,
        // throws IllegalArgumentException.
        String soundName = null;
        switch (soundType) {
            case SOUND_TYPE_ALARM: soundName = getString(R.string.alarm_sound); break;
            case SOUND_TYPE_NOTIFICATION: soundName = getString(R.string.notification_sound); break;
            case SOUND_TYPE_RINGTONE: soundName = getString(R.string.ringtone); break;
            default: throw new IllegalArgumentException("Invalid type: "+soundType);
        }
        return soundName;
    }

    /*
     * Build the "listening to" text for a track, with artist, album and year if available.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
        // followed by a space and the URI when hasWebUri is true. Without a title but with a URI,
        // the URI alone is used. The result is always wrapped in the listening_to format.
        String nowPlayingText = "";
        if ((item != null)
                && (item.title != null)
                && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            nowPlayingText = item.title;
            // The parenthesised part appears only when at least one of artist, album or year is
            // non-empty, and the parts are joined with ", ".
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            if (item.hasWebUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else if ((item != null)
                && (item.uri != null)
                && (item.uri.length() > 0)) {
            // No title (i.e. stream) but has URL.
            nowPlayingText = item.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets the mode on this screen's list and on the service's list, which may be the same object.
     * It saves the enum name to the audio preferences with a synchronous commit and shows the
     * message when one is given.
     */
    private void setShuffleMode(Playlist.PlayMode newPlayMode, String statusMessage) {
        if (playlist != null) {
            playlist.playMode = newPlayMode;
        }

        Playlist iPlaylist = null;
        if (audioService != null) {
            iPlaylist = audioService.getPlaylist();
        }
        if (iPlaylist != null) iPlaylist.playMode = newPlayMode;

        // Persist the choice.
        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                // Stored by name() so getPlaylistMode can rebuild it with valueOf; renaming an
                // enum constant would make valueOf throw on a value saved earlier.
                editor.putString(BUNDLE_KEY_PLAYLIST_MODE, newPlayMode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * The service is told through setRepeatMode, and the local list field is set directly. In the
     * code shown the saved repeat mode is not read back: loaded and built lists start at OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(BUNDLE_KEY_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /*
     * Update play and pause buttons to match whether playback is in progress.
     */
    private void updatePlayPauseButtons(boolean preparingOrPlaying) {
        // The play button shows unless the argument is true and playback belongs to this screen,
        // and the pause button shows in exactly the opposite case, so only one of them is visible.
        boolean isPlayingOrPreparing = preparingOrPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingOrPreparing) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingOrPreparing) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    // The steps of showTrackInfo, for the tag callbacks TrackInfoLoadCallback and ShowTrackInfoTask.
    void clearTrackInfoState() {
        // With the task reference dropped, a later cancel of the progress dialog finds no task and
        // does nothing.
        pendingItem = null;
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        // Resets the scroll so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Pending state is cleared at once on the calling thread. Building the dialog is posted to
     * uiHandler, so it runs on the thread that owns the views whichever thread the callback uses.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        pendingItem = null;
        trackInfoTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog, rather than dismissing it, means it is created
                    // fresh, and onPrepareDialog runs again the next time it is requested.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastDescription;
                    // StreamStatus.empty() is compared by identity, so only that exact instance
                    // counts as "no server data".
                    if ((metadata != null) && (metadata != StreamStatus.empty())) {
                        String title = "";
                        String newLine = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder(title);
                        // Example: item title "Radio X" and song title "Tune" give "Radio X", a
                        // blank line, then "Tune"; an empty song title leaves just "Radio X".
                        String trackTitle = metadata.getSongTitle();
                        if (trackTitle.length() > 0) {
                            sb.append(item.title).append(newLine).append(newLine).append(trackTitle);
                        } else {
                            sb.append(item.title);
                        }
                        trackInfoTitle = sb.toString();
                        // status is treated as a flag: any non-zero value shows the online status
                        // string.
                        sb = new StringBuilder(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        // Listener, peak, maximum and bitrate figures go on separate lines, each
                        // formatted from its metadata field through a string resource.
                        sb.append(newLine)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastDescription = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastDescription = "";
                    }

                    trackInfoShoutcast = shoutcastDescription;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows; a
                    // stream shows only the title, the server figures and the playlist
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog builds the dialog in onCreateDialog, and every
                    // showDialog then refills it in onPrepareDialog from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null)
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title); // Default if no title.
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONES, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATIONS, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARMS, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio39884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Also the base of getAnalyticsEventName, which lowercases it to "radio_event".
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request code 50 comes back from the settings screen opened by
            // requestWriteSettingsPermission. resultCode is not consulted; the write permission is
            // checked again, and if granted the pending request moves on to the storage step,
            // otherwise it is dropped.
            case 50: if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this screen's list to the service whatever it was playing before. The
            // current index is sent, or 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent without checking isPlaybackActive, so they act on
                // whatever the service is playing.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this list. Otherwise
                // they just move the local index and redraw, without starting playback.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle starts from getPlaylistMode, which prefers the saved preference over
                // the list's own field.
                Playlist.PlayMode iPlayMode = getPlaylistMode();
                if (iPlayMode == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The modes cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list the
                // cycle starts as if at OFF, so it selects ONE_TRACK, and setRepeatMode then
                // updates only the service.
                Playlist.RepeatMode nextRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (nextRepeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track position; -1 means it is not a track item.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // A handled group returns true at the end; an unknown group goes to the superclass.
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Stored before showDialog because onPrepareDialog reads pendingItem to
                        // decide which fetch to start.
                        pendingItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_RINGTONES: {
                // Each sound entry checks its flag again. Without write-settings access the
                // settings screen comes first; otherwise it goes straight to the storage
                // permission step, with request code 1, 2 or 3.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATIONS: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARMS: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    // The text comes from buildNowPlayingText, with the app label as fallback, and
                    // is sent as an ACTION_SEND plain-text intent.
                    Intent itemIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String messageText = buildNowPlayingText(item);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            itemIntent = new Intent(Intent.ACTION_SEND);
                            itemIntent.setType("text/plain");
                            itemIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (itemIntent != null) {
                        startActivity(itemIntent);
                    }
                }
                break;
            }
            // Only downloadable, non-live items qualify. A play intent carrying the row, the
            // player type, the list id, the manager prefix and the title becomes a PendingIntent
            // that fires after the download, with a separate PendingIntent for a PlaylistManager
            // load of Radio39884_playlist.json placed inside it.
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null)
                            && item.isDownloadable() && (item.type.isLiveStream() == false)) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it is
                        // not matched to, and does not reuse, an earlier PendingIntent with an
                        // equal intent.
                        int pendingId = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String trackTitle = item.title;

                        // Intent to play the file once it is downloaded.
                        Intent playIntent = new Intent("com.mivorio.dev130378.app287246.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_MANAGER_PREFIX", Radio39884_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (trackTitle.isEmpty() == false)) {
                            playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio39884_PlaylistManager.createLoadIntent(this, "Radio39884_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts through a direct
                            // call; otherwise a DOWNLOAD intent with autoplay true carries the
                            // same PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same eligibility as the download above, but nothing plays afterwards: the direct
            // call takes only the URI, and the intent sets autoplay to false.
            case CONTEXT_MENU_GROUP_DOWNLOAD_ONLY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null)
                            && item.isDownloadable() && (item.type.isLiveStream() == false)) {
                        Intent downloadIntent;
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            downloadIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_CANCEL: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_DOWNLOADED: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_GROUP_PAUSE: {
                // Pause and stop act only when the service plays this list and the row is
                // its current track, so they never affect another screen's playback.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // When the row is this list's current track in the service, playback is reset along
            // with the cached progress. Any other row only has its cached progress zeroed, and
            // rows redraw only if something changed. Both paths require audioService.
            case CONTEXT_MENU_GROUP_RESET: {
                if ((audioService != null) && (playlist != null)) {
                    boolean setProgress = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getEntry(position), 0);
                        }
                        setProgress = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getEntry(position), 0);
                        setProgress = true;
                    }
                    if (setProgress) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // The cached file is deleted through the bound service, or through a DELETE intent
            // naming the URI when none is bound.
            case CONTEXT_MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // true tells the framework the item was consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio39884_activity_title);
        android.view.ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub's layout is replaced with radio_controls before inflation.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id so findViewById(R.id.music_controls) still
            // finds the controls later.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE); // Hide
            }
        }

        // These may be null if radio controls are collapsed.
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
        // The recycler is taken to exist in audio_main, since it is used without a null check.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean loadFullPlaylist = false;
        // When the dialog was showing or an info request was pending, loadFullPlaylist forces the
        // playlist file to be loaded with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            loadFullPlaylist = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_KEY_PENDING_ITEM);

            // A pending track info request also forces a fresh playlist load.
            if (pendingItem != null) {
                loadFullPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // A restored title is written to the view at once, and statusText is kept.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPendingWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_ANIM_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it and arrives later in
        // PlaylistManagerReceiver. A fixed list is built from the four resource arrays and shown
        // right away.
        if (Radio39884_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio39884_track_types, R.array.Radio39884_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes DateUtils.DAY_IN_MILLIS as MAX_AGE_MILLISECS,
                // while a restore with the info dialog showing passes 0.
                long maxAgeMillis = !showingTrackInfo && !loadFullPlaylist ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // expandPlaylist uses the same folder, modes and id, the class name, so both paths
                // produce lists with matching settings.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio39884/radio_playlist_287246_130378_39884";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio39884_track_files, R.array.Radio39884_track_titles, R.array.Radio39884_track_descriptions, R.array.Radio39884_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.playMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // When the manager is busy, its result comes through the receiver registered in
            // onStart. A fresh start still works out expandability, and a running expansion gets
            // the progress action.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio39884_track_types, R.array.Radio39884_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio39884_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the toolbar theme colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            case DIALOG_TRACK_INFO: {
                // The view is kept so onPrepareDialog can fill it. OK and cancel both clear
                // showingTrackInfo, so the dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar, or removed when shareMenuVisible is false. Refresh is
        // kept only when needRefreshAction is true, and a progress request that came before the
        // menu existed is applied here.
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            // refreshItem is assigned before showRefreshAction, so the action expands instead of
            // being recorded as pending again.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPendingWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled and references dropped, and the blinker is stopped so it no longer
        // toggles the label after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retval = true;
        String msg;
        Playlist.PlayMode playMode;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.share: {
                String messageText = "";
                // The service's now-playing text is preferred unless it is empty or equals the
                // no_track string, and a web URI is appended. Without a current service track, the
                // local current item is used, and the app label is the last fallback.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.hasWebUri()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += item.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item = playlist.getCurrentItem();
                        messageText = buildNowPlayingText(item);
                    }
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                break;
            }
            // Repeat items need a list; without one they fall through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    msg = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                } else {
                    retval = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                playMode = Playlist.PlayMode.SHUFFLE;
                msg = null;
                setShuffleMode(playMode, msg);
                retval = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                playMode = Playlist.PlayMode.SEQUENTIAL;
                msg = null;
                setShuffleMode(playMode, msg);
                retval = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    msg = null;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                } else {
                    retval = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    msg = null;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                } else {
                    retval = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Always shows the no_current_track toast.
                msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll row and player state are saved before the expansion replaces the
                // list.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                retval = false;
                break;
            }
        }

        if (retval) {
            retval = true;
        } else {
            // Not handled here, let the parent activity try.
            if (super.onOptionsItemSelected(menuItem)) {
                retval = true;
            } else {
                retval = false;
            }
        }
        return retval;
    }

    @Override
    protected void onPause() {
        // Saves the first visible row and the list's player state on every pause.
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView iv;
        boolean show;
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                iv = trackInfoView.findViewById(R.id.title_text);
                if (iv != null) {
                    // An empty or null title shows track_has_no_title.
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    iv.setText(title);
                }
                final View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                show = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                if (show) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                final View albumDivider = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                show = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                if (show) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(android.view.View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                final View yearDivider = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                show = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                if (show) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                show = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                if (show) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                show = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                if (show) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; a scrollTo
                        // before measuring would not take effect.
                        final android.widget.ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // A live stream with a new URL gets a MetadataTask, and one matching lastBadUrl gets
            // StreamStatus.empty. An asset is read from its file descriptor, and anything else
            // goes to RemoteInfoTask. With no pending item, for example after recreation, the
            // progress dialog is just removed.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live stream is queried only when its URL differs from lastBadUrl;
                    // otherwise only playlist data is shown.
                    if (isNewUrl(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        // Streams get their metadata from the stream server.
                        pendingItem = item;
                        // The task is stored before execute, so the dialog's cancel listener can
                        // reach it at once.
                        MetadataTask metadataTask = new MetadataTask(new TrackFetchCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        // Same URL as the last failed request: show only the playlist data.
                        showTrackInfo(pendingItem, StreamStatus.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fromUri = item.uri;
                            // Example: folder "Radio39884/radio_playlist_287246_130378_39884" and
                            // URI "a.mp3" give
                            // "Radio39884/radio_playlist_287246_130378_39884/a.mp3"; a null or
                            // empty folder leaves the URI as it is.
                            String audioFolder = playlist.folder;
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                fromUri = audioFolder + "/" + fromUri;
                            }
                            assetTask.execute(getAssets().openFd(fromUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                // Posted, so the dialog swap runs after this prepare call has
                                // returned.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);

                                        // Use the relevant data from the playlist for detailed track info.
                                        trackInfoTitle = item.title;

                                        // Shoutcast is only for streams.
                                        trackInfoShoutcast = "";

                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
                    setSoundAsType(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
                    setSoundAsType(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
                    setSoundAsType(pendingTrackIndex, SOUND_TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only an expandable list reacts. An EXPANDED status expands again, SAVED loads with a
        // one-day max age, and any other status leaves the list alone.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Expand or reload the playlist depending on its last saved status.
            PlaylistStatus status = Radio39884_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(BUNDLE_KEY_PENDING_ITEM, pendingItem);
        }

        savedInstanceState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadUrl);

        // Show track info dialog if it was visible when the bundle was saved.
        savedInstanceState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View iv = trackInfoView.findViewById(R.id.scrollview);
            if (iv != null) {
                trackInfoScrollY = iv.getScrollY();
                savedInstanceState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(BUNDLE_KEY_START_ANIM_WHEN_ACTION_READY, progressPendingWhenReady);
        savedInstanceState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // The service is bound once, guarded by bindPending, and each receiver is registered only
        // if it is null. onStop undoes each step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((serviceBound == false) && (bindPending == false)) {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and PLAYER_TYPE 3.
            Intent intent = new Intent("com.mivorio.dev130378.app287246.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for playback state changes of the audio service.
        if (audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
            // arrive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app287246.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding. The sync task is cancelled, the service unbound and the receivers
        // unregistered. The title and bar views are dropped, and the refresh progress is
        // collapsed.
        super.onStop();

        if (playlistExpandable && (Radio39884_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is paired with the bind in onStart, also while it is still pending; both flags
        // reset so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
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

        // Allow GC of views.
        trackTitleView = null;
        // With the bar gone, progressUpdater and the position broadcasts update only the time text
        // until the bar is looked up again.
        progressBar = null;

        hideRefreshAction();
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared helper with the "material" argument.
        return navigationChecker.isParentReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultIconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Change color of the media control bar at the bottom of the page.
            android.widget.LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Also the layout holding the music_controls stub and the recycler that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    /*
     * Apply the control colors, taken from the toolbar theme when no color is given.
     */
    private void applyThemeColors(int color) {
        // -1 asks for the text color of the toolbar theme swatch. When the theme attribute does
        // not resolve (id 0), primaryColor keeps its earlier value, 0xDFFFFFFF by default. The
        // play, pause and stop icons and the two labels are tinted with it.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getSwatch(this, themeId), primaryColor);
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView counterText = findViewById(R.id.time_current);
        if (counterText != null) {
            counterText.setTextColor(primaryColor);
        }
        iv = findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Show a permission explanation with OK and Cancel buttons.
     */
    private void showPermissionDialog(String text, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button argument.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /*
     * Request permission to change system settings, then re-request Ringtone, Notification or
     * Alarm permissions, as appropriate.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult carries on from there; Cancel or dismiss clears the pending pair.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(android.content.DialogInterface dialog, int button) {
                switch (button) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app287246"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(android.content.DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /*
     * Show a status message, reusing a single toast.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily; when it is absent the text is dropped.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /*
     * Set the track at the given index as ringtone, alarm or notification sound.
     */
    private void setSoundAsType(int index, int soundType) {
        // The checks run in order: storage mounted, list present, index valid, not a live stream,
        // then telephony for ringtones. The item, the playlist folder and the type go to
        // SetRingtoneService, and its result broadcasts reach SetRingtoneReceiver.
        String msg;
        String storageState = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (soundType != SOUND_TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is saved in the bundle
        // and applied later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The local index moves even when no service is bound. The play intent is sent only when the
     * adapter returns an item and the service is present.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", index);
            startService(intent);

            // Look the title view up again on the next update.
            trackTitleView = null;
            // When not bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls; when bound, they refresh now.
            if (serviceBound == false) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /*
     * Sync the title, time and buttons with the audio service.
     */
    void refreshPlaybackUi() {
        // Acts only when the service plays this list. The title is rewritten only while
        // trackTitleView is null, which is why playTrack clears it. The one-second progress loop
        // starts when the service is playing.
        if ((audioService != null) && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /*
     * Hand a newly loaded playlist to the audio service, keeping the current track if the
     * service is playing from the same list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service holds a list that is not equivalent to the current one, the update
        // stops unless isSamePlaylist matches the new list. The service's index is kept if it
        // still points at the playing item; otherwise the playing item is searched for in the new
        // list, first by item and then by URI.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 2 but the playing item sits at 5 in the new
                    // list, so indexOf returns 5. When neither search finds it, the index stays -1
                    // and the new list's index is left alone.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists are equivalent, so the adapter
                // reflects the service.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static String getAnalyticsEventName() {
        // Always returns "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * A list with this screen's settings is stored as the manager's current list. The EXPAND
     * intent carries the four resource array ids, the file name and a save-afterwards flag. The
     * result comes as PLAYLIST_EXPANDED or ERROR, and progress shows on the refresh action until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio39884_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio39884/radio_playlist_287246_130378_39884";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio39884_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", R.array.Radio39884_track_files);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio39884_track_titles);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio39884_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio39884_track_types);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39884_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress on the refresh action while expanding.
        showRefreshAction();
    }

    /*
     * Get the current shuffle mode from the appropriate source.
     */
    private Playlist.PlayMode getPlaylistMode() {
        // The saved preference comes first, then the local list, then the service, with SEQUENTIAL
        // as the default. valueOf throws if the stored name matches no constant.
        String savedMode = getAudioPreferences().getString(BUNDLE_KEY_PLAYLIST_MODE, null);
        Playlist.PlayMode playMode = (savedMode != null) ? Playlist.PlayMode.valueOf(savedMode) : null;

        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playMode;
            } else {
                if (audioService != null) {
                    playMode = audioService.getPlayMode();
                } else {
                    playMode = Playlist.PlayMode.SEQUENTIAL;
                }
            }
        }
        return playMode;
    }

    private void savePlaylist() {
        // The list is handed over through the manager's static current playlist before the SAVE
        // intent. The PLAYLIST_SAVED reply is received but changes nothing.
        Radio39884_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.action.SAVE", null, this, Radio39884_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39884_playlist.json");
        startService(intent);
    }

    /*
     * Save list scroll index, playback state and track so it can be restored.
     */
    private void savePlaybackState() {
        // The first fully visible row is saved, or 0 when none is (-1). The list's state name and
        // current index are saved only when a list exists.
        if (layoutManager != null) {
            SharedPreferences prefs = null;
            SharedPreferences.Editor editor = null;

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(BUNDLE_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(BUNDLE_KEY_PLAYER_STATE, playlist.state.name());
                        editor.putInt(BUNDLE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * forceLoadAge is passed to the manager as MAX_AGE_MILLISECS; the loaded list comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long forceLoadAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.action.LOAD", null, this, Radio39884_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39884_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", forceLoadAge);
        startService(intent);
    }

    // True when the cached file exists on disk.
    private boolean isInCache(String fileName) {
        // False without a bound cache service or a file name; otherwise it checks the service's
        // path for the name on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app287246.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's list, reset repeat to OFF, reapply the saved
     * play mode, sync with the service and redraw. LOADED then saves the list and refreshes the
     * controls and blinker, while EXPANDED ends the refresh progress. NOT_LOADED falls back to
     * expansion, and an ERROR_EXPANDING status also ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;

            if ("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old local list.
                boolean serviceNeedsUpdate = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Shuffle and repeat modes are not saved in the playlist file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlaylistMode();
                loadedPlaylist = Radio39884_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    savePlaylist();

                    if (serviceNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Sync the play/pause button and the label with the service.
                    refreshPlaybackUi();
                    if ((audioService != null)
                            && isPlaybackActive()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expansion rebuilds the list from resources and, through SAVE_AFTER_EXPANDING,
                // writes the file.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceNeedsUpdate = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Shuffle and repeat modes are not saved in the playlist file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlaylistMode();
                loadedPlaylist = Radio39884_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    if (serviceNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMsg = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS"); // Enum as a string.
                if (statusMsg != null) {
                    // valueOf throws IllegalArgumentException when the extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Expansion stopped; stop the progress indicator.
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Events are dropped unless the service plays this list. State changes update the title, time,
     * buttons and blinker, then redraw the rows. Position events set the bar and time, text events
     * set the title, and error events show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int seekPosition;

            // Ignore events unless the service is playing this activity's playlist.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);
                switch (serviceState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // The blinker is stopped and the label forced visible, since its last
                        // toggle may have hidden it.
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }

                        // A stop clears the title unless it already reads no_track.
                        if ((statusText != null) && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // Paused is the only state that starts blinking; Preparing, Stopped
                            // and Playing stop it.
                            blinker.start();
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The SEEK_POSITION extra defaults to 0; without a bar only the time text
                    // changes.
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
            }
            else if ("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title is not
                // no_track, the title is blanked instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                    // Don't reset track title name if did not actually start playing.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app287246.broadcast.ERROR".equals(action)) {
                String statusMsg = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE");
                if (statusMsg != null) {
                    // The error message replaces the title text.
                    setTrackTitle(statusMsg);
                }
            }
        }
    }

    /**
     * In the background it reconciles each list item's cache record with the file on disk and,
     * when a service is present, with the player. It returns whether anything changed, and
     * onPostExecute then redraws. It reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio39884 activity;
        CacheSyncTask() {}
        @Override
        protected final void onCancelled() {}
        @Override
        protected final Object doInBackground(Object[] items) {
            boolean changesMade = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean isCacheEnabled = CachePrefs.isCacheEnabled();
                boolean isAutoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean activityListMatchesAudioService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in as the current item when the service plays
                    // another list.
                    AudioItem currentAudioItem = activityListMatchesAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int activityPlaylistSize = activity.playlist.size();
                    for (int i = 0; i < activityPlaylistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem iAudio = activity.playlist.getItem(i);
                        if (iAudio == null) {
                            continue;
                        }
                        String url = iAudio.uri;
                        boolean playerItemMatchesItemInList = iAudio.isSameAs(currentAudioItem);

                        // Only URLs the cache service tracks are checked; untracked items are left
                        // as they are.
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // A downloaded item whose file is gone, or whose cache is disabled, is
                            // marked as not downloaded.
                            if (cacheItem.downloaded) {
                                // A downloaded item must still have its file.
                                boolean isPresent = isCacheEnabled && activity.isInCache(cacheItem.fileName);
                                // A record flagged downloaded whose file is missing, or whose
                                // cache is disabled, is unflagged.
                                if (isPresent == false) {
                                    activity.cacheService.markDownloaded(url, false);
                                    changesMade = true;
                                }
                            } else {
                                // A record in the DOWNLOADED state without the flag gets the flag
                                // when its file is present, or is reset to NONE when it is not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPresent = isCacheEnabled && activity.isInCache(cacheItem.fileName);
                                    if (isPresent) {
                                        activity.cacheService.markDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded only with auto-download on and only when
                            // they are downloadable, non-live items. PLAYING or STREAMING records
                            // that are not the player's current item become STOPPED.
                            if (isAutoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (iAudio.isDownloadable() && !iAudio.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(iAudio.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!activityListMatchesAudioService || !playerItemMatchesItemInList) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                        }

                        // Mirror the player state on the current item.
                        if (activityListMatchesAudioService && playerItemMatchesItemInList) {
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves the record
                            // alone.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changesMade = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changesMade = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is checked. changesMade is set for each
                    // tracked item that reaches the end without a continue.
                    int activityPlaylistSize = activity.playlist.size();
                    for (int i = 0; i < activityPlaylistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem iAudio = activity.playlist.getItem(i);
                        if (iAudio == null) {
                            continue;
                        }
                        String url = iAudio.uri;

                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.downloaded) {
                                boolean isPresent = isCacheEnabled && activity.isInCache(cacheItem.fileName);
                                if (isPresent) {
                                    continue;
                                }
                                activity.cacheService.markDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean isPresent = isCacheEnabled && activity.isInCache(cacheItem.fileName);
                                if (isPresent) {
                                    activity.cacheService.markDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changesMade = true;
                        }
                    }
                }
            }
            // Boxed, because the raw AsyncTask returns Object.
            return new Boolean(changesMade);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changesMade = (Boolean) o;
            // A cancelled task, for example one cancelled in onStop, skips the redraw, as does a
            // run that changed nothing.
            if (!isCancelled() && changesMade && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

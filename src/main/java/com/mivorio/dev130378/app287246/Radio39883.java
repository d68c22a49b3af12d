/*
 * Runs a radio and audio playlist screen: it builds or loads a Playlist, shows it in a
 * RecyclerView and drives a bound AudioService through intents for play, pause, stop and track
 * changes. onCreate either builds the list straight from resource arrays or asks
 * Radio39883_PlaylistManager to load or expand a JSON file; the result comes back as a local
 * broadcast that PlaylistManagerReceiver picks up once onStart has registered it. onStart binds
 * the audio service and registers three receivers, and onStop undoes both and saves an expandable
 * list. Per-row context menu actions cover track info dialogs, sharing, cache downloads and
 * setting a ring tone, which may take a permission round trip that carries its request in
 * permissionRequestCode and permissionRequestParam. The fields playlist, audioService and
 * cacheService are shared by nearly every method and may each be null at any time, so most paths
 * check them first.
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
 * Receives clicks on its own control buttons, plus row clicks and row context menus from
 * PlaylistAdapter, which is created with this activity as both listeners in setupPlaylistAdapter.
 */
public class Radio39883 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * 0xffffffff is the int -1 and marks that no label id has been looked up yet; onCreate
     * replaces it through AppLabels.getLabelId, and both share paths use it for their fallback
     * text.
     */
    int appLabelId = 0xffffffff;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper navigationHelper =
            new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than being coded here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio39883_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lowercases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id carries the playlist index of the row and the group id selects the action;
     * onTrackContextMenu adds groups 1 to 4 and 6, and the other group numbers are handled here
     * too.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackId = item.getItemId();
        // An id of -1 is not a row index, so such items go to the base class instead of being read
        // as track -1.
        if (trackId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 set the track as ring tone, notification sound or alarm; the group
            // number doubles as the request code that applySoundWithPermission maps to a
            // RingtoneManager type. Without write-settings access the system settings screen is
            // opened first and onActivityResult resumes the request. When the matching flag is
            // false the case breaks and the method still returns true at the end.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, trackId);
                    } else {
                        requestWriteSettingsPermission(1, trackId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, trackId);
                    } else {
                        requestWriteSettingsPermission(2, trackId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, trackId);
                    } else {
                        requestWriteSettingsPermission(3, trackId);
                    }
                    return true;
                }
                break;
            case 4:
                // Share builds its text with describeTrack; a missing playlist or item shows a
                // toast instead, and in that case, or when sharing is off, the break reaches the
                // final return true without starting anything.
                Intent shareIntent = null;
                if (shareAllowed) {
                    String subject = "";
                    int errorMessage = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            subject = describeTrack(audioItem);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }
                    if (errorMessage == 0) {
                        if (subject.length() == 0) {
                            subject = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                    } else {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            // trackInfoItem must be set before showDialog, because onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO reads it to decide which fetch task to start.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackId);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Download-then-play, for downloadable non-live items only. A PendingIntent for the
            // AudioService PLAY action carries the index, player type, playlist id, manager
            // prefix, title and a nested PendingIntent that reloads the playlist file, and the
            // cache download fires it when finished.
            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackId);
                    if (trackItem != null) {
                        if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Separate IdGenerator request codes are needed because PendingIntent
                            // matching ignores extras: reusing a code with flags 0 would hand back
                            // an earlier PendingIntent with its old track index.
                            int requestId = IdGenerator.next();
                            Playlist listBeingCached = playlist;
                            String trackTitle = trackItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app287246.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", trackId);
                            playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
                            if (listBeingCached != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_ID", listBeingCached.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_MANAGER_PREFIX", Radio39883_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev130378.app287246.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio39883_PlaylistManager.createLoadIntent(this, "Radio39883_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntentPending = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (playIntentPending != null) {
                                // With a bound cache service the download is started directly;
                                // otherwise AudioCacheService is started with the DOWNLOAD action
                                // and the same URI, autoplay flag and play intent as extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(trackItem.uri, false, true, playIntentPending);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT", playIntentPending);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            }
            // Groups 14 and 15 do the same thing: select the row and play it.
            case 14:
            case 15: {
                playTrack(trackId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause applies only when the service holds this playlist and the row is its current
            // track; any other row is consumed with no effect.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isMyList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isMyList && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    return true;
                }
                return true;
            // Stop follows the same rule as pause: only the current track of this playlist in the
            // service can be stopped from its row.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isMyList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isMyList && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    return true;
                }
                return true;
            // Reset: for the current track, playback is reset and its cache progress set to 0; for
            // any other row only the progress is cleared, which needs a bound cache service. The
            // list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isMyList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean changed = false;
                    if (isMyList && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getEntry(trackId), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getEntry(trackId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Download without autoplay, for downloadable non-live items, through the bound cache
            // service or an AUTOPLAY false intent to AudioCacheService.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            // Cancelling a download has no intent fallback, so it does nothing while the cache
            // service is not bound.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackId);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                }
                return true;
            // Deletes the cached copy of the row's file, directly or through the DELETE action
            // when the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackId);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app287246.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app287246.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break, meaning their action was disallowed or failed; the
        // click is still reported as consumed.
        return true;
    }

    /**
     * Dialog ids for the managed showDialog and onCreateDialog pair: this one holds the finished
     * track info, and the next one is the progress dialog shown while it is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set by audioConnection when the bind completes and cleared in onDestroy; null before the
     * first connection, so every use checks it.
     */
    private AudioService audioService;

    /**
     * Set by cacheConnection; while null, cache actions fall back to starting AudioCacheService
     * with intents.
     */
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or index 0 with no playlist; nothing happens until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                startIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, previous and next go to the service;
            // otherwise only the local selection moves and the rows are redrawn, so nothing starts
            // playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                } else {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistOrder() == Playlist.PlayMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
            // the playlist's current mode.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Looked up lazily and set to null in playTrack and onStop; updatePlaybackUi writes the
     * now-playing text only while this is null, so clearing it forces a fresh title.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;

    /**
     * Both colours start as the same default and are replaced by applyThemeColors.
     */
    private int primaryColor = 0xdfffffff;

    private int secondaryColor = 0xdfffffff;

    /**
     * Set only by onToolbarSwatchReady and used as the background of the control bar.
     */
    private int toolbarColor;

    /**
     * Maps a RingtoneManager type to its display name. Any
     * other type throws IllegalArgumentException, so callers must pass only these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundName;
    }

    /**
     * Stores the request and track first so the permission callbacks can resume it. There are
     * three outcomes: a rationale dialog, a direct permission request whose answer goes to
     * onRequestPermissionsResult, or, when storage access is already granted, an immediate
     * setRingtoneFromItem. Codes 1 to 3 map to ring tone, notification and alarm; any other code
     * sets nothing but still clears the stored pair.
     */
    private void applySoundWithPermission(int requestCode, int trackId) {
        permissionRequestCode = requestCode;
        permissionRequestParam = trackId;
        // Storage access is checked before the item is handed to SetRingtoneService; writing
        // system settings was checked by the caller.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Positive asks again with the stored request code; negative or cancel clears the
                // pair so no later callback acts on a stale track.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio39883.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestParam = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestParam = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int ringtoneType;
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(trackId, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(trackId, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(trackId, ringtoneType);
                    break;
            }
            // Cleared after use so a later onActivityResult does not apply the same sound a second
            // time.
            permissionRequestCode = -1;
            permissionRequestParam = -1;
        }
    }

    /**
     * An argument of -1 (0xffffffff) means derive the colour from the toolbar theme: primaryColor
     * becomes the colour that contrasts with the toolbar background. If the theme has no toolbar
     * id, primaryColor keeps its earlier value. Any other argument is used as is. The result tints
     * the play, pause and stop icons and colours the title and time text.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == 0xffffffff) {
            int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                backgroundColor = ThemeUtils.getContrastingColor(ThemeUtils.getBackgroundColor(this, toolbarId));
                primaryColor = backgroundColor;
            }
        } else {
            primaryColor = backgroundColor;
        }

        // secondaryColor starts as primaryColor and becomes a blend of the toolbar background and
        // primaryColor when a toolbar theme exists.
        secondaryColor = primaryColor;

        int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.getBackgroundColor(this, toolbarId), primaryColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Locals with the same names as the trackTitleView and currentTimeView fields, so these
        // lookups leave the cached field references unchanged.
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Opens the system screen where the user grants this package the right to change system
     * settings; the answer comes back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS,
     * which replays the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackId) {
        permissionRequestCode = requestCode;
        permissionRequestParam = trackId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" scheme names this application id so the settings screen
                        // opens on its own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app287246"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestParam = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestParam = -1;
            }
        });
    }

    /**
     * -1 means no pending request; onActivityResult replays a request only when both this and
     * permissionRequestParam differ from -1.
     */
    private int permissionRequestCode = -1;

    private int permissionRequestParam = -1;

    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The first failing check picks the message: external storage must be mounted, a playlist must
     * exist, the index must be valid with an item, the item must not be a live stream, and a ring
     * tone needs telephony. On success SetRingtoneService gets the item, folder and type, and its
     * outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackId, int sound) {
        int errorMessage = 0;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            errorMessage = R.string.unable_to_set_no_external_storage;
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackId) ? playlist.getItem(trackId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        errorMessage = R.string.unable_to_set_live_stream;
                    } else if (!hasTelephony() && sound == RingtoneManager.TYPE_RINGTONE) {
                        errorMessage = R.string.unable_to_set_ringtone_on_wifi;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_TYPE", sound);
                        startService(intent);
                    }
                } else {
                    errorMessage = R.string.error_could_not_get_selected_item;
                }
            } else {
                errorMessage = R.string.error_no_playlist;
            }
        }
        // The live-stream and storage messages take the sound type name as a format argument; the
        // others have none.
        if (errorMessage != 0) {
            String message = null;
            if (errorMessage == R.string.unable_to_set_live_stream) {
                message = getString(errorMessage, getSoundTypeName(sound));
            } else if (errorMessage == R.string.unable_to_set_no_external_storage) {
                message = getString(errorMessage, getSoundTypeName(sound));
            } else {
                message = getString(errorMessage);
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With these initial values onTrackContextMenu adds neither the ring tone, notification nor
     * alarm entry, and groups 1 to 3 in onContextItemSelected fall through to the final return.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the row Share entry; showShareAction decides whether the toolbar Share
     * item stays in the options menu.
     */
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * Finds the view on first use and ignores the call if the layout has no time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects the row, then takes the item from the adapter rather than the playlist and does
     * nothing without an item or a service. The service gets this playlist and a PLAY intent with
     * the index. If not yet bound, it binds with the same intent and onServiceConnected updates
     * the UI; otherwise the UI is updated at once.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        AudioItem audioItem = null;
        // The cast holds because setupPlaylistAdapter installs only PlaylistAdapter instances.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackId);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev130378.app287246.extra.TRACK_INDEX", trackId);

                startService(startIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                    // We'll call updatePlaybackUi once the service connects.
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Binds with the START action and player type 3 when neither bound nor binding, so a repeated
     * onStart does not bind twice. Each receiver is created and registered only while its field is
     * null, and onStop nulls them, which keeps registration one-to-one. broadcastManager must
     * already exist, which onCreate ensures.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app287246.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app287246.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // On a first start audioService is still null here, so this does nothing until
        // audioConnection calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels background work, unbinds, unregisters the three receivers, drops cached views and
     * collapses the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saveList = true;
            if (Radio39883_PlaylistManager.isSavingOrExpanding(this)) {
                saveList = false;
            }
            if (saveList) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            // The connection is registered with the system at the bindService call, so it is
            // unbound even if onServiceConnected has not arrived yet.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * Assumes telephony unless the TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * tablet without phone hardware.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private AudioCacheApi cacheApi;

    /**
     * A colour of 0xffffffff leaves the control bar background unchanged; the text colour always
     * goes to applyThemeColors, where 0xffffffff triggers theme derivation.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != 0xffffffff) {
            toolbarColor = color;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Collapses the refresh item's action view if the menu exists and clears the pending flag, so
     * onCreateOptionsMenu will not restart it.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app287246.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app287246.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True when the playlist is expanded from resource arrays by the manager and kept in the JSON
     * file; it decides saving in onStop, reloading in onRestart and whether the refresh action
     * exists, and is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Results of LOAD, EXPAND and SAVE requests sent to Radio39883_PlaylistManager, each handed
     * over through its static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Adoption is decided before playlist is replaced, because it compares the
                // service's list with the old one: it is true when the service has no list or
                // holds the same playlist.
                boolean adoptPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            adoptPlaylist = true;
                        }
                    } else { // No playlist in service yet
                        adoptPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlaylistOrder();
                // The loaded list gets repeat OFF and the saved play order, is synced with the
                // service, shown, and saved back so the file holds those modes.
                Playlist lastPlaylist = Radio39883_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncWithServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    savePlaylistFile();
                    if (adoptPlaylist) {
                        // audioService is non-null here, since adoptPlaylist can only be true
                        // inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused track of this list restarts the blinking time display after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the list is rebuilt from the resource arrays through the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except nothing is saved here, because expandPlaylist
                // asked the manager to save after expanding, and the refresh indicator is stopped.
                boolean adoptPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            adoptPlaylist = true;
                        }
                    } else { // No playlist in service yet
                        adoptPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = getPlaylistOrder();
                Playlist lastPlaylist = Radio39883_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncWithServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws on anything
                // else; only ERROR_EXPANDING has an effect, stopping the refresh indicator.
                String status = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Hands the newly loaded list to the service, keeping the track that is still playing selected.
    private void syncWithServicePlaylist(Playlist newList) {
        // Both callers assign playlist to newList first, so the equivalence test below compares
        // the service list with the new one. A list that is not the same playlist at all ends the
        // method without touching the service. Otherwise the playing track is kept selected, the
        // service's playback state is copied onto the new list, and the service takes it.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.checkConsistency is called before the comparison; its result is not used
                // here.
                Playlist.checkConsistency();
                if (!serviceList.isEquivalent(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // We are trying to guess the track that should still be playing
                    int assumedCurrentTrack = serviceList.getCurrentIndex();
                    // Make sure the track at that index matches the current service's clip
                    if (assumedCurrentTrack == -1
                            || !AudioItem.areSame(serviceList.getItem(assumedCurrentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            assumedCurrentTrack = newList.indexOf(currentItem);
                            if (assumedCurrentTrack == -1) {
                                assumedCurrentTrack = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            assumedCurrentTrack = -1;
                        }
                    }
                    if (newList.isValidIndex(assumedCurrentTrack)) {
                        newList.setCurrentIndex(assumedCurrentTrack);
                    }
                }

                // The state is copied only when the service already had a list.
                newList.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager reads the list from its static current playlist, so that is set before the SAVE
     * intent is started.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.action.SAVE", null,
                this, Radio39883_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39883_playlist.json");
        Radio39883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private PlayerType playerType = PlayerType.STREAM;

    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Key for lastBadUrl, which holds the URI of the last stream whose metadata could not be
     * read.
     */
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * The track info dialog's content: filled by showTrackInfo, saved in onSaveInstanceState,
     * restored in onCreate and drawn by onPrepareDialog; showingTrackInfo is cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    View trackInfoView;

    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady"; // boolean

    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction"; // boolean

    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and
     * onSaveInstanceState stores it so onCreate can tell a fetch was under way.
     */
    AudioItem trackInfoItem;

    /**
     * volatile because lastBadUrl is read and written from task callbacks as well as the main
     * thread.
     */
    volatile String lastBadUrl;

    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Ignores every broadcast while the service is not playing this activity's playlist, so
     * another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app287246.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app287246.extra.PLAYER_TYPE", 0);
                // STATE must be present and name a PlaybackState; valueOf throws on null or on an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Playing and Preparing stop the blinking and leave the time visible;
                    // Preparing also shows the service's now-playing text and resets the position
                    // to 0.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused makes the time blink until playback resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time, and clears the title unless it already
                    // shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so each shows the right playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app287246.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app287246.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev130378.app287246.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, new text is
                // blanked unless the title already shows the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev130378.app287246.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app287246.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without one changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Looked up lazily in the Stopped branch and nulled in onStop; progressUpdater falls back to
     * the time text while it is null.
     */
    private SeekBar seekBar;

    /**
     * Toggled on each blink so the time view alternates between shown and hidden.
     */
    private boolean timeVisible = false;

    /**
     * Bound to the thread that creates the activity, so runnables posted from fetch callbacks run
     * where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * maxAge is in milliseconds.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.action.LOAD", null,
                this, Radio39883_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39883_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * statusText mirrors what the title shows; it is saved in the instance state and checked
     * against the no-track text in the Stopped and now-playing branches.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Works only when the service is bound and holds this playlist. The title is taken from the
     * service only while trackTitleView is null, and a position of -1 shows as "0:00". While
     * playing, progressUpdater is scheduled after 1000 ms and keeps itself going; the buttons then
     * follow the playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();

                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Start updating the progress
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible; it is started when playback
     * pauses and stopped, with the view left visible, when playback plays, prepares or stops.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * The menu's refresh item; null until onCreateOptionsMenu runs and whenever refresh is not
     * offered.
     */
    private MenuItem refreshItem;

    /**
     * True while a refresh indicator is wanted but no menu item exists yet; onCreateOptionsMenu
     * starts it once the item exists, and it is kept in the saved state.
     */
    private boolean refreshProgress;

    /**
     * Whether the menu keeps the refresh item; set for expandable playlists in onCreate and kept
     * in the saved state.
     */
    private boolean needRefresh;

    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean configChanging;

    /**
     * Refreshes position and time once and reposts itself every 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop. It posts to whichever view is
     * present.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) { // Display the seekBar progress
                    int currentPos = audioService.getCurrentPosition();

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {    // Display the time progress (normal text view)
                    int currentPos = audioService.getCurrentPosition();

                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String statusText;

    /**
     * Pause shows, and play hides, only when playback is running and the service holds this
     * playlist; in every other case play shows. Views are looked up on first use.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing;
        showPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses isSamePlaylist rather than identity, so a reloaded copy of the same list still counts as
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called from fetch callbacks, so the work is posted to handler. Task and item are cleared
     * first so a later cancel of the progress dialog finds nothing to cancel. The progress dialog
     * is removed, the texts are built, and showDialog then calls onPrepareDialog to fill in the
     * result.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With no metadata, or the StreamStatus.empty() instance, only the item title is
                    // shown and the stream section is left empty.
                    if (trackInfo == null || trackInfo == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");
                        String songTitle = trackInfo.getSongTitle();
                        if (songTitle.length() > 0) {
                            // Example: title "Morning" and song title "FM One" give "Morning", a
                            // blank line, then "FM One".
                            trackInfoTitle = item.title + lineEnding + lineEnding + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online and zero as offline.
                        String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        String listeners = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);

                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);

                        String maxListeners = getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);

                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        trackInfoShoutcast = "" +
                                status + lineEnding +
                                listeners + lineEnding +
                                peakListeners + lineEnding +
                                maxListeners + lineEnding +
                                bitrate;
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; the description comes from the item and scrolling starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // This call's result is not used, and lastBadUrl is not updated here.
                    isNewUrl(item.uri);
                }
            });
        }
    }

    // The steps of showTrackInfo, for the tag callbacks Radio39883TrackInfoCallback and
    // Radio39883ShowTrackInfoRunnable.
    void unregisterTrackInfoListeners() {
        trackInfoTask = null;
    }

    void resetTrackInfoRequest() {
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null URI other than lastBadUrl; while lastBadUrl is null every non-null URI
     * counts as new.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Needs a bound cache service and a non-empty name, and asks the file system whether the file
     * exists at the service's path for that name.
     */
    private boolean isDownloadedToFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The new order goes onto this playlist and the service's list, and is stored as the enum name
     * under PLAYLIST_MODE, where getPlaylistOrder reads it back. commit writes synchronously, so
     * the value is on disk before the toast shows.
     */
    private void setPlaylistOrder(Playlist.PlayMode playMode, String message) {
        if (playlist != null) {
            playlist.playMode = playMode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.playMode = playMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setter rather than its list, then onto this playlist, and is
     * stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved
     * under listIndex by savePlaybackState. With a bound service it may auto-play: a requested
     * track plays when the service is stopped, or paused on a different list. autoPlayTrack is
     * consumed either way, and autoPlayFirst is cleared whenever the service exists.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio39883);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: the service is paused on this same list, so playThisTrack stays
                    // false and the user's paused track is not replaced; paused on another list,
                    // it is replaced.
                    boolean playThisTrack = audioService.isStopped();
                    if (!playThisTrack && audioService.isPaused()) {
                        if (!thisList) {
                            playThisTrack = true;
                        }
                    }
                    if (playThisTrack) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playThisTrack = audioService.isStopped();
                    if (!playThisTrack && audioService.isPaused()) {
                        if (!thisList) {
                            playThisTrack = true;
                        }
                    }
                    if (playThisTrack) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The scroll offset is read from the live dialog's scroll view, so a restored dialog reopens
     * at the same place; the other fields are saved as they are.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            // trackInfoItem is saved only while a fetch is pending; onCreate treats its presence
            // as a fetch in progress.
            outState.putParcelable(Radio39883.BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadUrl);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    int scrollY = scroller.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, scrollY);

                }
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshProgress);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Takes the service from ServiceBinder's reference, marks the bind complete and brings the UI
     * up to date. Then the playlists are reconciled: a non-empty service list for the same
     * playlist replaces ours, so both use one object, while an empty or missing one receives ours.
     * A service holding a different playlist is left alone. Finally any pending auto-play request
     * runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list is treated like no list, so it is replaced by this
                // activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean adoptPlaylist = playlist.isSamePlaylist(servicePlaylist);

                    if (adoptPlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(playlistLoop());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(playlistLoop());
                }
                // Auto-play here ignores the service state, unlike setupPlaylistAdapter; whichever
                // of the two runs first with both a playlist and a service consumes the request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Sets the service's current cache file and merges this activity's own cache file into
            // it.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Radio39883_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * One toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message == null) {
            return;
        }
        if (message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * by back or touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, listener);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        alertDialogBuilder.setOnCancelListener(cancelListener);
        alertDialogBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only the write-settings screen is handled here; with access granted the stored request
        // goes through applySoundWithPermission, which may still ask for storage access, and
        // without it the pair is cleared.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestParam != -1) {
                    applySoundWithPermission(permissionRequestCode,
                            permissionRequestParam);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestParam = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are those passed by applySoundWithPermission; a grant sets the stored
     * track as the matching sound. The pair is cleared in every case, including codes handled by
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestParam, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestParam, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestParam, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestParam = -1;
    }

    /**
     * Share is forced onto the toolbar when showShareAction is set; the refresh item exists only
     * for expandable playlists and picks up a refresh indicator that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each entry uses the playlist index as its item id and the action as its group id, which
     * onContextItemSelected decodes. An invalid index leaves the menu empty, and the ring tone
     * entry also needs telephony.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackId) {
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem trackItem = playlist.getItem(trackId);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none;
     * both requests are consumed by setupPlaylistAdapter or onServiceConnected.
     */
    private boolean autoPlayFirst;

    private int autoPlayTrack = -1;

    /**
     * Passed to setAutoPlay whenever the service is connected to this playlist.
     */
    private boolean playlistLoop() {
        return false;
    }

    /**
     * Runs in the background and brings the cache records of every row in line with the files on
     * disk and with what the service is playing. It reads activity fields directly and stops at
     * the next row once cancelled. The result tells onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio39883 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playingThisList) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            // A record flagged downloaded whose file is gone, or with auto caching
                            // off, loses the flag; a record in state DOWNLOADED without the flag
                            // gains it if the file exists and caching is on, and otherwise falls
                            // back to NONE.
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(autoCache && activity.isDownloadedToFile(cacheItem.fileName))) {
                                        activity.cacheService.markDownloaded(url, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoCache && activity.isDownloadedToFile(cacheItem.fileName)) {
                                            activity.cacheService.markDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded only when auto download is on and
                                // the item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !isPlayingItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The item now playing gets STREAMING, PLAYING or PAUSED from the
                            // service; when the service is neither playing nor paused the record
                            // is left as is.
                            if (playingThisList && isPlayingItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(url, state);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(autoCache && activity.isDownloadedToFile(cacheItem.fileName))) {
                                        activity.cacheService.markDownloaded(url, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoCache && activity.isDownloadedToFile(cacheItem.fileName)) {
                                            activity.cacheService.markDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A Boolean is returned because AsyncTask here is raw and passes results as Object.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean doRefresh = (Boolean) result;
            // Redraws only when something changed and the task was not cancelled in the meantime.
            if (!isCancelled() && doRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so setupPlaylistAdapter
        // can restore the scroll position later.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the top fully visible row, falling back to 0 when none is fully visible, plus the
     * player state and current index. A playlist with a null state would fail at name().
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // For example, with rows 3 to 9 on screen and row 3 partly cut off, 4 is stored.
        int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topPosition == RecyclerView.NO_POSITION) {
            topPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", topPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Runs on each showDialog. For the info dialog each section's heading, divider line and text
     * are shown with the text when it is non-empty and hidden together when empty; the title falls
     * back to a no-title string. For the progress dialog it starts the fetch, so every showing
     * fetches again.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream and description sections below all follow this
                    // same show-or-hide pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted so the saved scroll offset is applied after the new text
                                // has been laid out; scrolling earlier would be limited by the old
                                // content height.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the pending item. Live streams are queried only when their URI
            // differs from lastBadUrl; otherwise empty info is shown at once.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream whose URI equals lastBadUrl skips the network and shows empty info
                // at once.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask task = new MetadataTask(new Radio39883TrackLoadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Radio39883TrackInfoCallback(this, item);
                    // Assets are read through a file descriptor from the APK; the path is the
                    // folder plus "/" plus the file name, for example
                    // "Radio39883/radio_playlist_287246_130378_39883/a.mp3" for file "a.mp3", or
                    // the bare name when the folder is empty.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : "Radio39883/radio_playlist_287246_130378_39883";
                            String assetPath = fileName;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio39883.this,
                                                "File not found: " + item.uri,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are fetched remotely by their URI.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio39883.this,
                                    "No file for item",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int initialRotation = -1;

    /**
     * A fetch still running is cancelled so its callback finds nothing pending; the service
     * reference is dropped before the base class cleans up.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Raised only when the activity is being recreated for a configuration change; onPause
        // lowers it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expands the refresh item now if the menu exists; otherwise refreshProgress records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        boolean progressPending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        refreshProgress = progressPending;
    }

    /**
     * Sets up views, then restores state, then obtains the playlist. If the manager is idle, an
     * expandable list is loaded from its JSON file and any other list is built directly from the
     * resource arrays and shown. If the manager is busy, only the flags and refresh indicator are
     * set, and the result arrives through PlaylistManagerReceiver after onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio39883_activity_title);
        // The controls are inflated from a stub before any button lookups, which would return null
        // without it. An inflated id of View.NO_ID keeps the layout's own id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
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

        // improve performance because adapter
        // doesn't change the layout's size
        recyclerView = findViewById(R.id.recycler);
        // Every row has the same size, so the list size does not depend on adapter content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == 0xffffffff) {
            appLabelId = AppLabels.getLabelId(Radio39883.this);
        }

        boolean gettingTrackInfo = false;
        // A pending fetch counts as getting track info, and a saved title is put back on screen at
        // once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean(Radio39883.BUNDLE_START_PROGRESS_WHEN_ACTION_READY, false);
            needRefresh = savedInstanceState.getBoolean(Radio39883.BUNDLE_NEED_REFRESH_ACTION, false);
            playlistExpandable = savedInstanceState.getBoolean(Radio39883.BUNDLE_PLAYLIST_IS_EXPANDABLE, false);

        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Radio39883_PlaylistManager.isLoadingOrExpanding(Radio39883.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio39883_track_types, R.array.Radio39883_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A dialog being restored forces a fresh load with a max age of 0; otherwise a
                // file up to DateUtils.DAY_IN_MILLIS (86,400,000 ms) old may be used.
                loadPlaylistFile(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that is not expandable is built in place from the files, titles,
                // descriptions and types arrays, with the saved order, repeat OFF and the class
                // name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio39883/radio_playlist_287246_130378_39883";
                expander = expander.fromResources(this, R.array.Radio39883_track_files, R.array.Radio39883_track_titles, R.array.Radio39883_track_descriptions, R.array.Radio39883_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resource arrays.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio39883_track_types, R.array.Radio39883_track_files);
                playlistExpandable = expandable;
                needRefresh = expandable;
            }
            if (Radio39883_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The framework creates each managed dialog once and reuses it until removeDialog. The info
     * dialog keeps its inflated view in trackInfoView for onPrepareDialog, and OK or cancel clears
     * showingTrackInfo. Cancelling the progress dialog cancels the running fetch and removes the
     * dialog so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list the manager's stored status decides: EXPANDED triggers a new
        // expansion and SAVED a reload of a file up to a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio39883_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items go to the base class. The shuffle items change the order but still
        // report unhandled, so the base class sees them too.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Stop here has no playlist check, unlike the row stop action, so it stops whatever
            // the service is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            // Prefers the service's now-playing text, then adds the current item's web URI: text
            // "Song" becomes the listening_to sentence for "Song", a space, then the URI. With
            // nothing playing it describes this playlist's current item, and as a last resort the
            // app label.
            case R.id.share: {
                Intent shareIntent = null;
                String subject = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = describeTrack(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and state are saved before the list is rebuilt by the
                // manager.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The manager is seeded with a list carrying only the folder, modes and id, plus the resource
     * array ids to fill it from, and is asked to save after expanding. The refresh indicator runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio39883_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio39883/radio_playlist_287246_130378_39883";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio39883_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio39883_track_files);
        startIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio39883_track_titles);
        startIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio39883_track_descriptions);
        startIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio39883_track_types);
        startIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", "Radio39883_playlist.json");
        startIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshIndicator();
    }

    /**
     * Yields the order saved under PLAYLIST_MODE; the fallback chain runs only when none is saved.
     */
    private Playlist.PlayMode getPlaylistOrder() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // A saved name that is not a PlayMode makes valueOf throw.
        Playlist.PlayMode playMode = (savedMode != null) ? Playlist.PlayMode.valueOf(savedMode) : null;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playMode;
            } else if (audioService != null) {
                playMode = audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private SharedPreferences getPlayerPreferences() {
        // The preferences file is looked up by this fixed name and holds PLAYLIST_MODE and
        // REPEAT_MODE for the order and repeat setters.
        return getSharedPreferences("com.mivorio.dev130378.app287246.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Example: title "Night", album "Blue", no artist, year "1999" gives "Night (Blue, 1999)"; a
     * web URI is added after a space. Without a title the URI stands alone. The text is always
     * wrapped in the listening_to string, even when empty, as for a null item.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String trackName = item.title;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    text = trackName + " (";
                    if (hasAlbum) {
                        text += trackAlbum;
                        if (hasArtist) {
                            text += ", " + trackArtist;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        text += trackArtist;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                } else {
                    text = trackName;
                }
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }
}

package com.mivorio.dev130378.app287246;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * <p>
 * This service loads and optionally expands the loaded playlist. If an expanded version will be needed in the
 * future, set the extra {@link #EXTRA_SAVE_AFTER_EXPANDING} to true in the intent for the {@link #ACTION_EXPAND} action.
 */
public class Radio39883_PlaylistManager extends IntentService {
    /**
     * The action to load a specified playlist file.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.action.LOAD";
    /**
     * Expand the current playlist.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.action.EXPAND";

    /**
     * Save the current playlist.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.action.SAVE";

    /**
     * The action to cancel any current loading or expanding operation.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.action.CANCEL";

    /**
     * The parameter to specify the filename of the playlist.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME";

    /**
     * The extra parameter to specify the files resource to use for expanding a playlist.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The extra parameter to specify the titles resource to use for expanding a playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The extra parameter to specify the descriptions resource to use for expanding a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The extra parameter to specify the track types resource to use for expanding a playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The extra parameter to specify whether the expanded playlist is saved to the given filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The extra parameter carrying the status of this service in broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS";

    /**
     * The extra parameter carrying the ID of a playlist in broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The parameter for the LOAD action to specify that a saved playlist is considered stale after the
     * specified number of milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * A broadcast message indicating that the current playlist has been expanded.
     * The intent carries the ID of the new playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast message indicating that a playlist has been loaded.
     * The intent carries the filename and the ID of the loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast message indicating that no playlist could be loaded.
     * The intent carries the status of this service and the filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast message indicating that a playlist has been saved. The parameter <b>filename</b> is
     * returned as a string intent-extra.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * A broadcast message to signal an error, e.g. during saving a playlist. The intent carries
     * the status of this service and, if known, the filename and/or the playlist ID.
     */
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.broadcast.ERROR";

    // The status of this intent service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flag set when a cancel request has been received
    private volatile boolean cancelled = false;

    // Objects for loading and expanding playlists
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // The last successfully loaded or expanded playlist
    private static Playlist lastPlaylist;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the service, naming its worker thread.
     */
    public Radio39883_PlaylistManager() {
        super("Radio39883_PlaylistManager");
    }

    /**
     * Creates an intent for the action LOAD.
     * @param context   the application context
     * @param filename  the filename of the playlist to load
     * @return the intent which can be passed to startService()
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Only the LOAD extras are set here; ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL are
        // private and have no factory of their own.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio39883_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Loads a playlist and hands it to the audio service.
     * @param filename the filename to load
     * @param maxAgeInMillisecs the age after which a saved playlist is stale, or 0 for no limit
     * @return the loaded playlist, or null if loading failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
        // while load() runs on the worker thread.
        loader = new Playlist.PlaylistLoader();

        PlaylistStatus errStatus;
        Playlist playlist = null;

        if(loader != null) {
            try {
                // The time is taken before loading, so the age is measured against when the
                // request started and not when reading finished.
                final long startLoadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long fileAge = startLoadTime - loader.timestamp;
                    // A modification time in the future gives a negative age, which also counts as
                    // stale. Example: max age 86400000 and a file 90000000 ms old gives STALE, and
                    // no playlist is built.
                    if ((maxAgeInMillisecs > 0L) && ((fileAge < 0L) || (fileAge > maxAgeInMillisecs))) {
                        // Playlist is not up to date
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the playlist only when it is fresh; a stale,
                        // cancelled or failed load leaves its current playlist unchanged.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // On cancel this returns null without setting a status, so the status stays
                // LOADING unless the caller changes it; a loader error sets ERROR_LOADING.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            } catch (FileNotFoundException e) {
                // No saved playlist
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only when an exception was caught; the successful path returned above.
            setStatus(errStatus);
        }

        return playlist;
    }

    /**
     * Reads the status of this intent service
     * @param context the context
     * @return the status of this intent service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String PREFERENCE_NAME = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                // Found status in preferences
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix for intent actions of this service
     * @return the prefix for intent actions
     */
    static public String getActionPrefix() {
        // This must stay in line with the action constants, which all begin with this prefix.
        return "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves the playlist in a persistent file and broadcasts BROADCAST_PLAYLIST_SAVED
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist in
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing filename, or no playlist, counts as a save error; the error
        // broadcast then carries the filename only when it is not null.
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a later cancel or onDestroy acts on this saver rather
        // than on an earlier loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Send broadcast to tell current activity the save was successful
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of this service and stores it in the shared preferences
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The status is stored both in memory and in preferences, so static readers such as
        // isLoadingOrExpanding can see it from other components.
        this.status = status;
        final String PREFERENCE_NAME = "com.mivorio.dev130378.app287246.Radio39883.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     * @param filename either the name of a playlist file being acted upon, or null
     * @param plid either the ID of a playlist being acted upon, or null
     */
    private void broadcastError(String filename, String plid) {
        // Send broadcast with extras filename and/or plid
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes into every error broadcast, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(plid != null) intent.putExtra(EXTRA_PLAYLIST_ID, plid);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the last successfully loaded or expanded playlist
     * @return the latest fully loaded playlist or null if none loaded
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Indicates whether the current intent service is expanding a playlist
     * @param context the context for retrieving the current status from SharedPreferences
     * @return true if expanding a playlist, else false
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether this service is loading a playlist
     * @param context the context for retrieving the current status from SharedPreferences
     * @return true if loading or expanding a playlist, else false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether this service is busy saving or expanding a playlist
     * @param context the context for retrieving the current status from SharedPreferences
     * @return true if saving or expanding a playlist, else false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Implements onDestroy in the parent class. If the current loader or expander are
     * still running, they are cancelled.
     */
    @Override
    public void onDestroy() {
        // A save that is in progress is deliberately not cancelled on destroy; only loading or
        // saving by a loader that is not in the SAVING status is cancelled.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            // The loader is still running, so cancel this operation
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            // The expander is still running, so cancel this operation
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Implements onHandleIntent in the parent class. This method should not be called
     * from outside this class.
     *
     * @param intent the intent specifying the action
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Loads a playlist from a file
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent; createLoadIntent always sets 0,
            // which means no age limit.
            long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);

            if((filename == null) || "".equals(filename)) {
                // No playlist file specified
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

            // Cancellation is checked after loading, so a cancelled load reports CANCELLED_LOADING
            // even if a playlist was built and already passed to the audio service.
            if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null) {
                if(playlist != null) {
                    // Loading a playlist was successful
                    // Send broadcast with extra plid
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is set only on success, so EXPAND and SAVE keep working on the
                    // previous playlist after a failed load.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // at the time of this call, lastPlaylist must already be set
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = lastPlaylist;
            if(originalPlaylist == null) {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The ID is taken before expansion, so error broadcasts name the original playlist.
            String plid = originalPlaylist.id;

            // Get resource ID's from the extras
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test; savePlaylist then rejects it and sends an
            // error broadcast.
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

            // Check for cancellation before expanding
            Playlist newPlaylist = null;
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else {
                if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander starts from the original playlist's arrays and adds the
                            // resource arrays to them.
                            expander.filenames = originalPlaylist.filenames;
                            expander.titles = originalPlaylist.titles;
                            expander.descriptions = originalPlaylist.descriptions;
                            expander.trackTypes = originalPlaylist.trackTypes;
                            newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            if((expander != null) && expander.isCancelled()) {
                // Expansion was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plid);
            } else if(newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service is told about the original playlist, not the new one.
                AudioService.onPlaylistExpanded(originalPlaylist);

                if(newPlaylist != null) {
                    // Expanding a playlist was successful
                    // Send broadcast with extra plid
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is replaced before any save, so a later ACTION_SAVE stores the
                    // expanded playlist.
                    lastPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if(saveAfterExpanding) savePlaylist(newPlaylist, filename);
            } else {
                // Expansion failed
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plid);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves the current playlist
            setStatus(PlaylistStatus.SAVING);
            // A null lastPlaylist here leads to ERROR_SAVING in savePlaylist.
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand
        }
    }

    /**
     * Overridden from Service
     *
     * @param intent The requested Intent passed to Context.startService(Intent).
     * @param flags Additional data about this start request. This can be 0 or a
     * combination of START_FLAG_REDELIVERY and START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to start.
     * @return the value returned by the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel loading and/or expanding
                cancelled = true;

                if (loader != null) {
                    // Try to cancel the loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Try to cancel the expander
                    expander.cancel();
                }
                // stopSelf ends the service after the intent that is running now; onDestroy then
                // cancels a loader or expander that is still active.
                stopSelf();
            }

        }
        // The cancel intent is still queued by the superclass, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

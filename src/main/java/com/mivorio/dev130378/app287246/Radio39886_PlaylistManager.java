package com.mivorio.dev130378.app287246;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An <p>IntentService</p> subclass for operations involving the loading, expansion and
 * saving of playlists on a background thread.
 * <p>All operations are initiated by starting the service with a specific
 * <p>Intent.action</p> value to indicate the operation to be carried out:
 * <dl>
 *   <dt><code>com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.action.LOAD</code></dt>
 *   <dd>Load a playlist from a file.</dd></br>
 *   <dt><code>com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.action.EXPAND</code></dt>
 *   <dd>Expand the current playlist from string array resources.</dd></br>
 *   <dt><code>com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.action.SAVE</code></dt>
 *   <dd>Save the current playlist to a file.</dd></br>
 *   <dt><code>com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.action.CANCEL</code></dt>
 *   <dd>Cancel running operations and stop the service.</dd>
 * </dl>
 * <p>Results are reported through local broadcasts.</p>
 */
public class Radio39886_PlaylistManager extends IntentService {
    /**
     * Set only from onStartCommand on a CANCEL intent and never cleared, so once set every later
     * LOAD or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;                 // Global all-the-way cancellation.
    private volatile Playlist.PlaylistLoader playlistFile;        // Reference to currently active full playlist being loaded/saved.
    private volatile Playlist.PlaylistExpander expander;         // Reference to currently active playlist expander.
    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, and SAVE
     * and EXPAND read it.
     */
    private static Playlist currentPlaylist;                   // Reference to the current playlist.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Kept in memory for broadcasts and onDestroy; setStatus also writes it to preferences so the
     * static is* helpers can read it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // The current manager status.

    public Radio39886_PlaylistManager() {
        super("Radio39886_PlaylistManager");
    }

    static public String getActionPrefix() {
        return "com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.";
    }

    /**
     * Creates an Intent specifying the action and parameters for loading
     * a playlist. There are no optional parameters.
     *
     * @param context      The Context to be used to uniquely identify the target IntentService class.
     * @param filePathName the pathname of the file from which to load the playlist.
     * @return A suitable Intent for loading a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filePathName) {
        Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.action.LOAD",
                null, context, Radio39886_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filePathName);
        // A max age of 0 turns the staleness check off in loadPlaylist; without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from a single file pathname.
     *
     * @param filePathName The pathname of the file to load.
     * @param maxAge       If the playlist file is more than this many
     *                     milliseconds old, do not load the file, return
     *                     <code>null</code> and set the status to <code>STALE</code>.
     */
    private Playlist loadPlaylist(final String filePathName, final long maxAge) {
        Playlist playlist = null;

        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark the
        // task cancelled from another thread.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long startLoadTime = System.currentTimeMillis();
                playlistFile.load(this, filePathName);
                if (playlistFile.isCancelled()
                        || playlistFile.isFailed()) {
                    // Stop if loading was cancelled or aborted; an aborted load is reported as
                    // ERROR_LOADING.
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Do not load if playlist was too old (if so required).
                long age = startLoadTime - playlistFile.timestamp;
                // Age is measured from when loading began. A negative age, meaning a file
                // timestamp in the future, also counts as stale. Example: maxAge 86400000 with a
                // file written 90000000 ms earlier gives STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before currentPlaylist is set, which happens later in
                // onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached only after an exception, so this is null and the status has already been set to
        // NOT_FOUND or ERROR_LOADING.
        return playlist;
    }

    /**
     * Reads manager status from preferences.
     *
     * @param context A suitable context.
     * @return Last-set value of status flag.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus statusFlag = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev130378.app287246.Radio39886.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            statusFlag = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusFlag;
    }

    /**
     * Save reference to current playlist.
     *
     * @param playlist A playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return The current playlist, if any.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context A suitable context.
     * @return Whether the last-set status is <code>EXPANDING</code>.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context A suitable context.
     * @return Whether the last-set status is <code>LOADING</code> or <code>EXPANDING</code>.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus statusFlag = readStatus(context);
        return statusFlag == PlaylistStatus.LOADING || statusFlag == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context A suitable context.
     * @return Whether the last-set status is <code>SAVING</code> or <code>EXPANDING</code>.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus statusFlag = readStatus(context);
        return statusFlag == PlaylistStatus.SAVING || statusFlag == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves a playlist to a file and broadcasts the result.
     *
     * @param playlist     The playlist to save.
     * @param filePathName The pathname of the file to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filePathName) {
        // A null playlist or a null or empty path skips saving and falls through to the
        // ERROR_SAVING broadcast.
        if (playlist != null && filePathName != null && !"".equals(filePathName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filePathName);
                // Broadcast playlist save.
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filePathName);
                // Sent through the local broadcast manager created in onCreate, so onCreate must
                // have run before any save.
                broadcastManager.sendBroadcast(intent);
                return;

            } catch (IOException e) {
                // File save exception. Fall through to report error.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the status name, so the status must be set before this call.
        broadcastError(filePathName, null);
    }

    /**
     * Sets the service status flag and saves to a preference.
     *
     * @param newStatus The status. Statuses are stored in a preference so
     *                  that they can be read back with {@link #readStatus}.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Save to shared preferences.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev130378.app287246.Radio39886.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the status can be read back right away on
                // another thread.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     *
     * @param filePathName The name of the file being loaded or saved, if any.
     * @param playlistId   A playlist identifier, if any.
     */
    private void broadcastError(final String filePathName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());
        if (filePathName != null) {
            intent.putExtra(
                    "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filePathName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Code to run when the IntentService is created. Obtains the
     * local broadcast manager reference.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Code to run when the IntentService is destroyed. Cancels a running
     * load and a running expansion.
     */
    @Override
    public void onDestroy() {
        // Close loader and/or expander.
        if (status != PlaylistStatus.SAVING) {
            // Do not stop saving operations.
            if (playlistFile != null
                    && (playlistFile.isRunning()
                    || playlistFile.isPending())) {
                // Setting the state is the only way the loader is cancelled here; load is expected
                // to check it.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Handles an Intent describing an operation requested for this IntentService.
     * <p>This method is invoked on the worker thread with a request to
     * process. Only one Intent is processed at a time, but the
     * processing happens on a worker thread that runs independently from
     * other application logic. So, if this code takes a long time, it
     * will hold up other requests to the same IntentService, but it will
     * not hold up anything else.
     *
     * @param intent Describes the desired operation. The operation is
     *               specified in the <code>Intent.action</code> value. All
     *               other extras are required for specific operations.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String singleFilePathName = intent.getStringExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is reported as ERROR_LOADING before any file access.
                if (singleFilePathName == null || "".equals(singleFilePathName)) {
                    // Handle file selection error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(singleFilePathName, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(singleFilePathName, maxAge);
                // Cancellation is checked first, so a playlist that loaded completely is still
                // thrown away if CANCEL arrived in the meantime.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Process cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(singleFilePathName, null);
                    return;

                } else if (loadedPlaylist != null) {
                    // Broadcast playlist load.
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load; cancelled, stale and
                        // failed loads keep the previous one.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(
                                "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", singleFilePathName);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast failure to load the playlist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(
                            "com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra(
                            "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", singleFilePathName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if ("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Playlist to be expanded.
                Playlist playlistToExpand = currentPlaylist;
                Playlist loadedPlaylist = playlistToExpand;
                String currentPlaylistId;

                // EXPAND works on whatever playlist is current, so a playlist must have been
                // loaded or set beforehand.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                currentPlaylistId = playlistToExpand.id;

                // Resource ids of the string arrays used for expansion.
                final int filesResource = intent.getIntExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID",
                        0);
                final int titlesResource = intent.getIntExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                final int descriptionsResource = intent.getIntExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int trackTypesResource = intent.getIntExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);

                // Optional extras: save the expanded playlist if a file name is given and saving is requested.
                final String filePathName = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
                // A null filename makes this check true, so whether a null path is saved depends
                // only on the flag; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filePathName)
                        && intent.getBooleanExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // So far, we have failed.

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // loadedPlaylist cannot be null here because a null current playlist already
                    // returned above.
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources r = getResources();
                    if (r != null) {
                        // Set up the expander.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
                        if (expander != null) {
                            final String[] files = r.getStringArray(filesResource);
                            final String[] titles = r.getStringArray(titlesResource);
                            final String[] descriptions = r.getStringArray(descriptionsResource);
                            final String[] trackTypes = r.getStringArray(trackTypesResource);
                            expander.details = loadedPlaylist.details;
                            expander.options = loadedPlaylist.options;
                            expander.extras = loadedPlaylist.extras;
                            expander.attributes = loadedPlaylist.attributes;
                            // The expander copies the source playlist's id, folder, details,
                            // options, extras and attributes, so the result keeps those values.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This also catches a CANCEL that arrived during expand; the result is dropped and
                // currentPlaylist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    // Expansion cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;

                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Broadcast expanded playlist.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    final String expandedPlaylistId = expanded.id;
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set current playlist to expanded playlist.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(
                                "com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filePathName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

            } else if ("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Intercepts the <code>Intent</code> passed to every
     * <code>startService()</code> call. If it requests cancellation,
     * signal cancellation and stop the service.
     *
     * @param intent  The Intent passed to whichever method was called.
     * @param flags   See {@link android.app.Service#onStartCommand(android.content.Intent, int, int)}.
     * @param startId See {@link android.app.Service#onStartCommand(android.content.Intent, int, int)}.
     * @return See {@link android.app.Service#onStartCommand(android.content.Intent, int, int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app287246.Radio39886.PlaylistManager.action.CANCEL".equals(action)) {
                // Setting the flags before stopSelf lets the worker see the cancellation on its
                // next check; onDestroy then cancels again, except during a save.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues CANCEL for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

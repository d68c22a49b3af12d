/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. Each outcome is reported through local broadcasts and through a status name kept in
 * private shared preferences. onHandleIntent dispatches on the action. LOAD reads a file through a
 * loader and stores the result as the static current playlist. EXPAND builds a new playlist from
 * four string-array resources around the current one and can then save it, and SAVE writes the
 * current playlist to a file. A CANCEL intent is handled in onStartCommand, before queuing, so it
 * reaches the operation that is already running.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio39880_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value given to writeStatus. It is volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread, and the error and
     * NOT_LOADED broadcasts copy it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread. Nothing resets it,
     * so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the running operation's worker so that onStartCommand and onDestroy, on the main
     * thread, can cancel it. A save also replaces this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by all service instances. A successful load or expand sets it, and EXPAND, SAVE and
     * getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio39880_PlaylistManager() {
        super("Radio39880_PlaylistManager");
    }

    // Used to create an intent for loading a playlist.
    static Intent createLoadIntent(Context context, String filepath) {
        // Builds an explicit intent aimed at this service. The max age of 0 makes loadPlaylist
        // skip the staleness check.
        Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.action.LOAD", null, context, Radio39880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filepath);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on a missing file, I/O error, cancellation, loader error or stale result, with
     * the status already written for each case except cancellation.
     */
    private Playlist loadPlaylist(String filepath, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The start time is taken before loading, so age measures the file's timestamp
                // against the moment loading began. For example, with a timestamp 10,000 ms
                // earlier and a max age of 86,400,000, the playlist is fresh. A timestamp in the
                // future gives a negative age and counts as stale.
                long loadStartTime = System.currentTimeMillis();

                loader.load(Radio39880_PlaylistManager.this, filepath);

                // A cancelled loader falls through without writing any status. onHandleIntent then
                // sees the cancellation and writes CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = loadStartTime - loader.timestamp;

                    // A max age of zero or less disables the staleness check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(Radio39880_PlaylistManager.this);
                        writeStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The prefix of this manager's actions and broadcasts; without its trailing dot it names the
     * preferences file used by readStatus and writeStatus.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Later EXPAND and SAVE requests work on whatever playlist was stored here last.
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when the status is not SAVING, so stopping the service in
        // the middle of a save lets the write run on.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String outputFilepath) {
        boolean isPlaylistSaved = false;

        // A null playlist or a null or empty path skips straight to the ERROR_SAVING branch below.
        if (playlist != null && outputFilepath != null && !"".equals(outputFilepath)) {
            writeStatus(PlaylistStatus.SAVING);
            // Replacing the field lets CANCEL and onDestroy reach this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(Radio39880_PlaylistManager.this, outputFilepath);

                    // SAVED is written only after save returns without an IOException.
                    writeStatus(PlaylistStatus.SAVED);
                    isPlaylistSaved = true;

                    Intent intent = new Intent();

                    intent.setAction("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", outputFilepath);

                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached both for rejected input and for an IOException. The error broadcast carries the
        // path, possibly null, and no playlist ID.
        if (!isPlaylistSaved) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilepath, null);
        }
    }

    /**
     * Sets the field first and then commits synchronously, so a readStatus call made after this
     * returns sees the new name.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers write the status before calling this.
     * The file and ID extras are added only when they are not null.
     */
    private void broadcastError(String filenameWithPath, String srcPlaylistId) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());

        if (filenameWithPath != null) {
            intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filenameWithPath);
        }

        if (srcPlaylistId != null) {
            intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", srcPlaylistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored name, not the field. Nothing clears that name, so they report
     * the last status written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so every broadcast path finds the
        // broadcaster set.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unrecognised action, including a CANCEL that was queued, does
        // nothing here.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the path is checked, so isLoadingOrExpanding reports
                // true for the whole load.
                writeStatus(PlaylistStatus.LOADING);

                final String filepath = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
                // Intents built without this extra get a one-day limit;
                // createLoadIntent always supplies 0, which turns the check off.
                long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty path ends the request with ERROR_LOADING and an error broadcast
                // that carries that path.
                if (filepath == null || "".equals(filepath)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                } else {
                    Playlist playlist = loadPlaylist(filepath, maxAgeInMillisecs);

                    // Cancellation wins over any result. The flag, the loader or the expander
                    // field each count on its own.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent isLoadedIntent = new Intent();
                            isLoadedIntent.setAction("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            isLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // that calls getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(playlist);
                            isLoadedIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filepath);
                            isLoadedIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(isLoadedIntent);
                        }
                    } else {
                        // The STATUS extra carries whatever loadPlaylist wrote, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent isNotLoadedIntent = new Intent();
                        isNotLoadedIntent.setAction("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        isNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        isNotLoadedIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());
                        isNotLoadedIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filepath);
                        broadcaster.sendBroadcast(isNotLoadedIntent);
                    }
                }
            } else if ("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist that an earlier load or setCurrentPlaylist
                // stored. Without one it writes ERROR_EXPANDING.
                final Playlist playlistToExpand = Radio39880_PlaylistManager.currentPlaylist;

                if (playlistToExpand == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlistToExpand.id;
                    Playlist playlist = null;
                    // An intent without one of these extras leaves the ID at 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filepath = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
                    // A null path passes this test. savePlaylist then rejects it and writes
                    // ERROR_SAVING after the expansion has succeeded.
                    boolean saveAfterExpanding = !"".equals(filepath) && intent.getBooleanExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any resource work, so a cancel that came first costs nothing
                    // further.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and folder and
                            // takes its title, author, description and image. expand and then
                            // build produce the new playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeIds = resources.getStringArray(trackTypesResId);

                                expander.title = playlistToExpand.title;
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;

                                playlist = expander.expand(files, titles, descriptions, trackTypeIds).build();
                            }
                        }
                    }

                    // A cancel during expand is checked before the result, so a partly built
                    // playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // static playlist has not yet been replaced.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (playlist != null) {
                            Intent isExpandedIntent = new Intent();
                            isExpandedIntent.setAction("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            isExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            isExpandedIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(isExpandedIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, and savePlaylist then
                        // overwrites the status with SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filepath);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.action.SAVE".equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // If no playlist is stored, savePlaylist writes ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(Radio39880_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping also leads to onDestroy, which repeats the cancellation for any loader
                // or expander still running.
                stopSelf();
            }
        }

        // CANCEL is still passed on and queued, and onHandleIntent ignores it because it matches
        // no handled action.
        return super.onStartCommand(intent, flags, startId);
    }

}

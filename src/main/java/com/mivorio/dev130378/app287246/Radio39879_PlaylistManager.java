/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and keeps it in the static loadedPlaylist. EXPAND builds a new playlist from
 * string-array resources named in the intent and can then save it, and SAVE writes loadedPlaylist
 * to a file. Each step records a PlaylistStatus both in the volatile status field and, through
 * setStatus, in private shared preferences, which the static readStatus helpers read from any
 * component. Results go out as local broadcasts carrying file name, playlist id or status extras,
 * while CANCEL is acted on in onStartCommand on the main thread so it can reach the loader and
 * expander mid-operation.
 */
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
 * This service loads a playlist from file, expands it
 * and saves it, reporting each step through local broadcasts.
 */
public class Radio39879_PlaylistManager extends IntentService {
    //
    // members
    //
    private static Playlist loadedPlaylist = null;
    /**
     * Loader of the current load or save; it is replaced on each one and read from the main thread
     * by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the latest EXPAND; it stays assigned after that intent ends, so a later LOAD
     * also reads its cancelled state.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before any expansion work.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    //
    // constructors
    //
    public Radio39879_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio39879_PlaylistManager");
    }

    //
    // static methods
    //
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.action.LOAD", null,
                context, Radio39879_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filePath);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent lacking this
        // extra gets one day instead.
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus committed to shared preferences, so it works from any
     * component without a service instance; with no stored STATUS it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
                PlaylistStatus status = PlaylistStatus.UNKNOWN ;
                SharedPreferences prefs = context.getSharedPreferences
                        ("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager", MODE_PRIVATE);
                if(prefs != null && prefs.contains("STATUS"))
                        status = PlaylistStatus.valueOf
                                (prefs.getString("STATUS",
                                        PlaylistStatus.UNKNOWN.name())) ;
                return status ;
    }

    /**
     * Every action and broadcast name in this class starts with this string; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE work on; successful LOAD and EXPAND runs
     * also overwrite it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist ;
    }

    private void savePlaylist(Playlist playlist,
                              String filePath)
    {
        // A null playlist, as with SAVE before any load, or a null or empty path fails at once
        // with ERROR_SAVING and an error broadcast.
        if(playlist == null || filePath == null ||
                "".equals(filePath))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        try
        {
            // Kept in playlistFile so CANCEL and onDestroy can reach the loader while the save
            // runs.
            playlistFile =
                    new Playlist.PlaylistLoader(playlist);
            if(playlistFile == null) return ;
            playlistFile.save(this, filePath);
            // SAVED is stored before the broadcast, so a receiver calling readStatus already sees
            // it.
            setStatus(PlaylistStatus.SAVED);

            // Notify any listeners that the playlist has been saved.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME",
                    filePath);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            // The status is set first because broadcastError sends the current status name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * Writes synchronously with commit so callers on other threads polling readStatus see each step
     * in order.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field keeps the status for this instance; the preference keeps it for the static
        // readers in other components.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences
                ("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled and is fresh enough;
     * every other outcome returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filePath,
                                  long maxPlaylistAge)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null)
        try {
            // The time is read before loading, so the load's own duration does not count toward
            // the file's age.
            long timeNow = System.currentTimeMillis();
            playlistFile.load(this, filePath);
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                long fileAge = timeNow - playlistFile.timestamp;
                // With a max age of one day (86,400,000 ms) and a file stamped 25 hours ago,
                // fileAge is 90,000,000, so the result is STALE; a timestamp in the future is also
                // stale, and a max age of 0 or less skips the check.
                if (maxPlaylistAge > 0 &&
                        ((fileAge < 0) || (fileAge > maxPlaylistAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistFile.toPlaylist(this);

                // FRESH is set only after conversion succeeds; a cancelled load leaves the status
                // at LOADING and a failed one sets ERROR_LOADING, and both return null.
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the new playlist here, before the LOAD branch broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fnfe)
        {
            // A missing file gets NOT_FOUND rather than ERROR_LOADING; this catch must precede the
            // IOException one because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the status first;
     * file name and playlist id are added only when not null.
     */
    private void broadcastError(String filePath,
                                String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());
        if(filePath != null)
            intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME",
                    filePath);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they report the last stored
     * status even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any loading or expanding still in progress,
        // unless a save is underway.
        boolean onDestroyFreePlaylistLoader = true ;
        if(status == PlaylistStatus.SAVING) onDestroyFreePlaylistLoader = false ;
        if(onDestroyFreePlaylistLoader && playlistFile != null &&
                (playlistFile.isLoading() || playlistFile.isSaving()))
        {
            // Setting the loader state to CANCELLED is how its load or save is told to stop, the
            // same as in onStartCommand.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, if it is still pending or running.
        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();

            // Actions that can be done as part of a single intent.
            if ("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the path is checked, so readers see the load begin even
                // when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");

                final long maxPlaylistAge = intent.getLongExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filePath == null || "".equals(filePath))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {


                    Playlist playlist = loadPlaylist(filePath, maxPlaylistAge);

                    // Don't broadcast an intent message if the playlist has been cancelled
                    // and is thus in its end-state
                    boolean cancelledLoading = (cancelled);
                    // Cancellation is taken from the flag or from the loader or expander state,
                    // since onDestroy cancels those without setting the flag.
                    if(!cancelledLoading && playlistFile != null && playlistFile.isCancelled())
                        cancelledLoading = true;
                    if(!cancelledLoading && playlistExpander != null && playlistExpander.isCancelled())
                        cancelledLoading = true;
                    if (cancelledLoading) {
                        // This overwrites whatever status loadPlaylist left behind.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else {
                        // Broadcast whether the playlist was loaded
                        // to any interested listeners.
                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get this playlist.
                            loadedPlaylist = playlist;
                            bi.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME",
                                    filePath);
                            bi.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID",
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(bi);
                        } else {
                            Intent bi = new Intent();
                            bi.setAction("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            bi.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS",
                                    status.name());
                            bi.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME",
                                    filePath);
                            broadcastManager.sendBroadcast(bi);
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expansion.
                final Playlist playlistToExpand = loadedPlaylist ;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id ;
                // Each resource id defaults to 0 when its extra is absent.
                final int filesResourceId = intent.getIntExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResourceId = intent.getIntExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResourceId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                final String saveFilePath = intent.getStringExtra(
                        "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
                // A null path passes this check; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(saveFilePath))
                        && (intent.getBooleanExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false));

                Playlist outPlaylist = null;
                // A CANCEL received earlier in this service instance stops the expansion before
                // any work.
                if (cancelled) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    // If resources are unavailable, outPlaylist stays null and the branch below
                    // reports ERROR_EXPANDING.
                    Resources resources = getResources();
                    if (resources != null) {
                        // do expensive operations
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                        if(playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descs = resources.getStringArray(descsResourceId);
                            String[] trackTypeStrs = resources.getStringArray(trackTypesResourceId);

                            // Metadata of the loaded playlist is copied onto the expander before
                            // expand is called.
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.imageUrl = playlistToExpand.imageUrl;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.category = playlistToExpand.category;

                            outPlaylist = playlistExpander.expand(files, titles,
                                    descs, trackTypeStrs).build();
                        }
                    }
                }

                // If calling method later cancels/stops this service,
                // onDestroy() will be called and will cancel any
                // ongoing operations in the playlist expander.
                if(playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast an intent message to notify any listeners.
                    broadcastError(null, playlistId);
                    return;
                }

                if (outPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified with the playlist the expansion started from.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (outPlaylist != null) {
                        // Broadcast an intent message to notify any listeners.
                        Intent bi = new Intent();
                        bi.setAction("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers calling getCurrentPlaylist see
                        // the expanded playlist.
                        loadedPlaylist = outPlaylist ;
                        bi.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID",
                                loadedPlaylist.id) ;
                        broadcastManager.sendBroadcast(bi);
                    }
                    // Saving comes after the EXPANDED broadcast, so listeners get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if(saveAfterExpanding)
                    {
                        savePlaylist(outPlaylist, saveFilePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast an intent message to notify any listeners.
                    broadcastError(null, playlistId);
                }

            } else if("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no loaded playlist
                // or no path.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME"));

            } else if("com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request, even while onHandleIntent is busy with an
     * earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        // Cancel requests are handled here, outside the worker thread,
        // because they might be interrupting operations in it.
        if (intent != null &&
                "com.mivorio.dev130378.app287246.Radio39879.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }

        // The CANCEL intent is still queued to the worker, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startID);
    }
}

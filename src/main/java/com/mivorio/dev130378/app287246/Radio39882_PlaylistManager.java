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
 * Runs one request at a time on a single worker thread; the status is mirrored to shared
 * preferences so other components can poll it without binding to the service.
 */
public class Radio39882_PlaylistManager extends IntentService {

    /** Current playlist - kept in memory, not stored in preferences */
    private static Playlist currentPlaylist;

    // References to the loader and expander objects - so they can be cancelled from a different thread
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while the
     * worker thread replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** Set to true if a CANCEL intent is received while the service is running */
    private volatile boolean cancelled;

    // Preference names
    private static final String PREF_NAME = "com.mivorio.dev130378.app287246.Radio39882.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Action prefix
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app287246.Radio39882.PlaylistManager.";
    // Intent Actions
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcast action strings
    private static final String BROADCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Extra names
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS";

    /** LocalBroadcastManager used to send broadcasts to this application */
    private LocalBroadcastManager broadcastManager;

    /** Current status - also stored in shared prefs so other instances can read it */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Default class constructor - note argument is a name given to the background thread */
    public Radio39882_PlaylistManager() {
        // The name is only used for the worker thread.
        super("Radio39882_PlaylistManager");
    }

    /**
     * Return the prefix for broadcast intent actions etc. in this app.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    // Static methods to support accessing the service from outside the service

    static boolean isLoadingOrExpanding(ContextWrapper cxt) {
        // Reads the persisted value, so a stale LOADING or EXPANDING can remain if the process
        // dies mid-operation.
        PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cxt) {
        return (readStatus(cxt) == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper cxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;  // Default to unknown
        SharedPreferences prefs = cxt.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant, so stored names must match the enum.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	
    // Static methods to build the intents to send to the service
    
    /**
     * Creates an intent to load the playlist from supplied file, with no max age
     * @param context the app context
     * @param filename name or path of file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Build the intent
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio39882_PlaylistManager.class);
        // Supply the filename argument 
        intent.putExtra(EXTRA_FILENAME, filename);
        // Supply additional argument
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    // Private helper methods to be called from the service

    /**
     * Write current status back to shared preferences
     */
    private void setStatus(final PlaylistStatus pls) {
        // Save the new status in a member variable
        status = pls;
        // Also write it to shared prefs so the status can be read from outside this instance
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, pls.name());
                // commit writes synchronously so a reader polling right after sees the new status
                // before the broadcast goes out.
                editor.commit();
            }
        }        
    }
    
    /**
     * Sends an error broadcast intent
     * @param filename the filename to inlcude, if any (may be null)
     * @param playlistId the playlistId to include, if any (may be null)
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status that was set just before this call, so setStatus must precede
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads playlist from local file - only if not older than the given max age
     * @param filename - name/path of playlist file
     * @param maxAgeMillis - max age of the playlist; zero or less means no limit
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when loading started, so slow file reads do not make a
                // playlist look older.
                final long startTime = System.currentTimeMillis();
                // Load the playlist from file
                loader.load(this, filename);
                // If the loader was neither cancelled nor failed, get the loaded playlist
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check the age of the playlist
                    long ageMillis = startTime - loader.timestamp;
                    // If no max age is set, or it is recent enough, then return it
                    if (maxAgeMillis <= 0l || (ageMillis >= 0l && ageMillis <= maxAgeMillis)) {
                        // Here's the loaded playlist
                        playlist = loader.toPlaylist(this);
                        // Success
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches the audio service; STALE leaves the result
                        // null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Tell the caller it's too old 
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
            	// File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // A cancelled load throws nothing and leaves the status at LOADING with a null
                // result.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        // Null or empty filename skips saving and ends in ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Instantiate a playlist loader/saver
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader != null) {
                    loader.save(this, filename);
                    saved = true;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        if (saved) {
            // Success
            setStatus(PlaylistStatus.SAVED);
            // Broadcast playlist has been saved
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    // Overrides of base class methods
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Store a link to the service's local broadcast manager for later use
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're not in the middle of the save operation
        if (status != PlaylistStatus.SAVING) {
            // Cancel background loader/saver
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Ask it to stop rather than interrupting the thread
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel background expander
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
    
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);

                // An empty or missing filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    // Do the loading
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // If cancelled (either by cancelling broadcast or CANCEL action on this service), or error, the playlist will be null
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
	                    if (playlist != null) {
	                        // Broadcast that the playlist has been loaded
	                        final Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Make the playlist available to the receivers of this intent
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
                    } else {
                        // Broadcast that the playlist has not been loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries FRESH, STALE, NOT_FOUND or ERROR_LOADING so receivers can tell
                        // why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Captured once so a concurrent setCurrentPlaylist cannot change the playlist
                // mid-expansion.
                final Playlist original = currentPlaylist;

                if (original != null) {
                    String originalId = original.id;
                    boolean saveAfterExpanding = false;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving may be requested with no name;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;
                    // If cancelled, don't bother with the expand operation
                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send the ID of the playlist to be cancelled
                        broadcastError(null, original.id);
                        return;
                    } else {
	                    final Resources resources = getResources();
	                    if (resources != null) {
	                        // Read the track arrays from the resources
	                	    expander = new Playlist.PlaylistExpander(original.id, original.folder);
	                	    if (expander != null) {
	                		    // A resource id left at its default of 0 makes getStringArray
	                		    // throw Resources.NotFoundException.
	                		    final String[] newFiles = resources.getStringArray(filesResId);
	                            final String[] newTitles = resources.getStringArray(titlesResId);
	                            final String[] newDescriptions = resources.getStringArray(descriptionsResId);
	                            final String[] newTrackTypes = resources.getStringArray(trackTypesResId);
		                    
		                        // Set additional params for the expanded playlist
		                        expander.description = original.description;
		                        expander.artwork = original.artwork;
		                        expander.subtitle = original.subtitle;
		                        expander.category = original.category;
		                    
	                            // Here's the expanded playlist - could be null
                                playlist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
	                	    }
	                    }
                    }
                    // If cancelled mid-operation, ignore the expanded playlist result and skip the rest
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the original playlist, before
                        // currentPlaylist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            // Broadcast that the playlist has been expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Make the expanded playlist available to the receivers of this intent
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread, so SAVED or ERROR_SAVING
                            // follows EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                	    // Expansion error occurred
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again, so this early set only covers the time before it
                // runs.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, the service is cancelled in onStartCommand()
            }
        }
    }

    /**
     * Handles a CANCEL intent as soon as it arrives, before it is queued for the worker thread
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set before the worker sees it so a queued LOAD or EXPAND can bail out early.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf here lets onDestroy cancel anything still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader. An EXPAND intent builds a new playlist from the current one and
 * four string-array resources through Playlist.PlaylistExpander. A SAVE intent writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can follow progress through the static readStatus
 * helpers. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * Cancel requests arrive through onStartCommand on the main thread and set volatile state that the
 * worker checks after each long step.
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

public class Radio39884_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance while the process lives. It is set after a
	 * successful load or expand, and EXPAND and SAVE both start from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so once set it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so that onStartCommand and onDestroy can mark
	 * it CANCELLED while it is still running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the expander of the latest expansion, so that a cancel request or onDestroy can stop
	 * it mid-run.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.action.SAVE";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED= "com.mivorio.dev130378.app287246.Radio39884.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Mirrors the value setStatus last wrote to preferences. Broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	public static final String PREFERENCES_NAME = "com.mivorio.dev130378.app287246.Radio39884.PlaylistManager";
	public static final String PREFS_STATUS_KEY = "STATUS";

	public Radio39884_PlaylistManager() {
		super("Radio39884_PlaylistManager");
	}
	
	/**
	 * A max age of 0 means loadPlaylist applies no age check, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String localFileName) {
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Radio39884_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, localFileName);
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return playlistIntent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled or too
	 * old. A cancelled load that did not fail records no status here; onHandleIntent sets
	 * CANCELLED_LOADING afterwards. Age is the load start time minus the loader's timestamp. With
	 * a one-day limit, a timestamp 25 hours old gives an age of 90,000,000 ms, which is more than
	 * 86,400,000, so the status becomes STALE. A timestamp in the future gives a negative age and
	 * is treated as STALE as well.
	 */
	private Playlist loadPlaylist(String localFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				this.loader.load(Radio39884_PlaylistManager.this, localFileName);
				if (! this.loader.isCancelled() && ! this.loader.isFailed()) {
					long age = loadStartTime - this.loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.toPlaylist(Radio39884_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent makes it
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus stored, so it works from any context in the process without
	 * a service instance. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Radio39884_PlaylistManager.PREFS_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(Radio39884_PlaylistManager.PREFS_STATUS_KEY, status.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFERENCES_NAME + '.';
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field makes this save loader the target of later cancels.
			// onDestroy leaves it alone while the status is SAVING, but ACTION_CANCEL still marks
			// it CANCELLED.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(Radio39884_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously and blocks the worker thread until done, so readStatus calls
	 * made afterwards see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The error broadcast carries the current status name, so callers must call setStatus first
	 * for the right cause to be reported. The filename and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status rather than the field, so they return the last status
	 * written by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, before any intent is handled, because every broadcast path uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING. Otherwise, a pending or running
		// loader is marked CANCELLED, and a pending or running expander is cancelled before the
		// service goes away.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && ( this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves a playlist depending on the intent's action.
	 * Runs on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String localFileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// Without the extra the age limit is one day; createLoadIntent always passes 0.
	        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	        	// A missing or empty filename fails at once with ERROR_LOADING and an error
	        	// broadcast, and the loader is never created.
	        	if (localFileName == null || "".equals(localFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(localFileName, null);
	        	} else {
	    			// If cancellation was flagged during the load, the result is dropped below,
	    			// even when loadPlaylist has already passed it to AudioService.
	    			Playlist newPlaylist = loadPlaylist(localFileName, maxAgeMillisecs);
	    			// stop if cancellation was requested while loading
	    			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) 
	    					|| (this.expander != null && this.expander.isCancelled())) {	
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(localFileName, null);
	    				return;
	    			}
	    			// On the null branch, the status that loadPlaylist set, such as STALE or
	    			// NOT_FOUND, is sent as EXTRA_STATUS so receivers can tell why nothing loaded.
	    			if (newPlaylist != null) {
	    				if (newPlaylist != null) {
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The playlist is made current before the broadcast goes out, so
		    				// receivers that call getCurrentPlaylist already see it.
		    				setCurrentPlaylist(newPlaylist);
		    				broadcastIntent.putExtra(EXTRA_FILENAME, localFileName);
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    				this.broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    			} else {
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
	    				broadcastIntent.putExtra(EXTRA_FILENAME, localFileName);
	    				this.broadcastManager.sendBroadcast(broadcastIntent);
	    			}
	    		}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	    		// Without a current playlist, the status becomes ERROR_EXPANDING and the error
	    		// broadcast carries neither a filename nor an id.
	    		Playlist playlist = getCurrentPlaylist();
	    		if (playlist != null) {
	        		String playlistId = playlist.id;
		    		// Callers must pass all four array ids. A missing extra reads as 0, and
		    		// getStringArray throws Resources.NotFoundException for that id.
		    		final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
		    		// Saving needs the flag set and a filename other than the empty string. A null
		    		// filename passes this test, and savePlaylist then reports ERROR_SAVING.
		    		boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		Playlist newPlaylist = null;
		    		// A cancel that arrived before this intent was reached stops the expansion
		    		// before any resources are read.
		    		if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
		    		} else {
	    	    		if (playlist != null) {
	    		    		Resources resources = getResources();
	    		    		if (resources != null) {
	    		        		// The expander takes the id, folder and the four URL fields from
	    		        		// the current playlist, then builds the new playlist from the four
	    		        		// string arrays.
	    		        		this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
	    		        		if (this.expander != null) {
	    		            		String[] files = resources.getStringArray(filesId);
	    		        			String[] titles = resources.getStringArray(titlesId);
	    		        			String[] descriptions = resources.getStringArray(descriptionsId);
	    		        			String[] trackTypes = resources.getStringArray(trackTypesId);	
	    		        			this.expander.baseUrl = playlist.baseUrl;
	    		        			this.expander.extraUrl = playlist.extraUrl;
	    		        			this.expander.prefix = playlist.prefix;
	    		        			this.expander.suffix = playlist.suffix;
	    		        			newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
	    		        		}
	    		    		}
	    	    		}
		    		}
	    			// stop if cancellation was requested while expanding
	    			if (this.expander != null && this.expander.isCancelled()) {	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	    				return;
	    			}
		    		if (newPlaylist != null) {
		    			// The new playlist is made current and broadcast before any save, so if
		    			// the save fails the expanded playlist stays current.
		    			setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(playlist);
		    			if (newPlaylist != null) {
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				setCurrentPlaylist(newPlaylist);
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    				this.broadcastManager.sendBroadcast(broadcastIntent);
		    			}
		    			if (saveAfterExpanding) {
		    				savePlaylist(newPlaylist, saveToFilename);
		    			}
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever playlist is current. savePlaylist sets SAVING again and handles a
	        	// null playlist or filename itself.
	        	setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// do nothing
	    	}
		}

    }	

	/**
	 * Set flag to cancel loading or expanding operation
	 */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	String action = intent.getAction();
	    	if (Radio39884_PlaylistManager.ACTION_CANCEL.equals(action)) {
	    		// This runs on the main thread while the worker may still be busy with an earlier
	    		// intent, so flagging the live loader and expander lets that work stop. super
	    		// still queues the CANCEL intent, and onHandleIntent then does nothing with it.
	    		this.cancelled = true;
	    		if (this.loader != null) {
	    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (this.expander != null) {
	    			this.expander.cancel();
	    		}
	    		// Asks the service to stop, and onDestroy then cancels any loader or expander that
	    		// is still pending or running.
	    		stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
}

/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * a PlaylistLoader and checks its age, EXPAND builds a new playlist from the current one plus four
 * resource string arrays, and SAVE writes the current playlist out. Successful results go into the
 * static currentPlaylist, which outlives the service instance and is read back by EXPAND and SAVE.
 * Every status change is kept in a volatile field and committed to SharedPreferences, so
 * readStatus and the is… helpers can query it from other components. CANCEL is acted on in
 * onStartCommand, which runs on the main thread, so it can flag the loader or expander while the
 * worker is still busy.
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

public class Radio39888_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app287246.Radio39888.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app287246.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs
	 * maxAgeMillis > 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio39888_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Receivers must match the full action, built from this prefix plus PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, together with
	 * CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread and read on the worker; the shown code never resets it, so later LOAD
	 * and EXPAND intents handled by this same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader from the latest load or save, so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	private volatile Playlist.PlaylistExpander expander;

	private static Playlist currentPlaylist;
	
	public Radio39888_PlaylistManager() {
		super(Radio39888_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is nothing to do.
		if(intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// one day unless the intent says otherwise
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			final Playlist playlist;

			// A null or empty filename ends at once with ERROR_LOADING, before the cancel check;
			// broadcastError then leaves out a null filename.
			if(filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Cancellation is checked only after loading finishes, and it overrides any result. An
			// expander left over from an earlier cancelled EXPAND also counts here.
			if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if(playlist != null) {
					if(playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is published before the broadcast is sent, so a receiver
						// calling getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why loading failed.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			
		} else if(ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			// Takes a snapshot of the static playlist, so a concurrent setCurrentPlaylist call
			// does not change this run.
			final Playlist playlist = currentPlaylist;

			if(playlist != null) {
				final String oldPlaylistId = playlist.id;
				
				// Callers must supply all four IDs. A missing ID defaults to 0, which
				// getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because null is not equal to "". With the flag
				// set, savePlaylist then rejects the null name and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				final Playlist newPlaylist;
				
				if(cancelled) {
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// The expander is stored in the field before expanding, so a CANCEL
						// arriving during expand can reach it. It inherits creator, image,
						// annotation and info from the old playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if(expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.creator = playlist.creator;
							expander.image = playlist.image;
							expander.annotation = playlist.annotation;
							expander.info = playlist.info;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
				} else {
					newPlaylist = null;
				}

				// A cancel during expand takes priority, even if newPlaylist was built; the old
				// playlist ID is reported.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else {
					if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist that was expanded, before currentPlaylist
						// is switched to newPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if(newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving runs after the broadcast, so receivers hear PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or a saving ERROR.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
		} else if(ACTION_SAVE.equals(action)) {
			
			// savePlaylist sets SAVING again itself. A null currentPlaylist or a missing filename
			// ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		
		} else if(ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread for each start before the intent is queued, so a cancel takes effect
	 * while onHandleIntent is still working. The CANCEL intent is still passed to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a save that is in progress finishes. The
		// expander is cancelled whenever it is pending or running.
		if(status != PlaylistStatus.SAVING) {
			if(storage != null) {
				if(storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * storage is replaced by a loader wrapping the playlist. Only a completed save broadcasts
	 * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		
			storage = new Playlist.PlaylistLoader(playlist);
			if(storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * fresh; otherwise it returns null with the status explaining why. A cancelled load leaves the
	 * status at LOADING for onHandleIntent's cancel check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if(storage == null) {
			return playlist;
		}
		try {
			boolean isStale;
			// now is taken before loading, so age is measured from the start of the load.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			if(storage.isCancelled() || storage.isFailed()) {
				if(storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long age = now - storage.timestamp;
			// Example: with maxAgeMillis 86,400,000 and a timestamp 172,800,000 ms before now, the
			// age exceeds the limit and the file is STALE. A timestamp in the future gives a
			// negative age and is also stale.
			isStale = maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis);
			if(isStale) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = storage.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * commit writes synchronously on the worker thread, so readStatus from another component sees
	 * the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, because broadcastError reads status.name() right after this
		// call.
		this.status = status;
		// This file name and the "STATUS" key must match readStatus.
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager", MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so setStatus must run before this. Null filename or playlistId
	 * values are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns UNKNOWN when nothing has been committed yet. valueOf throws if the stored string is
	 * not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = 
				context.getSharedPreferences("com.mivorio.dev130378.app287246.Radio39888.PlaylistManager", MODE_PRIVATE);
		if(sharedPrefs != null) {
			if(sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that the next EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio39888_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These helpers read the committed preference, not the field, so they report the last status
	 * written even after the service instance is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
}

/*
 * Handles playlist requests one at a time on the IntentService worker thread. LOAD reads a stored
 * playlist and checks its age, EXPAND builds a larger playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records its
 * progress through setStatus, which persists it so the static readStatus helpers can report it to
 * other components. Results go out as local broadcasts carrying the status name, filename or
 * playlist id. The static currentPlaylist links the steps: a successful load or expand replaces
 * it, and EXPAND and SAVE read it.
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

public class Radio92003_PlaylistManager extends IntentService {
	
	/**
	 * Builds a LOAD request whose max age of 0 turns off the staleness check in loadPlaylist, so a
	 * stored copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context ctx, final String playlistFilename) {
		Intent intent = new Intent("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.action.LOAD", null, ctx, Radio92003_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Reads the status last persisted by setStatus, so code outside the service can check progress
	 * without a reference to it. With nothing stored the result is UNKNOWN, and a stored name
	 * matching no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus (final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS"))
			result = PlaylistStatus.valueOf(sp.getString("STATUS", result.name()));
		return result;
	}
	
	/**
	 * Common prefix of the action and broadcast names only; the extra keys use a prefix without
	 * the Radio92003 part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app287246.Radio92003.PlaylistManager."; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
			
	/**
	 * Shared between the static accessors and the running service; broadcastLoadCompleted and
	 * broadcastExpandCompleted replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate and used for every broadcast, so results are delivered only inside this
	 * app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread; status also supplies
	 * the STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader used last, either the reading one from loadPlaylist or the writing one from
	 * savePlaylist, so a cancel reaches whichever job is current.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here; LOAD checks it after loading and EXPAND
	 * before expanding.
	 */
	private volatile boolean cancelled;

	public Radio92003_PlaylistManager() {
		super("Radio92003_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled; a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.isPending() || playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each queued intent arrives here in turn on the single worker thread, so only one LOAD,
		// EXPAND or SAVE runs at a time.
		if (intent != null) {
			final String action = intent.getAction();
						
			if ("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.action.LOAD".equals(action)) {
				
				// Persisted before any work so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to one day; createLoadIntent always sends 0, which
				// disables the age check.
				final long maxDataAgeMilliSecs = intent.getLongExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {				
					final Playlist playlist = loadPlaylist(filename, maxDataAgeMilliSecs);
					
					// Checked after the load returns, so a CANCEL that arrived meanwhile overrides
					// any result and the error reports CANCELLED_LOADING.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						broadcastLoadCompleted(playlist, filename);
					}					
					else {
						// The load returned nothing. The STATUS extra says why: NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// A null filename adds no FILENAME extra to the error broadcast; an empty one
					// is sent as it is.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the shared playlist, so a setCurrentPlaylist call during the expand
				// does not change the one being expanded.
				final Playlist loadedPlaylist = currentPlaylist;
				final boolean needToSave;
				Playlist expandedPlaylist = null;

				if (loadedPlaylist != null) {
					
					final String playlistId = loadedPlaylist.id;
					// Each ID defaults to 0 when absent, and Resources.getStringArray throws
					// Resources.NotFoundException for an ID naming no array, so all four extras
					// are required.
					final int filesArrayResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArrayResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
					
					// Saving needs SAVE_AFTER_EXPANDING true and a filename other than ""; a null
					// filename passes this test and savePlaylist then reports ERROR_SAVING.
					needToSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesArrayResId);
								String[] titles = res.getStringArray(titlesArrayResId);
								String[] descriptions = res.getStringArray(descriptionsArrayResId);
								String[] types = res.getStringArray(typesArrayResId);
								// The expander copies the loaded playlist's id, folder, author,
								// image, description and category; only the four arrays come from
								// resources.
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.image = loadedPlaylist.image;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.category = loadedPlaylist.category;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// A cancel during expand() is only noticed once it returns, and it suppresses
					// both the result and the save.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						// Order matters: broadcastExpandCompleted makes the expanded playlist
						// current before savePlaylist writes it; AudioService is given
						// loadedPlaylist, the version from before expanding.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						broadcastExpandCompleted(expandedPlaylist);
						if (needToSave)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist, e.g. EXPAND sent before any successful LOAD or
					// setCurrentPlaylist; the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would see it only after the running job ends; that job's later
			// cancelled and isCancelled checks then see it.
			if ("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued by the superclass; the CANCEL branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(final String fileName, final long maxDataAgeMilliSecs) {
		
		Playlist newPlaylist = null;		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load so the age is measured from when the request started.
				final long currentTime = System.currentTimeMillis();
	
				playlistStore.load(this, fileName);
	
				// A cancel returns null with the status still LOADING, leaving onHandleIntent's
				// cancellation check to report it; a failure records ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					if (playlistStore.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return newPlaylist;
				}
	
				// E.g. max 86,400,000 ms with data stored 90,000,000 ms ago gives STALE; a
				// timestamp later than now gives a negative age, also STALE; a max of 0 or less
				// skips the check.
				long loadedDataAge = (currentTime - playlistStore.timestamp);
				if (maxDataAgeMilliSecs > 0 && (loadedDataAge < 0 || loadedDataAge > maxDataAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				}					
				else {
					newPlaylist = playlistStore.toPlaylist(this);						
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistStore with a writing loader, so a CANCEL from now on flags the
			// save.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					// Returning skips the error status below; an IOException falls through to it.
					return;
			    }
				catch (IOException e) {
					e.printStackTrace();
			    }
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Call before broadcasting, since broadcasts send status.name() as STATUS. commit writes
	 * synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}	      
	}
	
	private void broadcastLoadCompleted(final Playlist newPlaylist, final String filename) {
		if (newPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist get the new playlist.
			currentPlaylist = newPlaylist;
			broadcast.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}		
	}
	
	private void broadcastExpandCompleted(final Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = newPlaylist;
			broadcast.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev130378.app287246.Radio92003.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the current field, so every caller sets the status first; null
		// arguments leave their extras out.
		broadcast.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	

}

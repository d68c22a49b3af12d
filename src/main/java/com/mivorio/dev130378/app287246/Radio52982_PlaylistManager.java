/*
 * Runs playlist loading, expansion and saving as queued intents on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is written to shared
 * preferences, so other components can query progress through the static helpers without a service
 * instance. The loaded or expanded playlist is kept in a static field that outlives the service.
 * EXPAND and SAVE read that field, so a LOAD or a setCurrentPlaylist call must come first. A
 * CANCEL intent is acted on at once in onStartCommand on the main thread, and volatile flags let
 * the worker-thread code see it.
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

public class Radio52982_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds only the STATUS_KEY entry; setStatus writes it and readStatus
	 * reads it.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev130378.app287246.Radio52982.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status set by this instance; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it to report why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it survives the service being destroyed between intents; LOAD and EXPAND replace
	 * it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	
	public Radio52982_PlaylistManager() {
		super("Radio52982_PlaylistManager");
	}

	
	public static String getActionPrefix() {
		
		return "com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.";
	}


	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent would apply a one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent loadIntent = new Intent("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.action.LOAD", null, context, Radio52982_PlaylistManager.class);
		
		loadIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}


	/**
	 * Returns null when the file is missing, unreadable, too old or cancelled, and records the
	 * reason with setStatus. On cancellation no status is set here, which leaves LOADING for
	 * onHandleIntent to replace. Example: with maxAge of one day (86,400,000 ms) and a file
	 * stamped 90,000,000 ms before start, fileAge exceeds maxAge and the result is STALE. A
	 * timestamp after the start gives a negative age, which is also STALE whenever maxAge is
	 * positive.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the time spent reading the file does not count toward
				// the file's age.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						long fileAge = startTime - loader.timestamp;
						if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
							// get the playlist and set the status
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// post process the playlist
							AudioService.onPlaylistLoaded(playlist);
						} else {
							// playlist was too old
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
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
	 * Returns UNKNOWN when the key has never been written; otherwise the stored string must be a
	 * PlaylistStatus constant name, which is what setStatus stores.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * error starts true, so a null playlist, a null or empty filename, or an IOException all end
	 * in ERROR_SAVING; only a completed save clears it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean error = true;
		
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					// Stored in the shared loader field so that a CANCEL arriving during the save
					// can reach it.
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader != null) {
						try {
							loader.save(this, filename);
							error = false;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}


	/**
	 * Updates both the field used by this instance's broadcasts and the preference that readStatus
	 * uses from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status once this returns.
				editor.commit();
			}
		}
	}

	
	/**
	 * The STATUS extra is taken from the current field, so callers set the failure status first
	 * and then broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {

		// A save in progress is not cancelled on destroy; a pending or running load is stopped by
		// forcing its state to CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// cancel out of the loader
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			// cancel out of the expander
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; intents from createLoadIntent
				// always carry 0, which disables the age check.
				long maxAge = intent.getLongExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// load the playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// loading was unsuccessful
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds the reason loadPlaylist recorded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// broadcast a notification saying we're done
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers calling
							// getCurrentPlaylist get the new playlist.
							Radio52982_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			
			} else if ("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					// Each resource ID defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. A null filename with the flag set still
					// enables it, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpansion = (!"".equals(filename))
												 && intent.getBooleanExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Covers a CANCEL handled in onStartCommand before this intent reached the
					// worker thread; once set, cancelled stays true for this service instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// get the strings for the playlist resources
						Resources resources = this.getResources();
						if (resources != null) {
							// Assigned to the field before expand runs so that onStartCommand or
							// onDestroy can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypesStrs = resources.getStringArray(trackTypesResId);
								// copy the settings from the loaded playlist
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.creator = playlist.creator;
								expander.artwork = playlist.artwork;
								// expand the playlist
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStrs).build();
							}
						}
					}
					// A cancelled expander takes precedence over any result it produced.
					if (expander == null ? false : expander.isCancelled()) {
						// user cancelled the expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// everything went ok
						setStatus(PlaylistStatus.EXPANDED);
						// post process the playlist
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
														
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast, so receivers see
							// the expanded version.
							Radio52982_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// see if we need to save the playlist
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// could not expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			
			} else if ("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again itself and
				// reports ERROR_SAVING if the field is null.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME"));

			} else if ("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
	 * intent is still being handled instead of waiting in the queue behind it. The CANCEL intent
	 * is still passed to super and queued, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app287246.Radio52982.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// cancel out of the loader
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					// cancel out of the expander
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which repeats the loader and expander
				// cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}

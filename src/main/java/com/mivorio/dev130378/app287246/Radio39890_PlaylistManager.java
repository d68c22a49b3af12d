/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. The status is
 * kept in a field and also written to shared preferences, so the static helpers can read it from
 * other components without a service instance. A successful load or expand replaces the static
 * current playlist, which expand reads as its source and save writes out. Cancel requests are
 * caught in onStartCommand on the calling thread, which flags the running loader or expander so
 * the worker can see it once its call returns.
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

public class Radio39890_PlaylistManager extends IntentService {

  /**
   * Created in onCreate, which runs before any intent is handled, and used for every broadcast
   * this service sends.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Shared by the broadcast and request action strings, so a receiver can match this service's
   * actions through getActionPrefix.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev130378.app287246.Radio39890.PlaylistManager.";

  /**
   * Preferences file that holds the persisted status under SP_STATUS.
   */
  private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev130378.app287246.Radio39890.PlaylistManager";

  /**
   * Each of these broadcasts is sent with CATEGORY_DEFAULT added.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * onHandleIntent acts only on these actions; CANCEL is acted on earlier, in onStartCommand.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * The stored value is the enum constant's name, and readStatus turns it back into a constant
   * with valueOf.
   */
  private static final String SP_STATUS = "STATUS";

  public static final String EXTRA_STATUS = "com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * A value of zero or less turns off the age check; when the extra is missing, onHandleIntent
   * uses one day.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID";

  // Status of the playlist.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Loads and saves the playlist file.
  private volatile Playlist.PlaylistLoader storage;

  // Expands the current playlist from resource arrays.
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a CANCEL request in onStartCommand; the load and expand paths check it after their
   * work or before it starts.
   */
  private volatile boolean cancelled;

  // The loaded playlist
  private static Playlist currentPlaylist;

  // Builds an intent that loads a playlist from a file.
  static Intent createLoadIntent(final Context context, final String filename) {
    // A max age of 0 means a file loaded through this intent is accepted however old it is.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio39890_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // Load a playlist from a file. This method is called by the handler thread.
  // Returns the playlist, or null if it was not loaded, is too old or loading failed.
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    // Stays null on cancel, failure, staleness or an exception; in each case except cancel, the
    // status records why.
    Playlist playlist = null;
    // Kept in a field so onStartCommand and onDestroy can mark the load cancelled while it is
    // still running on the worker thread.
    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        // Taken before load so the time spent loading does not count toward the file's age.
        long now = System.currentTimeMillis();
        storage.load(this, filename);
        // Check if storage was canceled or failed; a failure is reported as ERROR_LOADING.
        if (storage.isCancelled() || storage.isFailed()) {
          if (storage.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          // On cancel the status is left as LOADING; the caller then sees the cancelled loader and
          // sets CANCELLED_LOADING.
          return playlist;
        }

        // Check if the playlist is too old
        long age = now - storage.timestamp;
        // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the
        // limit and the result is STALE; a timestamp in the future gives a negative age and is
        // also treated as stale.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        // Now build the playlist in main memory
        playlist = storage.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // Called on the worker thread after the status is FRESH but before the caller broadcasts
        // the result.
        AudioService.onPlaylistLoaded(playlist);

      } catch (FileNotFoundException e) {
        // Caught before IOException because FileNotFoundException is a subclass of it; with the
        // order reversed, a missing file would be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  // Helper methods for menu handling etc.
  static PlaylistStatus readStatus(final ContextWrapper context) {
    // Gives UNKNOWN when the key has never been written.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(SP_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  // Set the current playlist.
  static void setCurrentPlaylist(final Playlist plist) {
    // Static, so the playlist is shared by every service instance and every caller of
    // getCurrentPlaylist.
    currentPlaylist = plist;
  }

  // Store the status.
  private void setStatus(final PlaylistStatus status) {
    // The field is set first and then persisted with commit, which writes synchronously, so the
    // static readers see the new value once this returns.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString(SP_STATUS, status.name());
        prefsEdit.commit();
      }
    }
  }

  /**
   * Includes the current status field, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    // Sends an error broadcast.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from any component
   * holding a ContextWrapper.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public Radio39890_PlaylistManager() {
    super("Radio39890_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  // Cancels loading or expansion that is still running when the service is destroyed.
  @Override
  public void onDestroy() {
    // A save is not interrupted: the loader is only marked cancelled when no save is under way.
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
      storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  // Handles load, expand and save requests.
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the intent has no max-age extra.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty filename skips the loader entirely and ends as ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);

          // Any of the three flags counts, including an expander left over from an earlier expand
          // request that was cancelled.
          if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (playlist != null) {
            if (playlist != null) {
              Intent bcast = new Intent();
              bcast.setAction(BROADCAST_PLAYLIST_LOADED);
              bcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before the broadcast is sent, so receivers that
              // call getCurrentPlaylist get the new one.
              setCurrentPlaylist(playlist);
              bcast.putExtra(EXTRA_FILENAME, filename);
              bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(bcast);
            }
          } else {
            Intent bcast = new Intent();
            bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries why loading gave nothing back: STALE, NOT_FOUND or ERROR_LOADING.
            bcast.putExtra(EXTRA_STATUS, status.name());
            bcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(bcast);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs a playlist that is already loaded; without one the request ends as
        // ERROR_EXPANDING with no ids in the error broadcast.
        final Playlist sourcePlaylist = getCurrentPlaylist();
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          final int filesResId = intent.getIntExtra(Radio39890_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(Radio39890_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(Radio39890_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(Radio39890_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename =
              intent.getStringExtra(Radio39890_PlaylistManager.EXTRA_FILENAME);
          // Saving needs the extra set to true and a filename that is not empty; a null filename
          // passes this test and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(Radio39890_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
          // Checked before any resources are read, so a cancel that arrives before expansion
          // starts costs nothing.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            playlist = null;
            return;
          } else if (sourcePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // Stored in the field so a cancel can reach it during expand; the source playlist's
              // id, folder and metadata carry over to the result.
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
              if (expander != null) {
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                files = res.getStringArray(filesResId);
                titles = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descriptionsResId);
                trackTypes = res.getStringArray(trackTypesResId);
                expander.description = sourcePlaylist.description;
                expander.album = sourcePlaylist.album;
                expander.artist = sourcePlaylist.artist;
                expander.artwork = sourcePlaylist.artwork;
                // The four resource arrays are expanded and build produces the new playlist
                // object.
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
          // Cancellation is checked before success so a partly expanded result is never published.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Receives the source playlist, not the expanded one, and is called before the current
            // playlist is replaced.
            AudioService.onPlaylistExpanded(sourcePlaylist);

            if (playlist != null) {
              Intent bcast = new Intent();
              bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              bcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(bcast);
            }
            // Runs on the same worker thread after the EXPANDED broadcast, so the status then
            // moves on to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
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
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at the time this request is handled.
        savePlaylist(currentPlaylist, intent.getStringExtra(Radio39890_PlaylistManager.EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Shared by the SAVE action and by save-after-expanding; it sends either PLAYLIST_SAVED or an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Handle playlist save
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Assigned to the shared field while the status is SAVING, which keeps onDestroy from
    // cancelling it.
    storage = new Playlist.PlaylistLoader(playlist);
    if (storage == null) {
      return;
    }
    try {
      storage.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent bcast = new Intent();
      bcast.setAction(BROADCAST_PLAYLIST_SAVED);
      bcast.addCategory(Intent.CATEGORY_DEFAULT);
      bcast.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(bcast);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached only after an IOException from save, because the success path returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
   * worker is still busy with an earlier request.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (Radio39890_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Flag that we should not proceed after loading or expansion stops.
        cancelled = true;
        // Cancel the loader.
        if (storage != null) {
          // The loader is cancelled by setting its state directly; the worker sees this through
          // isCancelled after load returns.
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the expansion.
        if (expander != null) {
          expander.cancel();
        }
        // Stop the service.
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, and it does nothing when it reaches
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

}

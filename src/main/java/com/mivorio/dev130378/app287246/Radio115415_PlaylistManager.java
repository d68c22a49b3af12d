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
 * Runs one intent at a time on a worker thread and keeps its status in shared preferences, so
 * other components can query it through the static checks without binding to the service.
 */
public class Radio115415_PlaylistManager extends IntentService {

  /**
   * The current playlist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy read and write these fields on the main thread
   * while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The playlist file currently being loaded or saved
   */
  private volatile Playlist.PlaylistLoader playlistFile = null;

  /**
   * The playlist currently being expanded
   */
  private volatile Playlist.PlaylistExpander playlistExpander = null;

  /**
   * Set to true once a CANCEL action has been received
   */
  private volatile boolean cancelled = false;

  private LocalBroadcastManager broadcastManager;

  /**
   * Create a new instance of this class.
   */
  public Radio115415_PlaylistManager() {
    super("Radio115415_PlaylistManager");
  }

  /**
   * Create an intent which can be used to load the specified playlist file.
   *
   * @param context
   *          The context for the new Intent
   * @param filename
   *          The name of the file to be loaded
   * @return An intent which can be passed to {@link #onHandleIntent(android.content.Intent)}.
   */
  static Intent createLoadIntent(Context context, String filename) {

    Intent intent = new Intent(
        getActionPrefix() + "action.LOAD",
          // action
        null,
          // uri
        context,
          // package context
        Radio115415_PlaylistManager.class);
          // class to instantiate

    // Extras
    intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the freshness check in loadPlaylist. An intent without this extra
    // gets a default of one day instead.
    intent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

    return intent;
  }

  /**
   * Load the file with the specified file name.
   *
   * @param filename The name of the file to load
   * @param maxAgeMilliSecs The max allowable age of the file
   * @return The loaded playlist, or null
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

    Playlist playlist = null;
    // Kept in a field so that a CANCEL handled in onStartCommand can reach the loader while load()
    // is still running.
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null)
    {
      try
      {
        // The time is taken before loading, so the age is measured from when the request started,
        // not from when the load finished.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        // A failed load returns null with ERROR_LOADING; a cancelled one returns null without
        // changing the status. The caller then checks for cancellation and reports it.
        if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (playlistFile.isCancelled() || playlistFile.isFailed()) return playlist;

        // Check playlist is fresh enough if
        // we have a max age specified
        final long age = now - playlistFile.timestamp;
        // A negative age means the file's timestamp is in the future, and it is treated as stale.
        // For example, with a max age of 86400000 (one day), a file saved 90000000 ms ago is
        // stale.
        if ( maxAgeMilliSecs > 0
          && (
                ( age < 0 )
              ||
                ( age > maxAgeMilliSecs )
             )
            )
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = playlistFile.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // The status is FRESH before AudioService is told, so a status read made from that
        // callback already sees the load as done.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Read the playlist manager status from the shared preferences
   *
   * @param cw
   *          The context used to access the shared preferences
   * @return The status value, or
   *         {@link PlaylistStatus#UNKNOWN} if the status could not be read.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {

    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The preference file name is the action prefix without its last dot, so readStatus and
    // setStatus must both build it the same way.
    SharedPreferences prefs = cw.getSharedPreferences(
        getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')),
          // the action prefix without its trailing dot
        MODE_PRIVATE
          // Only this app can access it
    );
    if (prefs != null) {

      // Read status flag
      if (prefs.contains("STATUS")) {

        // valueOf throws IllegalArgumentException if the stored string is not a current
        // PlaylistStatus name, for example after an enum constant is renamed.
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * @return The prefix used to create action names used by the playlist manager.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev130378.app287246.Radio115415.PlaylistManager.";
  }

  /**
   * Set the current playlist.
   * This is the playlist that will be written out
   * when a SAVE operation is performed.
   *
   * @param currentPlaylist The current playlist
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Radio115415_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Save the specified playlist.
   *
   * @param playlist The playlist to save.
   * @param filename The file name to use to create the save file.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    // Do nothing if there's no current playlist
    if ((playlist != null)
        && ((filename != null) && (!"".equals(filename))))
    {
      // A null playlist or an empty filename skips straight to ERROR_SAVING below, which also
      // broadcasts an error.
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile == null) return;

      try
      {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent saveBroadcastIntent = new Intent();
        saveBroadcastIntent.setAction(Radio115415_PlaylistManager.this.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveBroadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saveBroadcastIntent);
        // This return skips the shared error path below. Only an IOException falls through to it.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Update the status variable and also write it to the shared preferences.
   *
   * @param status The new playlist manager status.
   */
  private void setStatus(PlaylistStatus status) {

    this.status = status;

    // Also store the status in the shared preferences
    SharedPreferences prefs = getSharedPreferences(
        getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')),
          // the action prefix without its trailing dot
        MODE_PRIVATE
          // Only this app can access it
    );
    if (prefs != null) {

      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {

        editor.putString("STATUS", status.name()); // Store status flag
        // commit() writes to disk synchronously, so other processes and threads see the new status
        // as soon as setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Broadcast an error to indicate failure
   *
   * @param filename
   *          The filename (if appropriate)
   * @param playlistId
   *          The playlist id (if appropriate)
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorBroadcastIntent = new Intent();
    errorBroadcastIntent.setAction(Radio115415_PlaylistManager.this.getActionPrefix() + "broadcast.ERROR");
    errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // This reads the status field, so setStatus must be called before broadcastError to report the
    // right reason.
    errorBroadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      errorBroadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorBroadcastIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(errorBroadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Is PlaylistManager in the "expanding" state
   *
   * @param cw
   *          The context to use to read the state.
   * @return True if PlaylistManager is currently in the "expanding" state
   */
  static boolean isExpanding(ContextWrapper cw) {
    return (readStatus(cw) == PlaylistStatus.EXPANDING);
  }

  /**
   * Is PlaylistManager in the "loading" state, or in the "expanding" state.
   *
   * @param cw
   *          The context to use to read the state.
   * @return True if PlaylistManager is currently in the "loading" or "expanding" state
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw) {

    PlaylistStatus state = readStatus(cw);
    return ((state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING));

  }

  /**
   * Is PlaylistManager in the "saving" state, or in the "expanding" state.
   *
   * @param cw
   *          The context to use to read the state.
   * @return True if PlaylistManager is currently in the "saving" or "expanding" state
   */
  static boolean isSavingOrExpanding(ContextWrapper cw) {

    PlaylistStatus state = readStatus(cw);
    return ((state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // If file loading or saving is in progress ...
    // ... then tell it to stop ASAP
    if (status != PlaylistStatus.SAVING) {
      if ( (playlistFile != null )
        && (playlistFile.isLoading() || playlistFile.isSaving() )
          ) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancellation flag
      }
    }

    // If a playlist expansion is in progress
    // tell it to stop ASAP
    if ( (playlistExpander != null )
        && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
      playlistExpander.cancel();
    }

    // Called last so that cancellation flags are set before IntentService stops its worker looper.
    super.onDestroy();
  }

  @Override
  /**
   * Process an intent.
   *
   * @param intent
   *          The intent to process.
   */
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();
      // Actions are compared to the full prefixed names that createLoadIntent and the broadcasts
      // use.
      if ((getActionPrefix() + "action.LOAD").equals(action)) {

        // LOADING is stored before the filename is checked, so isLoadingOrExpanding returns true
        // even for a request that fails right away.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
        final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.MAX_AGE_MILLISECS",
            DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename))) {

          final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

          // If loading has been cancelled then update status
          // flag and get out
          if ( cancelled
            || ( (playlistFile != null) && playlistFile.isCancelled() )
            || ( (playlistExpander != null) && playlistExpander.isCancelled())
              ) {

            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

            return;
          }

          if (playlist != null)
          {
            if (playlist != null)
            {
              // Send a broadcast indicating the loaded playlist
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(Radio115415_PlaylistManager.this.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The new playlist becomes current before the broadcast is sent, so receivers that
              // call getCurrentPlaylist get it.
              setCurrentPlaylist(playlist);
              loadedIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // Send a broadcast indicating no loaded playlist
            Intent nopeIntent = new Intent();
            nopeIntent.setAction(Radio115415_PlaylistManager.this.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            nopeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status carries the reason for the failure, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            nopeIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.STATUS", status.name());
            nopeIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(nopeIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

        // Expansion works on the static current playlist, so a LOAD must have finished first.
        // Otherwise the request fails with ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist compactPlaylist = getCurrentPlaylist();
        if ( compactPlaylist != null ) {

          // The id is saved here because the current playlist is replaced by the expanded one
          // further down.
          final String compactPlaylistId = compactPlaylist.id;
          Playlist newPlaylist = null;

          // Read resources from intent
          final int filesId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsId = intent.getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesId = intent
              .getIntExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
          // A null filename passes this check. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveFlag = ( (!"".equals(filename))
                                     && intent.getBooleanExtra(
                                         "com.mivorio.dev130378.app287246.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                                   );

          // If expanding has been cancelled then update status
          // flag and get out
          if (cancelled) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compactPlaylist.id);
            return;
          } else {

            if (compactPlaylist != null) {

              final Resources r = getResources();
              if (r != null) {

                // Kept in a field so that CANCEL or onDestroy can stop the expansion while
                // expand() runs.
                playlistExpander = new Playlist.PlaylistExpander (
                    compactPlaylist.id,
                    compactPlaylist.folder
                );
                if (playlistExpander != null) {

                  // Read the application resources
                  final String[] urls = r.getStringArray(filesId);
                  final String[] titles = r.getStringArray(titlesId);
                  final String[] descriptions = r.getStringArray(descriptionsId);
                  final String[] trackTypes = r.getStringArray(trackTypesId);

                  // Set various properties
                  playlistExpander.description = compactPlaylist.description;
                  playlistExpander.author = compactPlaylist.author;
                  playlistExpander.imageUrl = compactPlaylist.imageUrl;
                  playlistExpander.link = compactPlaylist.link;

                  // Expand the playlist
                  newPlaylist = playlistExpander
                                                .expand(urls, titles, descriptions, trackTypes)
                                                .build();

                }
              }
            }
          } // end-else

          // If expanding has been cancelled then update status
          // flag and get out
          if ( (playlistExpander != null) && playlistExpander.isCancelled()) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compactPlaylistId);
          } else {

            if (newPlaylist != null) {

              setStatus(PlaylistStatus.EXPANDED);

              // AudioService is given the compact playlist, not the expanded one.
              AudioService.onPlaylistExpanded(compactPlaylist);

              if (newPlaylist != null) {
                // Send a broadcast indicating the expanded playlist
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(Radio115415_PlaylistManager.this.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(newPlaylist);
                loadedIntent.putExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }

              // Saving comes after the EXPANDED broadcast. A failed save adds its own ERROR_SAVING
              // broadcast.
              if (saveFlag) {
                savePlaylist(newPlaylist, filename);
              }
            } else {

              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, compactPlaylistId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.mivorio.dev130378.app287246.PlaylistManager.extra.FILENAME");
        savePlaylist(getCurrentPlaylist(), filename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // All the cancellation code is handled in onStartCommand()
      }
    }
  }

  /* (non-Javadoc)
   * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {

        // Intents reach onHandleIntent one at a time, so cancellation
        // is handled here to stop the work that is currently running
        cancelled = true;

        // If file loading or saving is in progress ...
        // ... then tell it to stop ASAP
        if ( playlistFile != null ) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancellation flag
        }

        // If a playlist expansion is in progress
        // tell it to stop ASAP
        if ( playlistExpander != null ) {
          playlistExpander.cancel();
        }

        // Stop the service
        this.stopSelf();
      }
    }

    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}

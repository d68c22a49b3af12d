/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a saved file through
 * Playlist.PlaylistLoader and checks its age. On success it stores the result in the static
 * currentPlaylist, which expand and save then work from, so a load or setCurrentPlaylist must come
 * first. Progress is kept both in the status field and in private SharedPreferences, so the static
 * is...() helpers can query it without a service instance. A cancel intent is handled on the
 * calling thread in onStartCommand, which flags the running loader or expander and stops the
 * service.
 */
package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.PlaylistStatus.*;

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

public class Radio115416_PlaylistManager extends IntentService
{
   /**
    * Actions and broadcasts share this prefix, and getActionPrefix hands it out so receivers can
    * match on it.
    */
   private static final String PKG_PREFIX = "com.mivorio.dev130378.app287246.Radio115416.PlaylistManager.";
   private static final String ACTION_PREFIX = PKG_PREFIX + "action.";
   private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
   private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "CANCEL";
   private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
   private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";

   private static final String BROADCAST_PREFIX = PKG_PREFIX + "broadcast.";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   /**
    * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
    * use these exact constants.
    */
   private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app287246.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app287246.Radio115416.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";

   /**
    * These fields are volatile because onStartCommand and onDestroy read and change them on the
    * main thread while onHandleIntent runs on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Only a cancel intent sets this flag. After that, load results on this instance become
    * CANCELLED_LOADING and expansions become CANCELLED_EXPANDING.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * The field is static, so it outlives a single service instance and is shared with callers
    * through setCurrentPlaylist and getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   /**
    * Returns UNKNOWN when the preference was never written. Only setStatus writes it, using
    * status.name(), so valueOf gets a valid enum name.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (preferences != null)
      {
         if (preferences.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, UNKNOWN.name()));
      }
      return status;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == LOADING) || (status == EXPANDING);
   }

   /**
    * EXPANDING counts here because an expansion can end in a save.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == SAVING) || (status == EXPANDING);
   }

   /**
    * The intent names this service explicitly, and the caller still has to pass it to
    * startService.
    */
   static Intent createLoadIntent(Context context, String localFileName)
   {
      Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio115416_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, localFileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   public static String getActionPrefix()
   {
      return PKG_PREFIX;
   }

   /**
    * The field is updated first so that later broadcasts carrying status.name() see the new value.
    * commit() writes the preference synchronously, so readStatus in another component sees the
    * change once this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * The broadcast carries the current status, so callers set the failure status first and
    * receivers can tell which step failed.
    */
   private void broadcastError(String localFileName, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (localFileName != null)
         intent.putExtra(EXTRA_FILENAME, localFileName);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   public Radio115416_PlaylistManager()
   {
      super("Radio115416_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // The loader is left alone while status is SAVING, so a save in progress is not marked
      // cancelled. A pending or running expander is cancelled in every case.
      if ((status != SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
         playlistExpander.cancel();
      super.onDestroy();
   }

   /**
    * Returns null for a stale, missing, failed or cancelled load, and the status set here tells
    * these cases apart. The clock is read before loading, so the time spent reading the file does
    * not add to the age. Example: with a one-day maximum (86,400,000 ms) and a file stamped
    * 90,000,000 ms before now, ageMillis exceeds the maximum and the status becomes STALE. A
    * timestamp in the future gives a negative age and is also STALE unless the maximum is
    * non-positive.
    */
   private Playlist loadPlaylist(String localFileName, long maxAgeMillis)
   {
      Playlist playlist = null;

      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            long now = System.currentTimeMillis();
            playlistLoader.load(this, localFileName);
            // A cancelled loader leaves the status at LOADING, and onHandleIntent then reports the
            // cancellation.
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
            {
               long ageMillis = now - playlistLoader.timestamp;
               // a non-positive max age accepts a saved playlist of any age
               if ((maxAgeMillis <= 0) || (ageMillis >= 0) && (ageMillis <= maxAgeMillis))
               {
                  playlist = playlistLoader.toPlaylist(this);
                  setStatus(FRESH);
                  // AudioService hears of the playlist before onHandleIntent sends the loaded
                  // broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(STALE);
               }
            }
            else if (playlistLoader.isFailed())
               setStatus(ERROR_LOADING);
         }
         catch (FileNotFoundException ex)
         {
            setStatus(NOT_FOUND);
         }
         catch (IOException ioex)
         {
            ioex.printStackTrace();
            setStatus(ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * A null playlist or a null or empty name ends in ERROR_SAVING plus an error broadcast. On
    * success the method returns early after the saved broadcast. An IOException falls through to
    * the same error path.
    */
   private void savePlaylist(Playlist playlist, String localFileName)
   {
      if ((playlist != null) && (localFileName != null) && !"".equals(localFileName))
      {
         setStatus(SAVING);
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader != null)
         {
            try
            {
               playlistLoader.save(this, localFileName);
               setStatus(SAVED);
               Intent intent = new Intent();
               intent.setAction(BROADCAST_PLAYLIST_SAVED);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(EXTRA_FILENAME, localFileName);
               broadcastManager.sendBroadcast(intent);
               return;
            }
            catch (IOException ioex)
            {
               ioex.printStackTrace();
            }
         }
         else
         {
            return;
         }
      }
      setStatus(ERROR_SAVING);
      broadcastError(localFileName, null);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD_PLAYLIST.equals(action))
         {
            // LOADING is stored before any work, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(LOADING);
            String localFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra a saved playlist older than one day counts as stale.
            // createLoadIntent passes 0, which accepts any age.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            Playlist playlist = null;
            if ((localFileName != null) && !"".equals(localFileName))
            {
               playlist = loadPlaylist(localFileName, maxAgeMillis);
            }
            else
            {
               setStatus(ERROR_LOADING);
               broadcastError(localFileName, null);
               return;
            }

            // Any of the three cancellation signals, the service flag, the loader state or the
            // expander state, turns the outcome into CANCELLED_LOADING instead of a loaded or
            // not-loaded broadcast.
            if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
            {
               if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent i = new Intent();
                     i.setAction(BROADCAST_PLAYLIST_LOADED);
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced before the broadcast, so a receiver that calls
                     // getCurrentPlaylist sees the new playlist.
                     currentPlaylist = playlist;
                     i.putExtra(EXTRA_FILENAME, localFileName);
                     i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(i);
                  }
               }
               else
               {
                  // This broadcast carries the status left by loadPlaylist, such as STALE,
                  // NOT_FOUND or ERROR_LOADING.
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  i.putExtra(EXTRA_STATUS, status.name());
                  i.putExtra(EXTRA_FILENAME, localFileName);
                  broadcastManager.sendBroadcast(i);
               }
            }
            else
            {
               setStatus(CANCELLED_LOADING);
               broadcastError(localFileName, null);
            }
         }
         else if (ACTION_EXPAND_PLAYLIST.equals(action))
         {
            setStatus(EXPANDING);
            // Expansion works on the shared playlist. With none loaded, it goes straight to
            // ERROR_EXPANDING with a null playlist id.
            Playlist inPlaylist = currentPlaylist;
            String playlistId = null;
            if (inPlaylist != null)
            {
               playlistId = inPlaylist.id;
               // All four resource id extras must be supplied. The default of 0 is not a valid
               // resource, so getStringArray would throw Resources.NotFoundException.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String localFileName = intent.getStringExtra(EXTRA_FILENAME);
               // The save runs only when the flag is set and the name is not empty. savePlaylist
               // still turns a null name into ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(localFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist outPlaylist = null;
               if (cancelled)
               {
                  setStatus(CANCELLED_EXPANDING);
                  broadcastError(null, inPlaylist.id);
                  return;
               }
               else if ((inPlaylist != null))
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.folder);
                     if (playlistExpander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descResId);
                        String[] trackTypes = resources.getStringArray(typesResId);
                        playlistExpander.description = inPlaylist.description;
                        playlistExpander.copyright = inPlaylist.copyright;
                        playlistExpander.author = inPlaylist.author;
                        playlistExpander.imageUrl = inPlaylist.imageUrl;
                        outPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation is checked after expand returns, so a cancelled expansion reports
               // CANCELLED_EXPANDING even when a playlist was built.
               if ((playlistExpander != null) && playlistExpander.isCancelled())
               {
                  setStatus(CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }

               if (outPlaylist != null)
               {
                  // The order is: status EXPANDED, then AudioService is notified, then
                  // currentPlaylist is replaced and broadcast, and finally the optional save moves
                  // the status on to SAVED or ERROR_SAVING.
                  setStatus(EXPANDED);
                  AudioService.onPlaylistExpanded(inPlaylist);
                  if (outPlaylist != null)
                  {
                     Intent i = new Intent();
                     i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = outPlaylist;
                     i.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                     broadcastManager.sendBroadcast(i);
                  }
                  if (saveAfterExpanding)
                  {
                     savePlaylist(outPlaylist, localFileName);
                  }
               }
               else
               {
                  setStatus(ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE_PLAYLIST.equals(action))
         {
            // This saves the shared playlist, so a save requested before any load or expansion
            // ends in ERROR_SAVING.
            setStatus(SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // cancellation is handled here because onHandleIntent runs queued on the worker thread
      if ((intent != null) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
      {
         // The flag and the loader or expander states are set before stopSelf. The request on the
         // worker thread then sees them and reports a cancellation.
         cancelled = true;
         if (playlistLoader != null)
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (playlistExpander != null)
            playlistExpander.cancel();
         stopSelf();
      }

      // The cancel intent still goes to the superclass, so it is also queued for onHandleIntent,
      // where it matches no action and does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}

/*
 * Keeps an ordered track list with a cursor that previous() and next() move with wrap-around, and
 * in shuffle mode jump to random tracks. PlaylistLoader writes the public String and String[]
 * fields, found by reflection, plus the items, currentIndex and a timestamp to one JSON object in
 * private file storage, and reads them back. PlaylistExpander appends entries from four parallel
 * arrays, fetching each remote M3U or PLS list over HTTP. build() then copies the result into a
 * plain Playlist. Both helpers share the LoaderState rules: start() and end() never overwrite
 * CANCELLED, so a cancel from another thread outlasts the running step.
 */
package com.mivorio.dev130378.app287246;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a cursor, its play and repeat modes, and the player state the
 * adapter shows. Saved as JSON by PlaylistLoader; built and expanded by PlaylistExpander.
 */
public class Playlist
{
   public enum LoadMode { AUTOMATIC }
   public enum PlayMode { SEQUENTIAL, SHUFFLE }
   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
   public enum AdvanceMode { MANUAL }

   /**
    * Shared by every playlist; only next() draws from it, in shuffle mode.
    */
   private static final Random RANDOM = new Random();

   /** Identity (the owning activity's class name) and the asset folder of asset items. */
   public String id, folder;
   /** Metadata carried through load, expand and save. */
   public String description, author, imageUrl, link, copyright, category, title, artwork, subtitle, details,
      options, extras, attributes, baseUrl, extraUrl, prefix, suffix, creator, image, annotation, info, album, artist;
   /**
    * Preset parallel arrays that expand() puts in front of the arrays passed to it. Being String[]
    * fields, they also travel through the JSON file and build().
    */
   public String[] filenames, titles, descriptions, trackTypes;
   public PlayMode playMode = PlayMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
   /**
    * Package-private so the loader and expander can add to it directly; none of the methods shown
    * remove items.
    */
   final ArrayList<AudioItem> items = new ArrayList<>();
   /**
    * setCurrentIndex() takes any value unchecked, so getCurrentItem() returns null whenever the
    * index is outside 0..size()-1.
    */
   int currentIndex = -1;

   public int size()
   {
      return items.size();
   }

   public boolean isValidIndex(int index)
   {
      return index >= 0 && index < items.size();
   }

   public AudioItem getItem(int index)
   {
      return isValidIndex(index) ? items.get(index) : null;
   }

   /** -1 means no current track. */
   public int getCurrentIndex()
   {
      return currentIndex;
   }

   public void setCurrentIndex(int index)
   {
      currentIndex = index;
   }

   public boolean isCurrentIndex(int index)
   {
      return index == currentIndex;
   }

   public AudioItem getCurrentItem()
   {
      return getItem(currentIndex);
   }

   /**
    * From index 0 or -1, wraps to the last track: with 3 tracks, 0 gives 2 and 2 gives 1. An empty
    * list leaves the index unchanged.
    */
   public void previous()
   {
      if (size() > 0)
         currentIndex = (currentIndex <= 0 ? size() : currentIndex) - 1;
   }

   /** Moves forward, wrapping at the end; in shuffle mode to another random track. */
   public void next(AdvanceMode mode)
   {
      int n = size();
      // With a single track, shuffle falls through to the sequential branch, which yields 0. The
      // loop redraws until the pick differs from the current index. If the current index is -1,
      // the first draw always stands.
      if ((playMode == PlayMode.SHUFFLE) && (n > 1))
      {
         int i;
         do
            i = RANDOM.nextInt(n);
         while (i == currentIndex);
         currentIndex = i;
      }
      else if (n > 0)
         currentIndex = (currentIndex + 1) % n;
   }

   /** The cache key of item i: its uri. */
   public String getEntry(int index)
   {
      // An invalid index gives null instead of throwing.
      AudioItem item = getItem(index);
      return item == null ? null : item.uri;
   }

   public int indexOf(AudioItem item)
   {
      // Returns the first match under AudioItem.isSameAs, or -1.
      for (int i = 0; i < items.size(); i++)
         if (items.get(i).isSameAs(item))
            return i;
      return -1;
   }

   public int indexOfUri(String uri)
   {
      // TextUtils.equals is null-safe, so a null uri matches the first item whose uri is null.
      for (int i = 0; i < items.size(); i++)
         if (TextUtils.equals(items.get(i).uri, uri))
            return i;
      return -1;
   }

   /** The same playlist by identity, so a reloaded copy still counts. */
   public boolean isSamePlaylist(Playlist other)
   {
      // Two playlists whose ids are both null also count as the same.
      return other != null && TextUtils.equals(id, other.id);
   }

   /** The same object, or the same id, items and current index. */
   public boolean isEquivalent(Object o)
   {
      if (o == this)
         return true;
      if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o))
         return false;
      Playlist other = (Playlist) o;
      // The comparison is order-sensitive: the same tracks in another order, or another cursor
      // position, are not equivalent.
      if ((currentIndex != other.currentIndex) || (size() != other.size()))
         return false;
      for (int i = 0; i < size(); i++)
         if (!AudioItem.areSame(items.get(i), other.items.get(i)))
            return false;
      return true;
   }

   /** Called before comparing playlists; there is nothing to check. */
   public static void checkConsistency()
   {
   }

   /** True if some entry is a remote station list that must be fetched and expanded. */
   public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
   {
      // Only the type tokens are read to decide.
      return isExpandable(context.getResources().getStringArray(trackTypesRes));
   }

   static boolean isExpandable(String[] trackTypes)
   {
      for (String token : trackTypes)
         if (AudioItem.TrackType.fromToken(token) == AudioItem.TrackType.STATION_LIST)
            return true;
      return false;
   }

   /** The public String and String[] fields of c, which the JSON file and build() carry. */
   private static List<Field> textFields(Class<?> c)
   {
      List<Field> fields = new ArrayList<>();
      // getFields() lists public fields only, so items and currentIndex are left out. The enum
      // fields playMode, repeatMode and state are also left out, because only exact String and
      // String[] types qualify. Save and load therefore handle items and currentIndex by hand and
      // do not keep the modes.
      for (Field f : c.getFields())
         if (!Modifier.isStatic(f.getModifiers()) && ((f.getType() == String.class) || (f.getType() == String[].class)))
            fields.add(f);
      return fields;
   }

   private static Object get(Field f, Object o)
   {
      try
      {
         return f.get(o);
      }
      catch (IllegalAccessException e)
      {
         // The fields come from getFields() and are public, so reflective access is expected to
         // succeed; any failure surfaces unchecked.
         throw new IllegalStateException(e);
      }
   }

   private static void set(Field f, Object o, Object value)
   {
      try
      {
         f.set(o, value);
      }
      catch (IllegalAccessException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static JSONObject toJson(Class<?> c, Object o) throws JSONException
   {
      JSONObject json = new JSONObject();
      for (Field f : textFields(c))
      {
         Object value = get(f, o);
         // A null String or String[] is put as null, which removes the key in org.json. fromJson
         // then skips it through isNull and the field keeps its default.
         json.put(f.getName(), value instanceof String[] ? new JSONArray(Arrays.asList((String[]) value)) : value);
      }
      return json;
   }

   private static void fromJson(Class<?> c, Object o, JSONObject json) throws JSONException
   {
      for (Field f : textFields(c))
      {
         String name = f.getName();
         // isNull is true both for a missing key and for JSON null.
         if (json.isNull(name))
            continue;
         if (f.getType() == String.class)
            set(f, o, json.getString(name));
         else
         {
            JSONArray array = json.getJSONArray(name);
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++)
               values[i] = array.isNull(i) ? null : array.getString(i);
            set(f, o, values);
         }
      }
   }

   private static String readText(InputStream in) throws IOException
   {
      StringBuilder text = new StringBuilder();
      // Try-with-resources closes the reader and with it the stream it wraps.
      try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
      {
         char[] buffer = new char[8192];
         for (int n; (n = reader.read(buffer)) > 0; )
            text.append(buffer, 0, n);
      }
      return text.toString();
   }

   /**
    * Loads or saves a playlist as JSON in the app's private files. Another thread may set state to
    * CANCELLED; a failed or cancelled load returns without throwing.
    */
   public static class PlaylistLoader
   {
      public enum LoaderState { PENDING, LOADING, SAVING, EXPANDING, DONE, FAILED, CANCELLED }

      /**
       * Volatile so that a CANCELLED written by another thread is seen by the running step.
       */
      public volatile LoaderState state = LoaderState.PENDING;
      /** When the file was saved, in ms since the epoch. */
      public long timestamp;
      private Playlist playlist;

      public PlaylistLoader()
      {
      }

      public PlaylistLoader(Playlist playlist)
      {
         this.playlist = playlist;
      }

      /**
       * Refuses to run once cancelled. Otherwise it overwrites any earlier result such as DONE or
       * FAILED, so one loader can load or save again.
       */
      boolean start(LoaderState running)
      {
         if (state == LoaderState.CANCELLED)
            return false;
         state = running;
         return true;
      }

      /**
       * A cancel during the step wins over its outcome.
       */
      void end(LoaderState result)
      {
         if (state != LoaderState.CANCELLED)
            state = result;
      }

      public boolean isCancelled()
      {
         return state == LoaderState.CANCELLED;
      }

      public boolean isFailed()
      {
         return state == LoaderState.FAILED;
      }

      public boolean isPending()
      {
         return state == LoaderState.PENDING;
      }

      public boolean isRunning()
      {
         // PENDING, DONE, FAILED and CANCELLED all count as not running.
         return isLoading() || isSaving() || (state == LoaderState.EXPANDING);
      }

      public boolean isLoading()
      {
         return state == LoaderState.LOADING;
      }

      public boolean isSaving()
      {
         return state == LoaderState.SAVING;
      }

      /** @throws java.io.FileNotFoundException when the file does not exist */
      public void load(Context context, String fileName) throws IOException
      {
         // A loader cancelled beforehand does nothing and keeps whatever playlist it was built
         // with.
         if (!start(LoaderState.LOADING))
            return;
         try
         {
            // A missing file raises FileNotFoundException, an IOException, so the last catch marks
            // FAILED and rethrows it.
            JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
            Playlist loaded = new Playlist();
            fromJson(Playlist.class, loaded, json);
            JSONArray array = json.getJSONArray("items");
            // A cancel stops reading items, but the partial playlist is still stored below. The
            // state stays CANCELLED, which is how callers tell that result apart from DONE.
            for (int i = 0; (i < array.length()) && !isCancelled(); i++)
            {
               JSONObject o = array.getJSONObject(i);
               // The type is stored by enum name. An unknown name makes valueOf throw
               // IllegalArgumentException, which the catch below turns into FAILED without
               // throwing.
               AudioItem item = new AudioItem(null, null, null, o.isNull("type") ? null : AudioItem.TrackType.valueOf(o.getString("type")));
               fromJson(AudioItem.class, item, o);
               loaded.items.add(item);
            }
            // getInt and getLong throw JSONException when the key is missing, so a file lacking
            // either fails the load.
            loaded.currentIndex = json.getInt("currentIndex");
            timestamp = json.getLong("timestamp");
            playlist = loaded;
            end(LoaderState.DONE);
         }
         catch (JSONException | IllegalArgumentException e)
         {
            // Unreadable content fails quietly, unlike an I/O error, which is rethrown.
            end(LoaderState.FAILED);
         }
         catch (IOException e)
         {
            end(LoaderState.FAILED);
            throw e;
         }
      }

      /** Writes the playlist, stamped with the current time; nothing is written once cancelled. */
      public void save(Context context, String fileName) throws IOException
      {
         if (!start(LoaderState.SAVING))
            return;
         try
         {
            JSONObject json = toJson(Playlist.class, playlist);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items)
               array.put(toJson(AudioItem.class, item).put("type", item.type == null ? null : item.type.name()));
            timestamp = System.currentTimeMillis();
            json.put("items", array).put("currentIndex", playlist.currentIndex).put("timestamp", timestamp);
            // The last cancel check before touching the file. Once writing starts it runs to the
            // end, and end(DONE) then leaves CANCELLED in place.
            if (isCancelled())
               return;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
               out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            end(LoaderState.DONE);
         }
         catch (JSONException e)
         {
            end(LoaderState.FAILED);
            // Wrapped so that callers only have to handle IOException.
            throw new IOException(e);
         }
         catch (IOException e)
         {
            end(LoaderState.FAILED);
            throw e;
         }
      }

      /** The playlist read by a successful load. */
      public Playlist toPlaylist(Context context)
      {
         // The playlist given to the constructor until a load replaces it; null for a loader built
         // without one that has not loaded.
         return playlist;
      }
   }

   /**
    * Builds a playlist from the four parallel resource arrays (activity side), or expands one
    * (manager side): each remote station list (M3U or PLS) is fetched and replaced by the stations
    * it lists. cancel() may be called from another thread; a failed or cancelled run builds nothing.
    */
   public static class PlaylistExpander extends Playlist
   {
      private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

      public LoadMode loadMode;
      /** Holds the run state, with the loader's cancel and predicate rules. */
      private final PlaylistLoader task = new PlaylistLoader();
      /**
       * Volatile so that cancel() on another thread can disconnect the fetch in progress.
       */
      private volatile HttpURLConnection connection;

      public PlaylistExpander(Context context)
      {
      }

      public PlaylistExpander(String id, String folder)
      {
         this.id = id;
         this.folder = folder;
      }

      public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
      {
         Resources r = context.getResources();
         return expand(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
      }

      /** Adds the entries after any preset filenames/titles/descriptions/trackTypes, expanding station lists. */
      public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
      {
         // After cancel() this returns unchanged. Otherwise each call appends again to items.
         if (!task.start(PlaylistLoader.LoaderState.EXPANDING))
            return this;
         // Presets come first: filenames {a} and files {b, c} give {a, b, c}. Every array is
         // indexed by the position in files, so all four arrays must line up.
         files = concat(filenames, files);
         titles = concat(this.titles, titles);
         descriptions = concat(this.descriptions, descriptions);
         types = concat(trackTypes, types);
         try
         {
            // Cancel is checked between entries. Items added before it stay, but build() then
            // returns null.
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
            {
               AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
               if (type == AudioItem.TrackType.STATION_LIST)
                  items.addAll(fetch(files[i], titles[i], descriptions[i]));
               else
                  items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            // end() leaves CANCELLED in place even when the loop finished.
            task.end(PlaylistLoader.LoaderState.DONE);
         }
         catch (IOException e)
         {
            // A failed fetch stops at that entry; build() returns null for this expander.
            task.end(PlaylistLoader.LoaderState.FAILED);
         }
         return this;
      }

      private static String[] concat(String[] head, String[] tail)
      {
         // With no preset, the caller's array is used as is, without a copy.
         if (head == null)
            return tail;
         String[] all = Arrays.copyOf(head, head.length + tail.length);
         System.arraycopy(tail, 0, all, head.length, tail.length);
         return all;
      }

      private List<AudioItem> fetch(String url, String title, String description) throws IOException
      {
         HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
         // Published before the cancel check. Both fields are volatile, so either cancel() sees
         // this connection and disconnects it, or the check below sees CANCELLED.
         connection = c;
         try
         {
            if (isCancelled())
               return new ArrayList<>();
            // getResponseCode() blocks on the network. A disconnect from cancel() makes it throw,
            // which ends the run as FAILED only if no cancel was recorded.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
               throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
            return parseStationList(readText(c.getInputStream()), title, description);
         }
         finally
         {
            // Cleared so that a later cancel() does not disconnect a connection that is already
            // finished.
            connection = null;
            c.disconnect();
         }
      }

      /** The stations of an M3U or PLS text; a station without a title takes the list's title. */
      static List<AudioItem> parseStationList(String text, String title, String description)
      {
         List<AudioItem> stations = new ArrayList<>();
         // Splits on both LF and CRLF line ends.
         String[] lines = text.split("\r?\n");
         // Text whose trimmed start is "[playlist]" (10 characters, any case) is read as PLS;
         // anything else as M3U.
         if (text.trim().regionMatches(true, 0, "[playlist]", 0, 10))
         {
            // A TreeMap keyed by entry number keeps numeric order, so File10 comes after File2.
            // For example, File2=b, Title1=One and File1=a give a titled One, then b with the list
            // title.
            TreeMap<Integer, AudioItem> entries = new TreeMap<>();
            for (String line : lines)
            {
               Matcher m = PLS_ENTRY.matcher(line.trim());
               if (!m.matches())
                  continue;
               Integer n = Integer.valueOf(m.group(2));
               AudioItem item = entries.get(n);
               if (item == null)
                  entries.put(n, item = new AudioItem(null, title, description, AudioItem.TrackType.LIVE_STREAM));
               if (m.group(1).equalsIgnoreCase("file"))
                  item.uri = m.group(3).trim();
               else if (m.group(3).trim().length() > 0)
                  item.title = m.group(3).trim();
            }
            // An entry with a title but no File line is dropped.
            for (AudioItem item : entries.values())
               if (item.uri != null)
                  stations.add(item);
         }
         else
         {
            String name = null;
            for (String line : lines)
            {
               line = line.trim();
               if (line.startsWith("#EXTINF:") && (line.indexOf(',') > 0))
                  name = line.substring(line.indexOf(',') + 1).trim();
               else if ((line.length() > 0) && !line.startsWith("#"))
               {
                  stations.add(new AudioItem(line, TextUtils.isEmpty(name) ? title : name, description, AudioItem.TrackType.LIVE_STREAM));
                  name = null;
               }
            }
         }
         return stations;
      }

      public void cancel()
      {
         // Set directly rather than through end(), so that no later start() or end() can undo it.
         task.state = PlaylistLoader.LoaderState.CANCELLED;
         // Read into a local once so the null check and the disconnect use the same connection.
         HttpURLConnection c = connection;
         if (c != null)
            c.disconnect();
      }

      public boolean isCancelled()
      {
         return task.isCancelled();
      }

      public boolean isPending()
      {
         return task.isPending();
      }

      public boolean isRunning()
      {
         return task.isRunning();
      }

      /** A new playlist with this one's fields and items, or null after a failure or cancel. */
      public Playlist build()
      {
         // An expander that never ran still builds, and yields only its presets.
         if (task.isFailed() || isCancelled())
            return null;
         Playlist playlist = new Playlist();
         // Copies every public text field, including id and the preset arrays, which are shared by
         // reference rather than copied. currentIndex stays -1 and state stays Stopped.
         for (Field f : textFields(Playlist.class))
            set(f, playlist, get(f, this));
         playlist.items.addAll(items);
         playlist.playMode = playMode;
         playlist.repeatMode = repeatMode;
         return playlist;
      }
   }
}

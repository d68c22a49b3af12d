/*
 * Checks Playlist saving and loading, station-list expansion and cancelling, and AudioItem
 * parceling. Each test gets its own local HTTP server on a free port that serves an M3U list, a
 * PLS list and a slow path that holds requests open. Two latches link the slow handler to the
 * cancel test: one trips when the request arrives and the other lets the handler finish.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
   private final Context context = RuntimeEnvironment.getApplication();
   /**
    * requested trips when the slow path is hit; release frees its handler.
    */
   private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
   private HttpServer server;
   private String base;

   @Before
   public void startServer() throws Exception
   {
      // Port 0 lets the system pick a free port, read back into base after start.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The second M3U entry has no EXTINF line, so the test expects it to take the list entry's
      // own title.
      serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Jazz FM\nhttp://127.0.0.1/jazz\n\nhttp://127.0.0.1/rock\n");
      serve("/list.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1/one\nTitle1=One\nLength1=-1\nFile2=http://127.0.0.1/two\nVersion=2\n");
      server.createContext("/slow", exchange -> {
         requested.countDown();
         try
         {
            // The wait is capped at 5 seconds so a test that never releases still lets the handler
            // thread finish.
            release.await(5, TimeUnit.SECONDS);
         }
         catch (InterruptedException e)
         {
         }
         exchange.close();
      });
      // A thread pool keeps the held slow request from blocking other paths.
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
   }

   private void serve(String path, String body)
   {
      server.createContext(path, exchange -> {
         byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, bytes.length);
         exchange.getResponseBody().write(bytes);
         exchange.close();
      });
   }

   @After
   public void stopServer()
   {
      // Releasing first lets a held slow handler return before the server stops.
      release.countDown();
      server.stop(0);
   }

   private Playlist.PlaylistExpander expander(String file, String type)
   {
      // Intro asset first, then the file under test with the given type, so expanded entries are
      // expected to start at index 1.
      return new Playlist.PlaylistExpander("Radio1", "Radio1/folder").expand(new String[] { "intro.mp3", file },
         new String[] { "Intro", "List" }, new String[] { "", "d" }, new String[] { "asset_file", type });
   }

   @Test
   public void savedPlaylistLoadsBackWithItsIndexAndSaveTime() throws Exception
   {
      Playlist playlist = expander("https://example.invalid/a.mp3", "remote_file").build();
      playlist.setCurrentIndex(1);
      playlist.description = "news";
      long before = System.currentTimeMillis();
      new Playlist.PlaylistLoader(playlist).save(context, "t_playlist.json");

      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.load(context, "t_playlist.json");
      // Age of the saved timestamp, which must fall inside 0 to 60 seconds.
      long age = System.currentTimeMillis() - loader.timestamp;
      Playlist loaded = loader.toPlaylist(context);

      assertFalse(loader.isFailed() || loader.isCancelled());
      assertTrue(loader.timestamp >= before && age >= 0 && age < 60000);
      assertTrue(loaded.isEquivalent(playlist));
      assertEquals("Radio1/folder", loaded.folder);
      assertEquals("news", loaded.description);
      // Index 0 is the asset intro, and the restored current index 1 points to the remote file.
      assertTrue(loaded.getItem(0).isAsset() && loaded.getCurrentItem().isDownloadable());
   }

   @Test
   public void missingFileThrowsFileNotFound() throws Exception
   {
      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      assertThrows(FileNotFoundException.class, () -> loader.load(context, "missing.json"));
      assertTrue(loader.isFailed());
   }

   @Test
   public void stationListsAreReplacedByTheirStations()
   {
      Playlist m3u = expander(base + "/list.m3u", "station_list").build();
      // Intro plus the two stations from the list gives 3 items.
      assertEquals(3, m3u.size());
      assertEquals("intro.mp3", m3u.getEntry(0));
      assertEquals("Jazz FM", m3u.getItem(1).title);
      assertEquals("List", m3u.getItem(2).title);
      assertTrue(m3u.getItem(2).type.isLiveStream() && "http://127.0.0.1/rock".equals(m3u.getItem(2).uri));

      Playlist pls = expander(base + "/list.pls", "station_list").build();
      assertEquals(3, pls.size());
      assertEquals("One", pls.getItem(1).title);
      // PLS File2 has no Title2, so the test expects the list entry's title "List".
      assertEquals("http://127.0.0.1/two", pls.getItem(2).uri);
      assertEquals("List", pls.getItem(2).title);

      assertTrue(Playlist.isExpandable(new String[] { "asset_file", "station_list" }));
      assertFalse(Playlist.isExpandable(new String[] { "live_stream", "remote_file" }));
   }

   @Test
   public void failedFetchBuildsNothing()
   {
      // The path has no handler, so the fetch fails and build yields null without marking the
      // expander cancelled.
      Playlist.PlaylistExpander expander = expander(base + "/nothing.m3u", "station_list");
      assertNull(expander.build());
      assertFalse(expander.isRunning() || expander.isCancelled());
   }

   @Test
   public void cancelFromAnotherThreadStopsTheFetch() throws Exception
   {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio1", "Radio1/folder");
      ExecutorService worker = Executors.newSingleThreadExecutor();
      Future<?> run = worker.submit(() -> expander.expand(new String[] { base + "/slow" }, new String[] { "List" },
         new String[] { "" }, new String[] { "station_list" }));
      // Waits until the server holds the request, so cancel lands mid-fetch.
      assertTrue(requested.await(5, TimeUnit.SECONDS));
      expander.cancel();
      // The 2 second limit, shorter than the handler's 5 second hold, fails the test unless cancel
      // ends the fetch.
      run.get(2, TimeUnit.SECONDS);
      worker.shutdown();
      assertTrue(expander.isCancelled());
      assertNull(expander.build());
   }

   @Test
   public void audioItemSurvivesAParcel()
   {
      AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "desc", AudioItem.TrackType.LIVE_STREAM);
      item.year = "1999";
      Parcel parcel = Parcel.obtain();
      item.writeToParcel(parcel, 0);
      // Rewinds the parcel so reading starts at the first written value.
      parcel.setDataPosition(0);
      AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
      parcel.recycle();

      assertTrue(copy.isSameAs(item) && copy.type.isLiveStream() && copy.hasWebUri());
      assertEquals("desc", copy.description);
      assertEquals("1999", copy.year);
      assertFalse(AudioItem.empty().isSameAs(copy));
   }
}

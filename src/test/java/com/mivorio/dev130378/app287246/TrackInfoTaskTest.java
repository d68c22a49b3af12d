/*
 * Tests the background tasks that fetch track details: MetadataTask reads a station's /7.html
 * status page, AssetTrackInfoTask reads the tags of an asset descriptor, and RemoteInfoTask reads
 * the tags of a URL or path. Each listener call is appended to one shared list, so tests check
 * both what arrived and in what order. Each task is awaited with get, then the main looper is
 * idled so results posted to it reach the listener. Status-page tests serve from a local
 * HttpServer, which the After method stops.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private HttpServer server;
	/**
	 * Holds results and error strings of the form url, space, code, in arrival order.
	 */
	private final List<Object> got = new ArrayList<>();

	private final MetadataTask.LoadListener listener = new MetadataTask.LoadListener()
	{
		@Override
		public void onLoaded(StreamStatus info)
		{
			got.add(info);
		}

		@Override
		public void onError(String url, int code)
		{
			got.add(url + " " + code);
		}
	};

	@After
	public void stop()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	/** Serves /7.html with the status and body; returns a stream URL on that server. */
	private String serve(int status, String body) throws Exception
	{
		// Port 0 lets the system pick a free port, read back when building the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		// Only /7.html is served, so a successful read shows the task fetched that page from the
		// stream's host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private void run(android.os.AsyncTask<?, ?, ?> task) throws Exception
	{
		// get waits for the background work; the result is posted to the main looper, and idling
		// it runs onPostExecute.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatusPage() throws Exception
	{
		// The comma list maps in order to current listeners, status, peak, max, unique and
		// bitrate; everything after the sixth comma is the song title, which keeps its own comma.
		String url = serve(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Band - Song, live</body></html>");
		run(new MetadataTask(listener).execute(url));
		assertEquals(1, got.size());
		StreamStatus info = (StreamStatus)got.get(0);
		assertEquals("Band - Song, live", info.getSongTitle());
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(30, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
	}

	@Test
	public void aPageThatIsNotSevenHtmlIsReportedThenEmpty() throws Exception
	{
		String url = serve(200, "<html><body>Welcome</body></html>");
		run(new MetadataTask(listener).execute(url));
		// A page without the comma list is reported with code -1, and then the shared empty status
		// is delivered as well.
		assertEquals(url + " -1", got.get(0));
		assertSame(StreamStatus.empty(), got.get(1));
	}

	@Test
	public void anHttpErrorIsCodeMinus3() throws Exception
	{
		// A 404 reply is reported with code -3, again followed by the empty status.
		String url = serve(404, "no");
		run(new MetadataTask(listener).execute(url));
		assertEquals(url + " -3", got.get(0));
		assertSame(StreamStatus.empty(), got.get(1));
	}

	@Test
	public void anUnreachableServerIsATransientError() throws Exception
	{
		String url = serve(200, "");
		// Stopping the server before the task runs makes the connection fail, which is reported as
		// code -2.
		server.stop(0);
		server = null;
		run(new MetadataTask(listener).execute(url));
		assertEquals(url + " -2", got.get(0));
		assertSame(StreamStatus.empty(), got.get(1));
	}

	@Test
	public void aCancelledTaskDeliversNothing() throws Exception
	{
		String url = serve(200, "<body>1,1,1,1,1,1,x</body>");
		MetadataTask task = new MetadataTask(listener);
		task.execute(url).get();
		// The background work has finished but its result is still waiting on the looper;
		// cancelling now makes AsyncTask call onCancelled instead of onPostExecute, so the
		// listener hears nothing.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(got.isEmpty());
	}

	@Test
	public void readsTheTagsOfAnAsset() throws Exception
	{
		File f = File.createTempFile("track", ".mp3");
		// The empty file only supplies a real descriptor; the tags come from the shadow retriever.
		new FileOutputStream(f).close();
		AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
		// The shadow retriever finds tags by this key, so it must match the descriptor, offset and
		// length the task hands to the retriever.
		DataSource ds = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		run(new AssetTrackInfoTask(info -> got.add(info)).execute(afd));
		TrackInfo info = (TrackInfo)got.get(0);
		assertEquals("Song", info.title);
		assertEquals("Band", info.artist);
		assertEquals("1999", info.year);
		// No album tag was registered, so album stays null.
		assertNull(info.album);
		f.delete();
	}

	@Test
	public void readsTheTagsOfAUrlOrNullWhenItFails() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		// This path makes the retriever throw when it is set as the data source.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
		run(new RemoteInfoTask(info -> got.add(info)).execute("http://127.0.0.1/a.mp3"));
		run(new RemoteInfoTask(info -> got.add(info)).execute("/sdcard/bad.mp3"));
		assertEquals("Jazz", ((TrackInfo)got.get(0)).genre);
		// A failing source delivers null to the callback instead of a TrackInfo.
		assertNull(got.get(1));
	}
}

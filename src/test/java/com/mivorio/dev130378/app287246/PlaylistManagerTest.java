/*
 * Runs the same load, expand, save and cancel sequence against each of the twelve station playlist
 * managers, one parameterized run per station number. Each run finds the manager class by name and
 * calls its non-public methods through reflection. handle feeds one intent to onHandleIntent,
 * drains the main looper and returns the broadcasts received plus the status readStatus stores, so
 * one string compares both. A station server is started once for the class so the expand step has
 * something to fetch.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LOAD, EXPAND with save, LOAD fresh and stale, CANCEL through each of the 12 managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra names are shared by all managers, while actions and broadcasts use the
	 * station-specific prefix.
	 */
	private static final String X = "com.mivorio.dev130378.app287246.PlaylistManager.extra.";
	private final String n;
	private final String prefix;
	private final Class<? extends Service> cls;
	private final List<String> events = new ArrayList<>();
	private Service manager;

	@Parameters(name = "{0}")
	public static List<Object[]> ids() {
		List<Object[]> ids = new ArrayList<>();
		for (String n : "115415 115416 39879 39880 39882 39883 39884 39886 39888 39890 52982 92003".split(" "))
			ids.add(new Object[] {n});
		return ids;
	}

	public PlaylistManagerTest(String n) throws Exception {
		this.n = n;
		prefix = "com.mivorio.dev130378.app287246.Radio" + n + ".PlaylistManager.";
		// Fails construction if a station number has no matching manager class.
		cls = Class.forName("com.mivorio.dev130378.app287246.Radio" + n + "_PlaylistManager").asSubclass(Service.class);
	}

	@BeforeClass
	public static void stations() throws Exception {
		try {
			// A BindException means the port is already in use, taken here as the server already
			// running in this JVM.
			StationServer.start(StationServer.PORT);
		} catch (BindException e) {
			// already serving
		}
	}

	/**
	 * Picks the first declared method with this name and argument count and makes it accessible;
	 * overloads with the same count are not told apart.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method m : cls.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(manager, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** Runs one intent on a fresh manager (or the current one) and returns the broadcasts and the stored status. */
	private String handle(Intent intent, boolean fresh) throws Exception {
		// With fresh false the current manager is reused, keeping state such as a cancel request
		// from an earlier call.
		if (fresh) manager = Robolectric.buildService(cls).create().get();
		events.clear();
		call("onHandleIntent", intent);
		shadowOf(Looper.getMainLooper()).idle();
		// readStatus takes the context as its one argument, so the manager is passed in as well as
		// being the target.
		return events + " " + call("readStatus", manager);
	}

	private Intent load(long maxAge) {
		Intent i = new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", "Radio" + n + "_playlist.json");
		// A negative maxAge leaves out the age extra entirely.
		return maxAge < 0 ? i : i.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	private int array(String kind) {
		Context c = org.robolectric.RuntimeEnvironment.getApplication();
		// Resource ids are looked up by name at run time because each station has its own arrays;
		// a missing array gives 0.
		return c.getResources().getIdentifier("Radio" + n + "_track_" + kind, "array", c.getPackageName());
	}

	@Test
	public void loadsExpandsSavesAndCancels() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra(X + "STATUS");
				// Records the action after prefix plus "broadcast.", with ":" and the status
				// appended when one is sent, as in PLAYLIST_NOT_LOADED:NOT_FOUND.
				events.add(i.getAction().substring(prefix.length() + 10) + (status == null ? "" : ":" + status));
			}
		}, filter);

		// No saved file exists yet, so the first load reports NOT_FOUND.
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND] NOT_FOUND", handle(load(-1), true));
		// a saved file cut short: the loader fails without an exception
		try (java.io.OutputStream out = manager.openFileOutput("Radio" + n + "_playlist.json", Context.MODE_PRIVATE)) {
			out.write("{\"items\": [".getBytes());
		}
		assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING] ERROR_LOADING", handle(load(-1), true));

		String folder = "Radio" + n + "/radio_playlist_287246_130378_" + n;
		// Starts from an empty playlist carrying the station's folder so the expand result can be
		// checked for the same folder.
		call("setCurrentPlaylist", (Object)new Playlist.PlaylistExpander("Radio" + n, folder).build());
		Intent expand = new Intent(prefix + "action.EXPAND").putExtra(X + "FILES_RES_ID", array("files"))
				.putExtra(X + "TITLES_RES_ID", array("titles")).putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(X + "TRACK_TYPES_RES_ID", array("types")).putExtra(X + "FILENAME", "Radio" + n + "_playlist.json")
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", handle(expand, false));
		Playlist expanded = (Playlist)call("getCurrentPlaylist");
		// The expected size is 3, or 5 when the station's track types include a station list.
		int lists = Arrays.asList(manager.getResources().getStringArray(array("types"))).contains("station_list") ? 1 : 0;
		assertEquals(3 + 2 * lists, expanded.size());
		assertEquals(folder, expanded.folder);

		assertEquals("[PLAYLIST_LOADED] FRESH", handle(load(-1), true));
		assertEquals(expanded.size(), ((Playlist)call("getCurrentPlaylist")).size());
		// Sleeping 20 ms makes the saved file older than the 10 ms age limit, so the second load
		// is STALE.
		Thread.sleep(20);
		assertEquals("[PLAYLIST_NOT_LOADED:STALE] STALE", handle(load(10), true));

		manager = Robolectric.buildService(cls).create().get();
		// The cancel goes through onStartCommand on a new manager, and the load then runs on that
		// same instance and reports CANCELLED_LOADING.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		assertEquals("[ERROR:CANCELLED_LOADING] CANCELLED_LOADING", handle(load(0), false));
	}
}

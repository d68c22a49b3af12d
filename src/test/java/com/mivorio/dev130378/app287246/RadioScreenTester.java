package com.mivorio.dev130378.app287246;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Runs a radio screen as the app does, under Robolectric: AudioService is bound, the intents the
 * screen starts reach AudioService and the playlist managers, and a station's /7.html status page
 * can be served on 127.0.0.1. As a rule, it closes the screen after each test.
 */
class RadioScreenTester extends ExternalResource {
	/**
	 * Prefix of the app's preference file names, as in P + "AudioActivity".
	 */
	static final String P = "com.mivorio.dev130378.app287246.";
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService service;
	ActivityController<? extends Activity> controller;
	private HttpServer server;
	/** How often the /7.html page was asked for. */
	volatile int hits;

	RadioScreenTester() {
		// Every data source reports 1000 ms unless a test sets its own provider.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.setupService(AudioService.class);
		// Binding AudioService returns this instance's binder, so the screen and the tests share
		// one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	/** Opens the screen with the intent (null: as the launcher does) and runs what it starts. */
	<A extends Activity> A start(Class<A> screen, Intent intent) {
		// setup() runs the screen through create, start and resume. Services it started are then
		// delivered.
		controller = Robolectric.buildActivity(screen, intent).setup();
		runServices();
		return screen.cast(controller.get());
	}

	/** Taps the screen's row in the launcher list; returns the intent the launcher starts. */
	static Intent launcherIntent(Class<? extends Activity> screen) {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		// The row is the position of the class's simple name in activity_000_classes. It is -1
		// when the name is not listed.
		int row = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getSimpleName());
		shadowOf(launcher.getListView()).performItemClick(row);
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** Recreates the screen, as a rotation does. */
	Activity recreate() {
		controller.recreate();
		runServices();
		return controller.get();
	}

	/** Delivers the intents started for AudioService and the playlist managers, then idles. */
	void runServices() {
		idle();
		// Idling after each intent lets intents started while handling one be delivered in the
		// same call. The loop ends when none are left.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
			String cls = i.getComponent().getClassName();
			if (cls.equals(AudioService.class.getName())) {
				// Flags 0 and start id 1 for every delivery.
				service.onStartCommand(i, 0, 1);
			} else if (cls.endsWith("_PlaylistManager")) {
				try {
					// onHandleIntent is protected, so it is called by reflection on the test
					// thread. Each intent gets a newly created manager.
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(Robolectric.buildService(Class.forName(cls).asSubclass(IntentService.class)).create().get(), i);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles until the condition holds (background tasks post their results to the main looper). */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The 10 ms sleep gives background threads time to post. After 30 s the test fails instead
		// of hanging.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			runServices();
		}
	}

	/** Opens the track-info dialog of a row from its context menu and idles until {@code done} holds. */
	void trackInfo(int position, BooleanSupplier done) throws InterruptedException {
		pick(controller.get(), 6, position);
		waitFor(done);
	}

	/** The screen's track list, laid out so that its rows can be tapped. */
	RecyclerView list() {
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		// Without a measure and layout no view holders exist. Rows outside 480 × 1600 would give
		// null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		return list;
	}

	PlaylistAdapter adapter() {
		return (PlaylistAdapter)((RecyclerView)controller.get().findViewById(R.id.recycler)).getAdapter();
	}

	/** Taps a row of the track list and runs what it starts. */
	void tap(int position) {
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
		runServices();
	}

	/** Clicks a view of the screen and runs what it starts. */
	void click(int id) {
		controller.get().findViewById(id).performClick();
		runServices();
	}

	String text(int id) {
		return ((TextView)controller.get().findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A text of the latest dialog; null when that view is hidden. */
	static String dialogText(int id) {
		View v = ShadowDialog.getLatestDialog().findViewById(id);
		return v.getVisibility() == View.VISIBLE ? ((TextView)v).getText().toString() : null;
	}

	/** Taps a shuffle or repeat indicator of the screen. */
	static void indicator(Activity screen, int id) {
		// The screen's onClick is passed a new view that carries only the id. The cast fails
		// unless the screen is a View.OnClickListener.
		View view = new View(screen);
		view.setId(id);
		((View.OnClickListener)screen).onClick(view);
	}

	/** Shuffle tapped twice is off again, and saved so; repeat taps go one track, all tracks, off. */
	void assertIndicatorsCycle(Activity screen) {
		indicator(screen, R.id.indicator_shuffle);
		indicator(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
		assertEquals("SEQUENTIAL", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		// This order holds only when repeat starts at OFF.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			indicator(screen, R.id.indicator_repeat);
			assertEquals(mode, service.getPlaylist().repeatMode);
		}
	}

	/** Closes the latest dialog with its OK button. */
	void dismiss() {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the button posted to the main looper.
		idle();
	}

	/** The text of the ACTION_SEND the screen started last. */
	static String shared(Activity screen) {
		// getNextStartedActivity removes the intent it returns, so each call reads the next share.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Serves the station lists the track arrays name (their fixed port), unless that is served already. */
	static void stations() throws IOException {
		try {
			// The fixed port keeps the server across test classes. A second start fails with
			// BindException.
			StationServer.start(StationServer.PORT);
		} catch (BindException e) {
			// already serving
		}
	}

	/** Picks an entry of a track's context menu: group = action, item id = track position. */
	static boolean pick(Activity screen, int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return screen.onContextItemSelected(item);
	}

	/** Serves /7.html with the status code and body; returns a live-stream URL on that server. */
	String serveStatus(int code, String body) throws Exception {
		// Port 0 takes any free port, so the returned URL carries the actual port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", x -> {
			hits++;
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(code, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		// The stream path is only a uri. The status page is looked up at /7.html on the same host
		// and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@Override
	protected void after() {
		close();
	}

	void close() {
		if (server != null) server.stop(0);
		// The screen goes down through pause, stop and destroy before the service it is bound to.
		if (controller != null) controller.pause().stop().destroy();
		service.onDestroy();
	}
}

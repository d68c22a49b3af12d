package com.mivorio.dev130378.app287246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio39880 as the app runs it: the launcher opens it, the manager expands its list, AudioService plays. */
@RunWith(RobolectricTestRunner.class)
public class Radio39880Test {
	final Application app = RuntimeEnvironment.getApplication();
	AudioService service;
	Radio39880_PlaylistManager manager;
	ActivityController<Radio39880> controller;
	Radio39880 screen;
	HttpServer stations, server;

	final ProxySelector systemProxies = ProxySelector.getDefault();

	/** Sends the app's HTTP requests (to the station addresses in its resources) to a local server. */
	void route(HttpServer to) {
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, to.getAddress()));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@Before
	public void setUp() throws IOException {
		stations = StationServer.start(0);
		route(stations);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		manager = Robolectric.buildService(Radio39880_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
		ProxySelector.setDefault(systemProxies);
		stations.stop(0);
		if (server != null) server.stop(0);
		DataSource.reset();
	}

	/** Runs what the screen asked of the services (AudioService commands, manager work) until nothing is left. */
	void pump() {
		idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
			if (i.getComponent().getClassName().equals(AudioService.class.getName())) service.onStartCommand(i, 0, 1);
			else manager.onHandleIntent(i);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Radio39880 open(Intent intent) {
		controller = Robolectric.buildActivity(Radio39880.class, intent).setup();
		screen = controller.get();
		pump();
		return screen;
	}

	Radio39880 open() {
		return open(new Intent(app, Radio39880.class));
	}

	RecyclerView list() {
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	AudioItem item(int track) {
		return ((PlaylistAdapter)list().getAdapter()).getItem(track);
	}

	String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		pump();
	}

	boolean menu(int group, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		boolean handled = screen.onContextItemSelected(item);
		pump();
		return handled;
	}

	String sharedText() {
		return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	String dialogText(int id) {
		Dialog d = shadowOf(screen).getDialogById(2);
		View v = d.findViewById(id);
		return d.isShowing() && v.getVisibility() == View.VISIBLE ? ((TextView)v).getText().toString() : null;
	}

	/** A station whose /7.html answers with this status and body. */
	void statusPage(int status, String body) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", x -> {
			x.sendResponseHeaders(status, body.length());
			x.getResponseBody().write(body.getBytes());
			x.close();
		});
		server.start();
		route(server);
	}

	/** Waits for the screen's track-info task and the dialogs it posts. */
	void awaitInfo() throws Exception {
		for (int i = 0; i < 100 && screen.currentLoader != null; i++) {
			Thread.sleep(50);
			idle();
		}
		pump();
	}

	@Test
	public void launcherOpensTheScreenWithTheExpandedList() {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView entries = launcher.getListView();
		int at = 0;
		while (!"Radio 39880".equals(entries.getAdapter().getItem(at))) at++;
		shadowOf(entries).performItemClick(at);
		open(shadowOf(launcher).getNextStartedActivity());
		RecyclerView list = list();
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("Studio Jingle", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Stand-in Live", ((TextView)list.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
		assertTrue(screen.getSupportActionBar().getDisplayOptions() != 0);
	}

	@Test
	public void tapPlaysAndTheButtonsPauseAndStopWithTimeAndTitle() {
		open();
		list().getChildAt(0).performClick();
		pump();
		assertTrue(service.isPlaying());
		assertEquals("Studio Jingle", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals("0:03", text(R.id.time_current));
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void menuSetsShuffleAndRepeatAndStops() {
		open();
		list().getChildAt(1).performClick();
		pump();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
		assertEquals("SHUFFLE", app.getSharedPreferences(P_AUDIO, 0).getString("PLAYLIST_MODE", null));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		pump();
		assertTrue(service.isStopped());
	}

	static final String P_AUDIO = "com.mivorio.dev130378.app287246.AudioActivity";

	@Test
	public void shareSendsWhatPlaysOrTheChosenTrack() {
		open();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Mivorio Radio", sharedText());
		list().getChildAt(1).performClick();
		pump();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Show http://127.0.0.1:18246/file.wav", sharedText());
		item(0).artist = "Band";
		item(0).year = "1999";
		assertTrue(menu(4, 0));
		assertEquals("Listening to Studio Jingle (Band, 1999)", sharedText());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		open();
		menu(6, 2);
		awaitInfo();
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		assertEquals("The station's live stream", dialogText(R.id.description_text));
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		open();
		statusPage(404, "no");
		menu(6, 2);
		awaitInfo();
		assertEquals("Live", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		shadowOf(screen).getDialogById(2).dismiss();
		server.stop(0);
		server = null;
		menu(6, 2);
		assertNull(screen.currentLoader);
		assertEquals("Live", dialogText(R.id.title_text));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		menu(6, 0);
		awaitInfo();
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertEquals("Band", dialogText(R.id.artist_text));
		assertEquals("1999", dialogText(R.id.year_text));
		assertNull(dialogText(R.id.album_text));
	}

	@Test
	public void anAssetThatCannotBeOpenedToastsInstead() throws Exception {
		open();
		item(0).uri = "missing.wav";
		menu(6, 0);
		awaitInfo();
		assertEquals("Could not load track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void refreshExpandsThePlaylistAgainThroughTheManager() {
		open();
		Radio39880_PlaylistManager.getCurrentPlaylist().setCurrentIndex(4);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals("com.mivorio.dev130378.app287246.Radio39880.PlaylistManager.action.EXPAND", expand.getAction());
		pump();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Radio39880_PlaylistManager.readStatus(screen));
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		open(new Intent(app, Radio39880.class).putExtra("AutoPlayTrack", 1));
		assertTrue(service.isPlaying() || service.getPlaybackState() == AudioService.PlaybackState.Preparing);
		assertEquals("Evening Show", service.getNowPlayingText());
	}

	@Test
	public void trackInfoAndPlaybackSurviveRecreation() throws Exception {
		open();
		list().getChildAt(0).performClick();
		pump();
		statusPage(200, "<body>3,1,4,5,2,64,Tune</body>");
		menu(6, 2);
		awaitInfo();
		controller.recreate();
		screen = controller.get();
		pump();
		// Robolectric does not restore managed dialogs; show dialog 2 as the framework would
		screen.showDialog(2);
		assertEquals("Live\n\nTune", dialogText(R.id.title_text));
		assertEquals("Studio Jingle", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}
}

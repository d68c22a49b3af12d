package com.mivorio.dev130378.app287246;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/** The jobs of Radio39879; the other three new screens run the same tests through their subclasses. */
@RunWith(RobolectricTestRunner.class)
public class Radio39879Test {

	private final Class<? extends RadioScreen> screen;
	private Application app;
	private AudioService service;
	ActivityController<? extends RadioScreen> controller;
	RadioScreen radio;

	public Radio39879Test() {
		this(Radio39879.class);
	}

	Radio39879Test(Class<? extends RadioScreen> screen) {
		this.screen = screen;
	}

	@BeforeClass
	public static void stations() throws Exception {
		RadioScreenTester.stations();
	}

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	/** Stops the screen, so its receivers leave the shared LocalBroadcastManager. */
	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
	}

	void open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(screen, intent).setup();
		radio = controller.get();
		pump();
	}

	void open() throws Exception {
		open(new Intent(app, screen));
	}

	/** Hands the started services' intents to the audio service and the playlist managers, until none are left. */
	void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(i, 0, 1);
			} else {
				Class<?> manager = Class.forName(i.getComponent().getClassName());
				Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(manager.asSubclass(android.app.Service.class)).create().get(), i);
			}
		}
	}

	void trackInfo(int index) throws Exception {
		RadioScreenTester.pick(radio, 6, index);
		TrackInfoTask task = radio.currentLoader;
		if (task != null) task.get(10, TimeUnit.SECONDS);
		pump();
	}

	String text(int id) {
		return RadioScreenTester.text(radio, id);
	}

	static String dialogText(int id) {
		return RadioScreenTester.dialogText(id);
	}

	void click(int id) throws Exception {
		radio.findViewById(id).performClick();
		pump();
	}

	@Test
	public void theLauncherOpensTheScreenWithItsTracks() throws Exception {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView entries = launcher.getListView();
		String title = "Radio " + screen.getSimpleName().substring(5);
		for (int i = 0; i < entries.getCount(); i++)
			if (title.equals(entries.getAdapter().getItem(i))) shadowOf(entries).performItemClick(i);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		open(intent);
		assertEquals(title, radio.getTitle().toString());
		RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
		assertTrue(list.getAdapter().getItemCount() >= 3);
		assertEquals("Studio Jingle", ((PlaylistAdapter) list.getAdapter()).getItem(0).title);
	}

	@Test
	public void playsATappedTrack() throws Exception {
		open();
		RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.getChildAt(0).performClick();
		pump();
		assertTrue(service.isPlaying());
		assertEquals("Studio Jingle", text(R.id.track_title));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseAndStopButtons() throws Exception {
		open();
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromTheMenu() throws Exception {
		open();
		click(R.id.play);
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
	}

	@Test
	public void stopFromTheMenu() throws Exception {
		open();
		click(R.id.play);
		shadowOf(radio).clickMenuItem(R.id.stop);
		pump();
		assertTrue(service.isStopped());
	}

	@Test
	public void sharesWhatIsPlaying() throws Exception {
		open();
		radio.onTrackClick(1);
		pump();
		shadowOf(radio).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Show http://127.0.0.1:18246/file.wav", RadioScreenTester.shared(radio));
	}

	@Test
	public void sharesATrack() throws Exception {
		open();
		AudioItem item = radio.playlist.getItem(0);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "1999";
		RadioScreenTester.pick(radio, 4, 0);
		assertEquals("Listening to Studio Jingle (" + shareDetails() + ")", RadioScreenTester.shared(radio));
	}

	String shareDetails() {
		return "Album, Artist, 1999";
	}

	@Test
	public void showsALiveStreamsStatusPage() throws Exception {
		open();
		trackInfo(2);
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("Status: online\nListeners: 12 (9 unique)"));
		assertTrue(radio.isShowingTrackInfo());
	}

	@Test
	public void showsAnAssetsTags() throws Exception {
		open();
		trackInfo(0);
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.artist_text));
		assertEquals(lastText(radio.playlist.getItem(0)), dialogText(R.id.description_text));
	}

	String lastText(AudioItem item) {
		return item.description;
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheItemAlone() throws Exception {
		open();
		radio.playlist.getItem(0).uri = "missing.wav";
		trackInfo(0);
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertNull(radio.pendingItem);
	}

	@Test
	public void aLookupWithoutItemToasts() throws Exception {
		open();
		radio.showDialog(3);
		pump();
		assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		none.start();
		try {
			open();
			String url = "http://127.0.0.1:" + none.getAddress().getPort() + "/stream";
			radio.playlist.getItem(2).uri = url;
			trackInfo(2);
			assertEquals(url, radio.getBadStreamUrl());
			assertEquals("Live", dialogText(R.id.title_text));
			RadioScreenTester.pick(radio, 6, 2);
			assertNull(radio.currentLoader);
		} finally {
			none.stop(0);
		}
	}

	@Test
	public void offersRefreshOnlyForExpandablePlaylists() throws Exception {
		open();
		assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void autoPlaysTheTrackOfTheExtra() throws Exception {
		open(new Intent(app, screen).putExtra("AutoPlayTrack", 1));
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void keepsTheTrackInfoAcrossRecreation() throws Exception {
		open();
		trackInfo(2);
		controller.recreate();
		radio = controller.get();
		pump();
		assertTrue(radio.isShowingTrackInfo());
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", radio.getTrackInfo()[0]);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}
}

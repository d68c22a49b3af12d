/*
 * Runs a set of screen tests against the RadioScreen class held in `screen`. The public
 * no-argument constructor selects Radio39879 for JUnit, and the package-private one lets another
 * class be chosen. Each test opens the screen through the tester rule, drives it by taps, clicks,
 * menu items or dialog picks, and checks the service, views, toasts and dialogs. shareDetails and
 * lastText supply the expected texts for the sharing and asset-tag tests, so they can be
 * overridden per screen. The class-level stations step calls RadioScreenTester.stations once
 * before any test runs.
 */
package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.RadioScreenTester.dialogText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/** The jobs of Radio39879; the other three new screens run the same tests through their subclasses. */
@RunWith(RobolectricTestRunner.class)
public class Radio39879Test {

	/**
	 * The activity class under test, fixed per instance by the constructor.
	 */
	private final Class<? extends RadioScreen> screen;
	@Rule
	public final RadioScreenTester tester = new RadioScreenTester();
	RadioScreen radio;

	/**
	 * JUnit instantiates the class through this public no-argument constructor, which tests
	 * Radio39879.
	 */
	public Radio39879Test() {
		this(Radio39879.class);
	}

	/**
	 * Not public, so only code in this package can choose the screen class.
	 */
	Radio39879Test(Class<? extends RadioScreen> screen) {
		this.screen = screen;
	}

	@BeforeClass
	public static void stations() throws Exception {
		RadioScreenTester.stations();
	}

	void open(Intent intent) throws Exception {
		radio = tester.start(screen, intent);
	}

	void open() throws Exception {
		// An explicit intent from the tester's application context to the chosen screen class.
		open(new Intent(tester.app, screen));
	}

	void trackInfo(int index) throws Exception {
		// Pick 6 asks for track info on the row. If a loader was started, the helper waits up to
		// ten seconds for it, and get throws a TimeoutException after that. If the lookup started
		// no loader, it skips the wait. Either way, queued service work then runs so the dialog
		// gets shown.
		RadioScreenTester.pick(radio, 6, index);
		TrackInfoTask task = radio.currentLoader;
		if (task != null) task.get(10, TimeUnit.SECONDS);
		tester.runServices();
	}

	@Test
	public void theLauncherOpensTheScreenWithItsTracks() throws Exception {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView entries = launcher.getListView();
		// The expected title is "Radio " plus the simple name after its first five characters; for
		// Radio39879 that gives "Radio 39879".
		String title = "Radio " + screen.getSimpleName().substring(5);
		// Clicks each launcher row whose text equals the title; the intent this starts is then
		// read back from the launcher.
		for (int i = 0; i < entries.getCount(); i++)
			if (title.equals(entries.getAdapter().getItem(i))) shadowOf(entries).performItemClick(i);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		open(intent);
		assertEquals(title, radio.getTitle().toString());
		// At least three rows, so screens with longer lists also pass.
		assertTrue(tester.adapter().getItemCount() >= 3);
		assertEquals("Studio Jingle", tester.adapter().getItem(0).title);
	}

	@Test
	public void playsATappedTrack() throws Exception {
		open();
		tester.tap(0);
		assertTrue(tester.service.isPlaying());
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseAndStopButtons() throws Exception {
		open();
		tester.click(R.id.play);
		assertTrue(tester.service.isPlaying());
		tester.click(R.id.pause);
		assertTrue(tester.service.isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		tester.click(R.id.stop);
		assertTrue(tester.service.isStopped());
		// Stop resets the clock to 0:00 and clears the title.
		assertEquals("0:00", tester.text(R.id.time_current));
		assertEquals("", tester.text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromTheMenu() throws Exception {
		open();
		tester.click(R.id.play);
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.PlayMode.SHUFFLE, tester.service.getPlayMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, tester.service.getPlaylist().repeatMode);
	}

	@Test
	public void stopFromTheMenu() throws Exception {
		open();
		tester.click(R.id.play);
		shadowOf(radio).clickMenuItem(R.id.stop);
		tester.runServices();
		assertTrue(tester.service.isStopped());
	}

	@Test
	public void sharesWhatIsPlaying() throws Exception {
		open();
		radio.onTrackClick(1);
		tester.runServices();
		shadowOf(radio).clickMenuItem(R.id.share);
		// Track 1's title and URI make up the shared text.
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
		// With album, artist and year all set, shareDetails gives the order expected inside the
		// parentheses: album, artist, year.
		assertEquals("Listening to Studio Jingle (" + shareDetails() + ")", RadioScreenTester.shared(radio));
	}

	String shareDetails() {
		return "Album, Artist, 1999";
	}

	@Test
	public void showsALiveStreamsStatusPage() throws Exception {
		open();
		trackInfo(2);
		// The title gets the song from the status page after a blank line, and the status text
		// begins with the online state and the listener counts.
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
		// lastText picks the item field expected as the description; here it is the playlist
		// item's description.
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
		// After the failed open, pendingItem is left null.
		assertNull(radio.pendingItem);
	}

	@Test
	public void aLookupWithoutItemToasts() throws Exception {
		open();
		// Showing dialog 3 directly, with no track chosen, ends in the unable_to_get_track_info
		// toast.
		radio.showDialog(3);
		tester.runServices();
		assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		// A JDK HttpServer on a free local port with no contexts, so any request to it gets a 404
		// answer.
		HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		none.start();
		try {
			open();
			String url = "http://127.0.0.1:" + none.getAddress().getPort() + "/stream";
			radio.playlist.getItem(2).uri = url;
			trackInfo(2);
			assertEquals(url, radio.getBadStreamUrl());
			assertEquals("Live", dialogText(R.id.title_text));
			// The second pick starts no loader because the URL was remembered as bad.
			RadioScreenTester.pick(radio, 6, 2);
			assertNull(radio.currentLoader);
		} finally {
			// Stops the server even when an assertion fails.
			none.stop(0);
		}
	}

	@Test
	public void offersRefreshOnlyForExpandablePlaylists() throws Exception {
		open();
		// Refresh is absent from this screen's options menu.
		assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void autoPlaysTheTrackOfTheExtra() throws Exception {
		open(new Intent(tester.app, screen).putExtra("AutoPlayTrack", 1));
		assertTrue(tester.service.isPlaying());
		assertEquals(1, tester.service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void keepsTheTrackInfoAcrossRecreation() throws Exception {
		open();
		trackInfo(2);
		// After recreation, isShowingTrackInfo and getTrackInfo still hold the dialog state, and
		// the dialog is shown again.
		radio = (RadioScreen) tester.recreate();
		assertTrue(radio.isShowingTrackInfo());
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", radio.getTrackInfo()[0]);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}
}

/*
 * Gives every media source a 60-second duration before each test and clears Robolectric's
 * data-source transforms after it. Each test opens the screen through the tester rule and drives
 * taps, buttons, menu items, picks and recreation. It then checks the service, views and dialog
 * text. liveStation points track 2 at a status page on the tester's local server. trackInfo waits
 * until infoTask is null before running service work, so the dialog is read after the lookup ends.
 */
package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.RadioScreenTester.dialogText;
import static com.mivorio.dev130378.app287246.RadioScreenTester.launcherIntent;
import static com.mivorio.dev130378.app287246.RadioScreenTester.pick;
import static com.mivorio.dev130378.app287246.RadioScreenTester.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Radio39882 as the app runs it: a list built from its resources, played by AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Radio39882Test {
	@Rule
	public final RadioScreenTester tester = new RadioScreenTester();
	private Radio39882 screen;

	@Before
	public void setUp() {
		// 60000 ms duration and no preparation delay, so the clock advances while a track plays.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	private Radio39882 open(Intent intent) {
		return screen = tester.start(Radio39882.class, intent);
	}

	private void trackInfo(int position) throws InterruptedException {
		// A null infoTask means the lookup finished or never started.
		tester.trackInfo(position, () -> screen.infoTask == null);
		tester.runServices();
	}

	/** The live stream, pointed at a local station whose /7.html answers with this code and body. */
	private AudioItem liveStation(int code, String body) throws Exception {
		// Points track 2 at the served page and returns the item, so tests can compare its URI
		// with lastBadUrl.
		AudioItem live = tester.service.getPlaylist().getItem(2);
		live.uri = tester.serveStatus(code, body);
		return live;
	}

	@Test
	public void theLauncherOpensTheScreenWithItsTracks() {
		open(launcherIntent(Radio39882.class));
		assertEquals("Radio 39882", screen.getTitle().toString());
		assertEquals(3, tester.adapter().getItemCount());
		// Track 2 is the live entry, titled Live.
		assertEquals("Live", tester.service.getPlaylist().getItem(2).title);
		// a list without station lists is not refreshed
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void aTappedTrackPlaysAndTheButtonsPauseAndStopIt() {
		open(null);
		tester.tap(1);
		assertTrue(tester.service.isPlaying());
		assertEquals("Evening Show", tester.text(R.id.track_title));
		// 2100 ms of idle time reads as 0:02 on the clock.
		tester.idleFor(2100);
		assertEquals("0:02", tester.text(R.id.time_current));
		tester.click(R.id.pause);
		assertTrue(tester.service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		tester.click(R.id.play);
		// Play brings the pause button back.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		tester.click(R.id.stop);
		assertTrue(tester.service.isStopped());
		assertEquals("0:00", tester.text(R.id.time_current));
	}

	@Test
	public void theMenuSetsShuffleAndRepeatAndStops() {
		open(null);
		tester.tap(0);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlayMode.SHUFFLE, tester.service.getPlayMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// repeat_mode_single sets ONE_TRACK.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, tester.service.getPlaylist().repeatMode);
		shadowOf(screen).clickMenuItem(R.id.stop);
		tester.runServices();
		assertTrue(tester.service.isStopped());
	}

	@Test
	public void theIndicatorsKeepTheSavedShuffleSwitchItAndCycleRepeat() {
		// Written before open, so the service starts in shuffle mode.
		SharedPreferences prefs = tester.app.getSharedPreferences(RadioScreenTester.P + "AudioActivity", 0);
		prefs.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		open(null);
		assertEquals(Playlist.PlayMode.SHUFFLE, tester.service.getPlayMode());
		RadioScreenTester.indicator(screen, R.id.indicator_shuffle);
		tester.assertIndicatorsCycle(screen);
	}

	@Test
	public void shareSendsWhatPlaysOrAChosenTrack() {
		open(null);
		tester.tap(0);
		shadowOf(screen).clickMenuItem(R.id.share);
		// With track 0 playing, the share text is its title alone.
		assertEquals("Listening to Studio Jingle", shared(screen));
		AudioItem show = tester.service.getPlaylist().getItem(1);
		show.album = "Best Of";
		show.year = "1999";
		assertTrue(pick(screen, 4, 1));
		// Album and year appear in that order, followed by the track's URI.
		assertEquals("Listening to Evening Show (Best Of, 1999) http://127.0.0.1:18246/file.wav", shared(screen));
	}

	@Test
	public void theTrackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		open(null);
		// The assertions expect the last comma-separated field as the song after the title, and 40
		// in the peak listener line.
		liveStation(200, "<body>12,1,40,100,9,128,Band - Song</body>");
		trackInfo(2);
		assertEquals("Live\n\nBand - Song", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Peak listeners: 40"));
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		open(null);
		// A 200 answer whose body lacks the comma-separated fields still marks the URL as bad.
		AudioItem live = liveStation(200, "<html><body>Welcome</body></html>");
		trackInfo(2);
		assertEquals(live.uri, screen.lastBadUrl);
		assertNull(dialogText(R.id.shoutcast_text));
		tester.dismiss();
		// The bad URL holds across recreation: the second lookup sends no request, so hits stays
		// 1, and the title is shown alone.
		screen = (Radio39882)tester.recreate();
		trackInfo(2);
		assertEquals(1, tester.hits);
		assertEquals("Live", dialogText(R.id.title_text));
	}

	@Test
	public void theTrackInfoOfAnAssetShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Tags read from the asset replace the list title and fill in the album.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle Take 2");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idents");
		open(null);
		trackInfo(0);
		// Also waits for showingTrackInfo before reading the dialog.
		tester.waitFor(() -> screen.showingTrackInfo);
		assertEquals("Jingle Take 2", dialogText(R.id.title_text));
		assertEquals("Idents", dialogText(R.id.album_text));
		assertNull(dialogText(R.id.artist_text));
		assertEquals("A short clip shipped with the app", dialogText(R.id.description_text));
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsWhatTheListKnows() throws Exception {
		open(null);
		tester.service.getPlaylist().getItem(0).uri = "missing.wav";
		trackInfo(0);
		// No progress dialog 3 remains, and the dialog falls back to the list's title with no
		// album.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.album_text));
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrack() {
		// Extra 2 starts the live track.
		open(new Intent().putExtra("AutoPlayTrack", 2));
		assertTrue(tester.service.isPlaying());
		assertEquals("Live", tester.service.getNowPlayingText());
	}

	@Test
	public void theTitleAndTheTrackInfoSurviveRecreation() throws Exception {
		open(null);
		tester.tap(0);
		liveStation(200, "<body>3,1,4,5,2,64,Tune</body>");
		trackInfo(2);
		// Recreated with track 0 playing and the track 2 dialog open.
		screen = (Radio39882)tester.recreate();
		// Robolectric does not restore managed dialogs: show dialog 2 as the framework does
		screen.showDialog(2);
		assertEquals("Live\n\nTune", dialogText(R.id.title_text));
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		assertTrue(tester.service.isPlaying());
	}
}

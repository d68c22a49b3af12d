/*
 * Robolectric tests for the Radio39884 screen through the RadioScreenTester rule t. The screen
 * lists three tracks and has no refresh menu item. The tests cover rows and buttons driving play,
 * pause and stop, stored shuffle and repeat modes, sharing, and the track-info dialog. Unlike
 * Radio39883, a missing asset still opens the dialog without tags and shows no toast, and the row
 * menu acts only on the current track. Each test starts the screen after the station setup, and
 * DataSource.reset clears the asset transform afterwards.
 */
package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.RadioScreenTester.dialogText;
import static com.mivorio.dev130378.app287246.RadioScreenTester.launcherIntent;
import static com.mivorio.dev130378.app287246.RadioScreenTester.pick;
import static com.mivorio.dev130378.app287246.RadioScreenTester.shared;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio39884Test {
	@Rule
	public final RadioScreenTester t = new RadioScreenTester();
	private Radio39884 screen;

	@Before
	public void open() throws Exception {
		RadioScreenTester.stations();
		screen = t.start(Radio39884.class, null);
	}

	@After
	public void close() {
		DataSource.reset();
	}

	@Test
	public void theLauncherOpensTheScreenWithItsTracks() {
		screen = t.start(Radio39884.class, launcherIntent(Radio39884.class));
		assertEquals("Radio 39884", screen.getTitle().toString());
		// Three rows, so index 2 is the last one and holds the live stream.
		assertEquals(3, t.adapter().getItemCount());
		assertEquals("Live", t.adapter().getItem(2).title);
		assertEquals(Radio39884.class.getName(), t.service.getPlaylist().id);
		// findItem returns null because this screen's options menu has no refresh item.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void aTappedRowPlaysWithItsTitleAndTime() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		t.tap(1);
		assertTrue(t.service.isPlaying());
		assertEquals("Evening Show", t.text(R.id.track_title));
		assertTrue(t.shown(R.id.pause));
		assertFalse(t.shown(R.id.play));
		// After 3100 ms the time reads 0:03; only whole seconds are shown.
		t.idleFor(3100);
		assertEquals("0:03", t.text(R.id.time_current));
	}

	@Test
	public void thePlayPauseAndStopButtonsDriveThePlayerAndThePausedTimeBlinks() {
		t.tap(0);
		t.click(R.id.pause);
		assertTrue(t.service.isPaused());
		assertTrue(t.shown(R.id.play));
		t.idleFor(600);
		assertFalse(t.shown(R.id.time_current));
		t.click(R.id.play);
		assertTrue(t.service.isPlaying());
		assertTrue(t.shown(R.id.time_current));
		t.click(R.id.stop);
		assertTrue(t.service.isStopped());
		assertEquals("", t.text(R.id.track_title));
		// Stop resets the time to 0:00 as well as clearing the title.
		assertEquals("0:00", t.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuReachThePlayerAndAreStored() {
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		// The single-repeat item maps to ONE_TRACK, both in the service and in the stored
		// REPEAT_MODE.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.PlayMode.SHUFFLE, t.service.getPlayMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, t.service.getPlaylist().repeatMode);
		SharedPreferences prefs = screen.getSharedPreferences(RadioScreenTester.P + "AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void theIndicatorsTurnShuffleOffAndCycleRepeatAndANewStartKeepsShuffle() {
		t.assertIndicatorsCycle(screen);
		RadioScreenTester.indicator(screen, R.id.indicator_shuffle);
		// The app starts again later, with a new player.
		RadioScreenTester later = new RadioScreenTester();
		// A second tester plays the part of a later launch with a fresh service. That service must
		// start in SHUFFLE, taken from what the indicator click stored.
		later.start(Radio39884.class, null);
		assertEquals(Playlist.PlayMode.SHUFFLE, later.service.getPlayMode());
		// later is not a JUnit rule like t, so its close is called by hand.
		later.close();
	}

	@Test
	public void stopFromTheMenuStopsThePlayer() {
		t.tap(2);
		shadowOf(screen).clickMenuItem(R.id.stop);
		t.runServices();
		assertTrue(t.service.isStopped());
	}

	@Test
	public void sharesWhatIsPlayingAndATrackFromItsMenu() {
		t.tap(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		// The live row shares its title and stream address.
		assertEquals("Listening to Live http://127.0.0.1:18246/stream", shared(screen));
		assertTrue(pick(screen, 4, 0));
		assertEquals("Listening to Studio Jingle", shared(screen));
	}

	@Test
	public void theRowMenuPausesAndResetsOnlyTheCurrentTrack() {
		t.tap(1);
		// Picking 16 on row 0, which is not the playing row, leaves playback alone. The same pick
		// on row 1, the current row, pauses it, and 18 on row 1 stops it.
		pick(screen, 16, 0);
		t.runServices();
		assertTrue(t.service.isPlaying());
		pick(screen, 16, 1);
		t.runServices();
		assertTrue(t.service.isPaused());
		pick(screen, 18, 1);
		assertTrue(t.service.isStopped());
	}

	@Test
	public void showsTheStationStatusOfALiveStream() throws Exception {
		t.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", dialogText(R.id.title_text));
		assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text));
		assertEquals("The station's live stream", dialogText(R.id.description_text));
	}

	@Test
	public void showsTheTagsOfAnAsset() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Only the album is registered, so the artist stays null and a file has no status text.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
		t.trackInfo(0, () -> screen.showingTrackInfo);
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertEquals("Jingles", dialogText(R.id.album_text));
		assertNull(dialogText(R.id.artist_text));
		assertNull(dialogText(R.id.shoutcast_text));
		// Both pendingItem and trackInfoTask must be cleared once the dialog shows.
		assertNull(screen.pendingItem);
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void aStationWithoutStatusPageIsNotAskedAgain() throws Exception {
		// A 200 reply carrying an HTML page instead of status data still counts as bad. lastBadUrl
		// records it and the second dialog makes no new request.
		String url = t.serveStatus(200, "<html><body>Welcome</body></html>");
		t.adapter().getItem(2).uri = url;
		t.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals(url, screen.lastBadUrl);
		assertEquals("Live", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		t.dismiss();
		t.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals(1, t.hits);
	}

	@Test
	public void aMissingAssetShowsTheTrackWithoutTags() {
		t.adapter().getItem(0).uri = "missing.wav";
		// The failing asset still opens the dialog with the title and description, and no toast
		// appears.
		pick(screen, 6, 0);
		t.idle();
		assertTrue(screen.showingTrackInfo);
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertEquals("A short clip shipped with the app", dialogText(R.id.description_text));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void playsTheTrackNamedByTheLaunchIntent() {
		// Extra 1 starts row 1 at launch.
		screen = t.start(Radio39884.class, new Intent(t.app, Radio39884.class).putExtra("AutoPlayTrack", 1));
		assertTrue(t.service.isPlaying());
		assertEquals("Evening Show", t.service.getNowPlayingText());
	}

	@Test
	public void keepsTheTitleAndTheTrackInfoAcrossRecreation() throws Exception {
		// Row 1 plays and row 2's info is open; after recreation both the shown title and the
		// dialog title must be restored.
		t.tap(1);
		t.trackInfo(2, () -> screen.showingTrackInfo);
		screen = (Radio39884) t.recreate();
		assertEquals("Evening Show", t.text(R.id.track_title));
		assertTrue(screen.showingTrackInfo);
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", screen.trackInfoTitle);
	}
}

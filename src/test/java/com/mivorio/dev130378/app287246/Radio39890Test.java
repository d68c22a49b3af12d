/*
 * Robolectric tests for Radio39890, whose list holds five rows once its manager has run. Station
 * setup runs once per class in a @BeforeClass method. Each test opens the screen through open,
 * kept in screen, and view reads views from it. Besides play, menu, indicator and share checks,
 * the tests cover several other cases. An info load still running across recreation, a refresh
 * that replaces the whole playlist, a status page with no status, a toast naming the track for an
 * unopenable asset, and AutoPlayTrack being ignored while something plays.
 */
package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.RadioScreenTester.launcherIntent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Radio39890 lists a station list, which its manager expands from the stand-in stations. */
@RunWith(RobolectricTestRunner.class)
public class Radio39890Test {
	@Rule
	public final RadioScreenTester tester = new RadioScreenTester();
	private Radio39890 screen;

	/**
	 * Static and run once for the class, unlike the per-test setup in Radio39883Test.
	 */
	@BeforeClass
	public static void stations() throws Exception {
		RadioScreenTester.stations();
	}

	private Radio39890 open(Intent intent) {
		return screen = tester.start(Radio39890.class, intent);
	}

	/**
	 * Reads from the current screen field, so it follows the new instance once screen is
	 * reassigned after recreation.
	 */
	private View view(int id) {
		return screen.findViewById(id);
	}

	@Test
	public void theLauncherOpensTheScreenWithTheExpandedStations() {
		Intent intent = launcherIntent(Radio39890.class);
		assertEquals(Radio39890.class.getName(), intent.getComponent().getClassName());
		open(intent);
		assertEquals("Radio 39890", screen.getTitle().toString());
		assertEquals(5, tester.adapter().getItemCount());
		assertEquals("Stand-in Live", tester.adapter().getItem(3).title);
		assertEquals(5, tester.service.getPlaylist().size());
		assertEquals(PlaylistStatus.SAVED, Radio39890_PlaylistManager.readStatus(screen));
	}

	@Test
	public void playPauseAndStopAndTheTimeBlinksOnlyWhilePaused() {
		// A 60000 ms duration for every source gives the clock room to run while paused and
		// resumed.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		open(null);
		screen.onTrackClick(0);
		tester.runServices();
		assertTrue(tester.service.isPlaying());
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		tester.click(R.id.pause);
		assertTrue(tester.service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		tester.idleFor(600);
		// After 600 ms paused, the time is INVISIBLE, keeping its space. After play and 1100 ms
		// more it must be VISIBLE, so the blink stops on resume.
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		tester.click(R.id.play);
		tester.idleFor(1100);
		assertTrue(tester.service.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		tester.click(R.id.stop);
		assertTrue(tester.service.isStopped());
		// Stop hides pause with GONE and resets the time to 0:00.
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals("0:00", tester.text(R.id.time_current));
	}

	@Test
	public void theMenuSetsShuffleAndRepeatAndStops() {
		open(null);
		screen.onTrackClick(2);
		tester.runServices();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		Playlist playing = tester.service.getPlaylist();
		assertEquals(Playlist.PlayMode.SHUFFLE, playing.playMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
		shadowOf(screen).clickMenuItem(R.id.stop);
		tester.runServices();
		assertTrue(tester.service.isStopped());
	}

	@Test
	public void theIndicatorsTurnShuffleOffAndCycleRepeatAndARefreshedListKeepsShuffle() {
		open(null);
		tester.assertIndicatorsCycle(screen);
		// Refresh builds a new playlist, which must still carry the SHUFFLE set by this indicator
		// click.
		RadioScreenTester.indicator(screen, R.id.indicator_shuffle);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		tester.runServices();
		assertEquals(Playlist.PlayMode.SHUFFLE, tester.service.getPlaylist().playMode);
	}

	@Test
	public void anAssetsInfoStillLoadingWhenTheScreenTurnsIsShownAfterwards() throws Exception {
		open(null);
		// Picking 6 on row 0 starts the info load, and the activity is recreated before that load
		// finishes.
		RadioScreenTester.pick(screen, 6, 0);
		tester.controller.recreate();
		// controller.get returns the new instance; the earlier reference belongs to the destroyed
		// one.
		screen = (Radio39890)tester.controller.get();
		// Android restores the progress dialog while the list is still loading; Robolectric does not, so it is shown here.
		screen.showDialog(3);
		// The load must finish into the new instance, showing the asset's title and description
		// while the list still has five rows.
		tester.waitFor(() -> screen.showingTrackInfo);
		assertEquals("Studio Jingle", RadioScreenTester.dialogText(R.id.title_text));
		assertEquals("A short clip shipped with the app", RadioScreenTester.dialogText(R.id.description_text));
		assertEquals(5, tester.adapter().getItemCount());
	}

	@Test
	public void refreshExpandsTheListAgainThroughTheManager() {
		open(null);
		Playlist before = tester.service.getPlaylist();
		// clickMenuItem returns true because this screen has a refresh item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		tester.runServices();
		Playlist after = tester.service.getPlaylist();
		// Refresh swaps the service's playlist for a new object of five items, and the adapter
		// shows those same items.
		assertNotSame(before, after);
		assertEquals(5, after.size());
		assertSame(after.getItem(4), (tester.adapter()).getItem(4));
		// The refresh item's action view must not be left expanded once the refresh ends.
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void sharesTheNowPlayingTitleOrTheAppName() {
		open(null);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + screen.getString(R.string.app_name), RadioScreenTester.shared(screen));
		screen.onTrackClick(4);
		tester.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Stand-in File http://127.0.0.1:18246/file.wav", RadioScreenTester.shared(screen));
	}

	@Test
	public void sharesATrackWithItsTags() {
		open(null);
		// Only the year is set, so it alone appears in parentheses, followed by the track's
		// address.
		tester.service.getPlaylist().getItem(1).year = "2001";
		RadioScreenTester.pick(screen, 4, 1);
		assertEquals("Listening to Evening Show (2001) http://127.0.0.1:18246/file.wav", RadioScreenTester.shared(screen));
	}

	@Test
	public void aLiveStreamShowsItsStationStatus() throws Exception {
		open(null);
		tester.service.getPlaylist().getItem(2).uri = tester.serveStatus(200, "<body>12,1,40,100,9,128,Band - Song</body>");
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		assertTrue(RadioScreenTester.dialogText(R.id.title_text).endsWith("Band - Song"));
		assertTrue(RadioScreenTester.dialogText(R.id.shoutcast_text).contains("40"));
		// A valid status page leaves lastBadUrl null.
		assertNull(screen.lastBadUrl);
	}

	@Test
	public void aStreamServingNoStatusPageIsRemembered() throws Exception {
		open(null);
		// A 200 reply without status data still sets lastBadUrl. It gives a plain title and no
		// status text, and trackInfoTask is cleared.
		String url = tester.serveStatus(200, "<html>no status here</html>");
		tester.service.getPlaylist().getItem(2).uri = url;
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals(url, screen.lastBadUrl);
		assertEquals("Live", RadioScreenTester.dialogText(R.id.title_text));
		assertNull(RadioScreenTester.dialogText(R.id.shoutcast_text));
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void aFileShowsItsTagsAndKeepsThemAcrossRecreation() throws Exception {
		open(null);
		// Metadata is registered under row 1's address, so the retriever reports the artist for
		// that file.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:18246/file.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		tester.trackInfo(1, () -> screen.showingTrackInfo);
		assertEquals("Evening Show", RadioScreenTester.dialogText(R.id.title_text));
		assertEquals("Band", RadioScreenTester.dialogText(R.id.artist_text));
		assertEquals("Yesterday's programme, to download", RadioScreenTester.dialogText(R.id.description_text));
		screen = (Radio39890)tester.recreate();
		assertTrue(screen.showingTrackInfo);
		assertEquals("Band", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void anAssetThatCannotBeOpenedToastsAndClosesTheProgress() {
		open(null);
		tester.service.getPlaylist().getItem(0).uri = "missing.wav";
		RadioScreenTester.pick(screen, 6, 0);
		tester.runServices();
		// The toast names the track title, unlike Radio39883, whose toast names the file.
		assertEquals("Track info not found: Studio Jingle", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void theAutoPlayTrackExtraStartsThatTrackButNeverInterruptsPlayback() {
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(1, tester.service.getPlaylist().getCurrentIndex());
		assertTrue(tester.service.isPlaying());
		assertEquals("Evening Show", tester.text(R.id.track_title));
		screen.onTrackClick(2);
		tester.runServices();
		// Row 2 is playing, so opening again with AutoPlayTrack 0 leaves Live playing; the extra
		// does not interrupt playback.
		open(new Intent().putExtra("AutoPlayTrack", 0));
		assertEquals("Live", tester.service.getCurrentItem().title);
		assertTrue(tester.service.isPlaying());
	}

	@Test
	public void thePausedTrackKeepsBlinkingAfterRecreation() {
		open(null);
		screen.onTrackClick(0);
		tester.runServices();
		tester.click(R.id.pause);
		screen = (Radio39890)tester.recreate();
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// The blink carries on in the recreated screen: 600 ms later the time view is INVISIBLE.
		tester.idleFor(600);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		assertTrue(tester.service.isPaused());
	}
}

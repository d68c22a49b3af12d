/*
 * Robolectric tests for Radio39888 using the RadioScreenTester rule named tester. Each test opens
 * the screen through open, which keeps the started activity in screen, with either an intent or
 * null. No station setup is called, so the list has three rows and the menu has no refresh item.
 * The tests cover buttons and menu modes, sharing with tags, the track-info dialog for a live
 * stream, a file and an unopenable asset, the AutoPlayTrack extra, and recreation.
 */
package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.RadioScreenTester.launcherIntent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio39888Test {
	@Rule
	public final RadioScreenTester tester = new RadioScreenTester();
	private Radio39888 screen;

	/**
	 * Returns the same activity it stores in screen, so tests can use either.
	 */
	private Radio39888 open(Intent intent) {
		return screen = tester.start(Radio39888.class, intent);
	}

	@Test
	public void theLauncherOpensTheScreenWithItsTracks() {
		Intent intent = launcherIntent(Radio39888.class);
		// The launcher intent must name this class before the screen is opened with it.
		assertEquals(Radio39888.class.getName(), intent.getComponent().getClassName());
		open(intent);
		assertEquals("Radio 39888", screen.getTitle().toString());
		assertEquals(3, tester.adapter().getItemCount());
		assertEquals(Radio39888.class.getName(), tester.service.getPlaylist().id);
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void aTappedTrackPlaysAndTheButtonsPauseAndStopIt() {
		open(null);
		tester.tap(0);
		assertTrue(tester.service.isPlaying());
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		assertEquals("0:00", tester.text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		tester.click(R.id.pause);
		assertTrue(tester.service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		tester.click(R.id.play);
		assertTrue(tester.service.isPlaying());

		tester.click(R.id.stop);
		assertTrue(tester.service.isStopped());
		assertEquals("", tester.text(R.id.track_title));
		// After stop the pause button is GONE, not merely hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void theMenuSetsShuffleAndRepeatAndStops() {
		open(null);
		// Calls the row handler directly instead of tapping; runServices lets the start settle
		// before the menu acts on the playing list.
		screen.onTrackClick(2);
		tester.runServices();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		Playlist playing = tester.service.getPlaylist();
		assertEquals(Playlist.PlayMode.SHUFFLE, playing.playMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
		// Preferences mode 0 is MODE_PRIVATE, the same file the other screens check.
		assertEquals("ONE_TRACK", screen.getSharedPreferences(RadioScreenTester.P + "AudioActivity", 0).getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.stop);
		tester.runServices();
		assertTrue(tester.service.isStopped());
	}

	@Test
	public void theIndicatorsTurnShuffleOffAndCycleRepeat() {
		open(null);
		tester.assertIndicatorsCycle(screen);
	}

	@Test
	public void sharesTheNowPlayingTitleOrTheAppName() {
		open(null);
		// With nothing playing, the share falls back to the app name; once row 1 plays, it becomes
		// that title and its address.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + screen.getString(R.string.app_name), RadioScreenTester.shared(screen));
		screen.onTrackClick(1);
		tester.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Show http://127.0.0.1:18246/file.wav", RadioScreenTester.shared(screen));
	}

	@Test
	public void sharesATrackWithItsTags() {
		open(null);
		AudioItem item = tester.service.getPlaylist().getItem(0);
		// Changing artist and album on the service's item object shows in the share text: both in
		// parentheses, separated by a comma.
		item.artist = "Ann";
		item.album = "Jingles";
		RadioScreenTester.pick(screen, 4, 0);
		assertEquals("Listening to Studio Jingle (Ann, Jingles)", RadioScreenTester.shared(screen));
	}

	@Test
	public void aLiveStreamShowsItsStationStatus() throws Exception {
		open(null);
		// The status page is one comma-separated line. Its last field, Band - Song, is appended to
		// the title after two platform line separators, and the 128 field appears in the status
		// text.
		tester.service.getPlaylist().getItem(2).uri = tester.serveStatus(200, "<body>12,1,40,100,9,128,Band - Song</body>");
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Band - Song", RadioScreenTester.dialogText(R.id.title_text));
		assertTrue(RadioScreenTester.dialogText(R.id.shoutcast_text).contains("128"));
		assertNull(RadioScreenTester.dialogText(R.id.artist_text));
		assertEquals("The station's live stream", RadioScreenTester.dialogText(R.id.description_text));
		assertNull(screen.pendingItem);
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		open(null);
		// The URL answers 404 with an empty body; hits counts the requests.
		String url = tester.serveStatus(404, "");
		tester.service.getPlaylist().getItem(2).uri = url;
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals(url, screen.lastBadUrl);
		assertNull(RadioScreenTester.dialogText(R.id.shoutcast_text));
		tester.dismiss();
		// Dismissing clears showingTrackInfo, so the second trackInfo waits for a new dialog
		// rather than the old one.
		assertFalse(screen.showingTrackInfo);
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals("Live", RadioScreenTester.dialogText(R.id.title_text));
		assertEquals(1, tester.hits);
	}

	@Test
	public void aFileShowsItsTagsAndKeepsThemAcrossRecreation() throws Exception {
		open(null);
		// Metadata is registered under row 1's address, so the retriever returns the album for
		// that file.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:18246/file.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
		tester.trackInfo(1, () -> screen.showingTrackInfo);
		assertEquals("Evening Show", RadioScreenTester.dialogText(R.id.title_text));
		assertEquals("Shows", RadioScreenTester.dialogText(R.id.album_text));
		assertNull(RadioScreenTester.dialogText(R.id.artist_text));
		assertNull(RadioScreenTester.dialogText(R.id.shoutcast_text));

		// The recreated screen shows the dialog again, still holding the album loaded before.
		screen = (Radio39888)tester.recreate();
		assertTrue(screen.showingTrackInfo);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("Shows", ((TextView)shown.findViewById(R.id.album_text)).getText().toString());
	}

	@Test
	public void anAssetThatCannotBeOpenedClosesTheProgressSilently() throws Exception {
		open(null);
		tester.service.getPlaylist().getItem(0).uri = "missing.wav";
		RadioScreenTester.pick(screen, 6, 0);
		// Dialog 3 exists right after the pick and is gone after runServices. There is no info
		// dialog, no pending item and no toast.
		assertNotNull(shadowOf(screen).getDialogById(3));
		tester.runServices();
		assertNull(shadowOf(screen).getDialogById(3));
		assertFalse(screen.showingTrackInfo);
		assertNull(screen.pendingItem);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void theAutoPlayTrackExtraStartsThatTrack() {
		// Extra 1 selects row 1 at launch; the current index and title confirm it.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(1, tester.service.getPlaylist().getCurrentIndex());
		assertFalse(tester.service.isStopped());
		assertEquals("Evening Show", tester.text(R.id.track_title));
	}

	@Test
	public void thePausedTrackSurvivesRecreation() {
		open(null);
		screen.onTrackClick(0);
		tester.runServices();
		tester.click(R.id.pause);
		// Recreation keeps the paused state, and the new adapter still holds the very item objects
		// of the service's playlist.
		screen = (Radio39888)tester.recreate();
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertTrue(tester.service.isPaused());
		PlaylistAdapter rows = tester.adapter();
		assertSame(tester.service.getPlaylist().getItem(0), rows.getItem(0));
	}
}

/*
 * Drives the Radio115416 screen through a RadioScreenTester rule. Each test starts the activity,
 * acts on it by taps, button clicks, menu items or dialog picks, lets queued service work run, and
 * checks the playback service, the views, shared preferences or the latest dialog. The `screen`
 * field is set by open and replaced after each recreate, because recreation yields a new activity
 * instance. Track-info tests go through tester.trackInfo with a condition on the screen, so the
 * dialog is read only once it is up. The live-stream tests point track 2 at a status page on the
 * tester's local server.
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
public class Radio115416Test {
	@Rule
	public final RadioScreenTester tester = new RadioScreenTester();
	/**
	 * Reassigned by open and after recreate, so assertions always look at the current activity.
	 */
	private Radio115416 screen;

	/**
	 * Stores the started activity as well as returning it, so tests can use either.
	 */
	private Radio115416 open(Intent intent) {
		return screen = tester.start(Radio115416.class, intent);
	}

	@Test
	public void theLauncherOpensTheScreenWithItsTracks() {
		Intent intent = launcherIntent(Radio115416.class);
		assertEquals(Radio115416.class.getName(), intent.getComponent().getClassName());
		open(intent);
		assertEquals("Radio 115416", screen.getTitle().toString());
		// The adapter and the service playlist both hold the three tracks, so the list shown and
		// the list played start from the same items.
		assertEquals(3, tester.adapter().getItemCount());
		assertEquals(3, tester.service.getPlaylist().size());
	}

	@Test
	public void aTappedTrackPlaysAndTheButtonsPauseAndStopIt() {
		open(null);
		tester.tap(0);
		assertTrue(tester.service.isPlaying());
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		assertEquals("0:00", tester.text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// Pause swaps the visible button from pause to play; play swaps it back.
		tester.click(R.id.pause);
		assertTrue(tester.service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		tester.click(R.id.play);
		assertTrue(tester.service.isPlaying());

		tester.click(R.id.stop);
		assertTrue(tester.service.isStopped());
		// Stopping clears the title and hides the pause button, returning the controls to their
		// idle state.
		assertEquals("", tester.text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void theMenuSetsShuffleAndRepeatAndStops() {
		open(null);
		// Calling onTrackClick directly skips the list view; runServices then lets the queued
		// service work run before the playlist is read.
		screen.onTrackClick(2);
		tester.runServices();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		Playlist playing = tester.service.getPlaylist();
		assertEquals(Playlist.PlayMode.SHUFFLE, playing.playMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
		// The mode is saved as the enum name SHUFFLE in the preference file named by the tester's
		// P prefix plus AudioActivity.
		assertEquals("SHUFFLE", screen.getSharedPreferences(RadioScreenTester.P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.stop);
		tester.runServices();
		assertTrue(tester.service.isStopped());
		// This screen puts no refresh item in its options menu.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void theIndicatorsSwitchShuffleBackAndCycleRepeat() {
		open(null);
		tester.assertIndicatorsCycle(screen);
	}

	@Test
	public void sharesTheNowPlayingTitleOrTheAppName() {
		open(null);
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing played yet, the share text falls back to the app name string.
		assertEquals("Listening to " + screen.getString(R.string.app_name), RadioScreenTester.shared(screen));
		screen.onTrackClick(1);
		tester.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		// Once track 1 plays, both its title and its URI are shared.
		assertEquals("Listening to Evening Show http://127.0.0.1:18246/file.wav", RadioScreenTester.shared(screen));
	}

	@Test
	public void sharesATrackWithItsTags() {
		open(null);
		AudioItem item = tester.service.getPlaylist().getItem(0);
		item.artist = "Ann";
		item.year = "1999";
		// Pick 4 on row 0 shares that track: artist and year go in parentheses after the title,
		// and no URI follows for this asset.
		RadioScreenTester.pick(screen, 4, 0);
		assertEquals("Listening to Studio Jingle (Ann, 1999)", RadioScreenTester.shared(screen));
	}

	@Test
	public void aLiveStreamShowsItsStationStatus() throws Exception {
		open(null);
		// serveStatus returns a URL on the tester's local server that answers with the given code
		// and body. The assertions expect the last comma-separated field to be appended to the
		// title and 128 to appear in the status text.
		tester.service.getPlaylist().getItem(2).uri = tester.serveStatus(200, "<body>12,1,40,100,9,128,Band - Song</body>");
		// The condition tells trackInfo when the dialog is up.
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		assertTrue(RadioScreenTester.dialogText(R.id.title_text).startsWith("Live") && RadioScreenTester.dialogText(R.id.title_text).endsWith("Band - Song"));
		assertTrue(RadioScreenTester.dialogText(R.id.shoutcast_text).contains("128"));
		assertEquals("The station's live stream", RadioScreenTester.dialogText(R.id.description_text));
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		open(null);
		// A 404 answer means the stream has no status page.
		String url = tester.serveStatus(404, "");
		tester.service.getPlaylist().getItem(2).uri = url;
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		// lastBadUrl records the failing URL, and no status text is shown for it.
		assertEquals(url, screen.lastBadUrl);
		assertNull(RadioScreenTester.dialogText(R.id.shoutcast_text));
		tester.dismiss();
		// Dismissing clears showingTrackInfo, so the second request below opens the dialog anew.
		assertFalse(screen.showingTrackInfo);
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals("Live", RadioScreenTester.dialogText(R.id.title_text));
		// hits counts requests the local server received; one means the second lookup skipped the
		// bad URL and showed only the title.
		assertEquals(1, tester.hits);
	}

	@Test
	public void aFileShowsItsTagsAndKeepsThemAcrossRecreation() throws Exception {
		open(null);
		// Robolectric's retriever shadow returns these tags for the track 1 URI, so the dialog
		// shows artist and year and leaves album empty.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:18246/file.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:18246/file.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		tester.trackInfo(1, () -> screen.showingTrackInfo);
		assertEquals("Evening Show", RadioScreenTester.dialogText(R.id.title_text));
		assertEquals("Band", RadioScreenTester.dialogText(R.id.artist_text));
		assertEquals("2001", RadioScreenTester.dialogText(R.id.year_text));
		assertNull(RadioScreenTester.dialogText(R.id.album_text));

		// recreate returns the new activity. showingTrackInfo and trackInfoArtist carry over, and
		// the dialog is showing again with the artist filled in.
		screen = (Radio115416)tester.recreate();
		assertTrue(screen.showingTrackInfo);
		assertEquals("Band", screen.trackInfoArtist);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("Band", ((TextView)shown.findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheItemOnly() throws Exception {
		open(null);
		// The screen cannot open this asset name, so the dialog shows only the item's title and
		// description and no toast appears.
		tester.service.getPlaylist().getItem(0).uri = "missing.wav";
		tester.trackInfo(0, () -> screen.showingTrackInfo);
		assertEquals("Studio Jingle", RadioScreenTester.dialogText(R.id.title_text));
		assertEquals("A short clip shipped with the app", RadioScreenTester.dialogText(R.id.description_text));
		assertNull(RadioScreenTester.dialogText(R.id.artist_text));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void theAutoPlayTrackExtraStartsThatTrack() {
		// The AutoPlayTrack extra makes index 1 the service's current track without a tap.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(1, tester.service.getPlaylist().getCurrentIndex());
		assertFalse(tester.service.isStopped());
		assertEquals("Evening Show", tester.text(R.id.track_title));
	}

	@Test
	public void thePlayingTrackSurvivesRecreation() {
		open(null);
		screen.onTrackClick(0);
		tester.runServices();
		// The track started before recreation keeps playing, and the new activity shows its title
		// and the pause button.
		screen = (Radio115416)tester.recreate();
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(tester.service.isPlaying());
	}
}

/*
 * Drives the Radio115415 screen through the RadioScreenTester rule and a shared station server.
 * The tests cover launch from the launcher, playback from a tapped track and the buttons, shuffle
 * and repeat from the menu and the saved preference, sharing, track-info dialogs for a live
 * stream, a file and an asset, refresh through the playlist manager, the auto-play extra and
 * reloading after a restart. tester.runServices and tester.idle are called after each step that
 * hands work to the audio service or the playlist manager, so results are checked only once that
 * work has run.
 */
package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.RadioScreenTester.dialogText;
import static com.mivorio.dev130378.app287246.RadioScreenTester.launcherIntent;
import static com.mivorio.dev130378.app287246.RadioScreenTester.pick;
import static com.mivorio.dev130378.app287246.RadioScreenTester.shared;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio115415Test {
	/**
	 * The file track's address, used both in the expected share text and as the key for the fake
	 * tag data.
	 */
	private static final String FILE = "http://127.0.0.1:18246/file.wav";
	@Rule
	public final RadioScreenTester tester = new RadioScreenTester();
	private Radio115415 screen;

	@BeforeClass
	public static void stations() throws Exception {
		// Station fixtures are started once for the class, before any screen opens.
		RadioScreenTester.stations();
	}

	private Radio115415 open(Intent intent) {
		return screen = tester.start(Radio115415.class, intent);
	}

	@Test
	public void theLauncherOpensTheScreenWithItsExpandedStationList() {
		open(launcherIntent(Radio115415.class));
		assertEquals("Radio 115415", screen.getTitle().toString());
		// The launched screen is expected to show the expanded list of 5 tracks, with the
		// manager's stored status SAVED.
		assertEquals(5, tester.adapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Radio115415_PlaylistManager.readStatus(screen));
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void aTappedTrackPlaysAndTheButtonsPauseAndStopIt() {
		open(null);
		screen.onTrackClick(0);
		tester.runServices();
		assertTrue(tester.service.isPlaying());
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		tester.click(R.id.pause);
		assertTrue(tester.service.isPaused());
		// Pausing at once leaves the elapsed time at "0:00".
		assertEquals("0:00", tester.text(R.id.time_current));
		tester.click(R.id.stop);
		assertTrue(tester.service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theMenuSetsShuffleAndRepeatAndStops() {
		open(null);
		screen.onTrackClick(1);
		tester.runServices();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.PlayMode.SHUFFLE, tester.service.getPlaylist().playMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, tester.service.getPlaylist().repeatMode);
		shadowOf(screen).clickMenuItem(R.id.stop);
		tester.runServices();
		assertTrue(tester.service.isStopped());
	}

	@Test
	public void theLoadedListKeepsTheSavedShuffleAndTheIndicatorSwitchesIt() {
		// A saved SHUFFLE mode in the screen's preferences is expected to be applied when the list
		// loads.
		SharedPreferences prefs = tester.app.getSharedPreferences(RadioScreenTester.P + "AudioActivity", 0);
		prefs.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		open(null);
		assertEquals(Playlist.PlayMode.SHUFFLE, tester.service.getPlayMode());
		RadioScreenTester.indicator(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.PlayMode.SEQUENTIAL, tester.service.getPlayMode());
		// Toggling the indicator also writes the new mode back to the preference.
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		RadioScreenTester.indicator(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.PlayMode.SHUFFLE, tester.service.getPlayMode());
	}

	@Test
	public void sharesTheNowPlayingTrackAndAnyTrack() {
		open(null);
		screen.onTrackClick(1);
		tester.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Show " + FILE, shared(screen));
		AudioItem jingle = tester.service.getPlaylist().getItem(0);
		// Artist and album set on the item are expected in the share text as "(Ann, Hits)".
		jingle.artist = "Ann";
		jingle.album = "Hits";
		pick(screen, 4, 0);
		assertEquals("Listening to Studio Jingle (Ann, Hits)", shared(screen));
	}

	@Test
	public void aLiveStreamShowsItsStationStatus() throws Exception {
		open(null);
		// Points the live item at a served status page whose body the dialog reads; the song title
		// and the 64 field are what the asserts look for.
		tester.service.getPlaylist().getItem(2).uri = tester.serveStatus(200, "<body>3,1,5,50,2,64,Some Song</body>");
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		assertTrue(dialogText(R.id.title_text).endsWith("Some Song"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("64"));
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		open(null);
		tester.service.getPlaylist().getItem(2).uri = tester.serveStatus(200, "<body>not a status page</body>");
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		assertNull(dialogText(R.id.shoutcast_text));
		tester.dismiss();
		tester.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals("Live", dialogText(R.id.title_text));
		// Two dialog openings hit the status URL only once, since a page that is not a status page
		// is not requested again.
		assertEquals(1, tester.hits);
	}

	@Test
	public void aFileShowsItsTagsAndTheDialogSurvivesRecreation() throws Exception {
		open(null);
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live at Home");
		tester.trackInfo(1, () -> screen.showingTrackInfo);
		assertEquals("Evening Show", dialogText(R.id.title_text));
		assertEquals("Band", dialogText(R.id.artist_text));
		assertEquals("Live at Home", dialogText(R.id.album_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertEquals("Yesterday's programme, to download", dialogText(R.id.description_text));

		// After recreation the dialog is expected to be showing again with the same tag text.
		screen = (Radio115415)tester.recreate();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Band", dialogText(R.id.artist_text));
	}

	@Test
	public void theTrackInfoOfAnAssetStillLoadingSurvivesRecreation() throws Exception {
		// AsyncTask work is held in this executor until runAll, so the asset lookup finishes only
		// after the screen has been recreated.
		PausedExecutorService lookups = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(lookups);
		open(null);
		pick(screen, 6, 0);
		tester.controller.recreate();
		screen = (Radio115415)tester.controller.get();
		// the list is still loading; show the progress dialog 3 as the framework restores it
		screen.showDialog(3);
		lookups.runAll();
		tester.waitFor(() -> screen.showingTrackInfo);
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertEquals("A short clip shipped with the app", dialogText(R.id.description_text));
	}

	@Test
	public void aTrackWhoseInfoCannotBeReadGivesAToast() throws Exception {
		open(null);
		// An unreadable URI makes the info lookup fail, giving a toast and no dialog.
		tester.service.getPlaylist().getItem(0).uri = "missing.wav";
		pick(screen, 6, 0);
		tester.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.getString(R.string.error_unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void refreshExpandsThePlaylistThroughTheManager() {
		open(null);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded while the manager works and collapses when
		// it reports.
		assertTrue(refresh.isActionViewExpanded());
		tester.runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, tester.adapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Radio115415_PlaylistManager.readStatus(screen));

		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		// An error broadcast with ERROR_EXPANDING status also collapses the refresh view.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(Radio115415_PlaylistManager.getActionPrefix() + "broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(RadioScreenTester.P + "PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
		tester.idle();
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void theAutoPlayTrackExtraStartsThatTrack() {
		// AutoPlayTrack 3 selects index 3, whose title then shows in the player.
		open(new Intent().putExtra("AutoPlayTrack", 3));
		assertEquals(3, tester.service.getPlaylist().getCurrentIndex());
		assertEquals("Stand-in Live", tester.text(R.id.track_title));
	}

	@Test
	public void aRestartedScreenReloadsTheSavedPlaylist() {
		open(null);
		Playlist before = tester.service.getPlaylist();
		// Stopping the screen leads the manager to save, so the restart must load a new playlist
		// instance of the same 5 tracks.
		tester.controller.pause().stop();
		tester.runServices();
		assertEquals(PlaylistStatus.SAVED, Radio115415_PlaylistManager.readStatus(screen));
		tester.controller.restart().start().resume();
		tester.runServices();
		assertNotSame(before, tester.service.getPlaylist());
		assertEquals(5, tester.service.getPlaylist().size());
		assertEquals(5, tester.adapter().getItemCount());
	}
}

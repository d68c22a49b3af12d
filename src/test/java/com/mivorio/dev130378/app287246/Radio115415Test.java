package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.RadioScreenTester.dialogText;
import static com.mivorio.dev130378.app287246.RadioScreenTester.pick;
import static com.mivorio.dev130378.app287246.RadioScreenTester.shared;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio115415Test {
	private static final String FILE = "http://127.0.0.1:18246/file.wav";
	private RadioScreenTester tester;
	private Radio115415 screen;

	@BeforeClass
	public static void stations() throws Exception {
		RadioScreenTester.stations();
	}

	@Before
	public void setUp() {
		tester = new RadioScreenTester();
	}

	@After
	public void tearDown() {
		tester.close();
	}

	private Radio115415 open(Intent intent) {
		return screen = tester.start(Radio115415.class, intent);
	}

	private String text(int id) {
		return RadioScreenTester.text(screen, id);
	}

	private int rows() {
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	private void trackInfo(int position) throws InterruptedException {
		pick(screen, 6, position);
		tester.waitFor(() -> screen.showingTrackInfo);
	}

	@Test
	public void theLauncherOpensTheScreenWithItsExpandedStationList() {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		int row = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Radio115415");
		shadowOf(launcher.getListView()).performItemClick(row);
		open(shadowOf(launcher).getNextStartedActivity());
		assertEquals("Radio 115415", screen.getTitle().toString());
		assertEquals(5, rows());
		assertEquals(PlaylistStatus.SAVED, Radio115415_PlaylistManager.readStatus(screen));
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void aTappedTrackPlaysAndTheButtonsPauseAndStopIt() {
		open(null);
		screen.onTrackClick(0);
		tester.runServices();
		assertTrue(tester.service.isPlaying());
		assertEquals("Studio Jingle", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		screen.findViewById(R.id.pause).performClick();
		tester.runServices();
		assertTrue(tester.service.isPaused());
		assertEquals("0:00", text(R.id.time_current));
		screen.findViewById(R.id.stop).performClick();
		tester.runServices();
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
	public void sharesTheNowPlayingTrackAndAnyTrack() {
		open(null);
		screen.onTrackClick(1);
		tester.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Show " + FILE, shared(screen));
		AudioItem jingle = tester.service.getPlaylist().getItem(0);
		jingle.artist = "Ann";
		jingle.album = "Hits";
		pick(screen, 4, 0);
		assertEquals("Listening to Studio Jingle (Ann, Hits)", shared(screen));
	}

	@Test
	public void aLiveStreamShowsItsStationStatus() throws Exception {
		open(null);
		tester.service.getPlaylist().getItem(2).uri = tester.serveStatus(200, "<body>3,1,5,50,2,64,Some Song</body>");
		trackInfo(2);
		assertTrue(dialogText(R.id.title_text).endsWith("Some Song"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("64"));
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		open(null);
		tester.service.getPlaylist().getItem(2).uri = tester.serveStatus(200, "<body>not a status page</body>");
		trackInfo(2);
		assertNull(dialogText(R.id.shoutcast_text));
		tester.dismiss();
		trackInfo(2);
		assertEquals("Live", dialogText(R.id.title_text));
		assertEquals(1, tester.hits);
	}

	@Test
	public void aFileShowsItsTagsAndTheDialogSurvivesRecreation() throws Exception {
		open(null);
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live at Home");
		trackInfo(1);
		assertEquals("Evening Show", dialogText(R.id.title_text));
		assertEquals("Band", dialogText(R.id.artist_text));
		assertEquals("Live at Home", dialogText(R.id.album_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertEquals("Yesterday's programme, to download", dialogText(R.id.description_text));

		screen = (Radio115415)tester.recreate();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Band", dialogText(R.id.artist_text));
	}

	@Test
	public void aTrackWhoseInfoCannotBeReadGivesAToast() throws Exception {
		open(null);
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
		assertTrue(refresh.isActionViewExpanded());
		tester.runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, rows());
		assertEquals(PlaylistStatus.SAVED, Radio115415_PlaylistManager.readStatus(screen));

		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(Radio115415_PlaylistManager.getActionPrefix() + "broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(RadioScreenTester.P + "PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
		tester.idle();
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void theAutoPlayTrackExtraStartsThatTrack() {
		open(new Intent().putExtra("AutoPlayTrack", 3));
		assertEquals(3, tester.service.getPlaylist().getCurrentIndex());
		assertEquals("Stand-in Live", text(R.id.track_title));
	}

	@Test
	public void aRestartedScreenReloadsTheSavedPlaylist() {
		open(null);
		Playlist before = tester.service.getPlaylist();
		tester.controller.pause().stop();
		tester.runServices();
		assertEquals(PlaylistStatus.SAVED, Radio115415_PlaylistManager.readStatus(screen));
		tester.controller.restart().start().resume();
		tester.runServices();
		assertNotSame(before, tester.service.getPlaylist());
		assertEquals(5, tester.service.getPlaylist().size());
		assertEquals(5, rows());
	}
}

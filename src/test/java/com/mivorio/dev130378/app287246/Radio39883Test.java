package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.RadioScreenTester.dialogText;
import static com.mivorio.dev130378.app287246.RadioScreenTester.pick;
import static com.mivorio.dev130378.app287246.RadioScreenTester.shared;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Radio39883Test {
	private static final String LIVE_STATUS = "Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps";
	private RadioScreenTester t;
	private Radio39883 screen;

	@Before
	public void open() throws Exception {
		RadioScreenTester.stations();
		t = new RadioScreenTester();
		screen = t.start(Radio39883.class, null);
	}

	@After
	public void close() {
		DataSource.reset();
		t.close();
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/** Taps the row on screen, once the list has been laid out, and runs what it starts. */
	private void tap(int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
		t.runServices();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		t.runServices();
	}

	private String text(int id) {
		return RadioScreenTester.text(screen, id);
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Opens the track-info dialog of a row and waits for dialog 2. */
	private void trackInfo(int position) throws Exception {
		pick(screen, 6, position);
		t.waitFor(() -> screen.showingTrackInfo);
	}

	@Test
	public void theLauncherOpensTheScreenWithTheExpandedStationList() {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		shadowOf(launcher.getListView()).performItemClick(
				Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Radio39883"));
		screen = t.start(Radio39883.class, shadowOf(launcher).getNextStartedActivity());
		assertEquals("Radio 39883", screen.getTitle().toString());
		assertEquals(5, adapter().getItemCount());
		assertEquals("Studio Jingle", adapter().getItem(0).title);
		assertEquals("Stand-in Live", adapter().getItem(3).title);
		assertEquals(Radio39883.class.getName(), t.service.getPlaylist().id);
		assertEquals(PlaylistStatus.SAVED, Radio39883_PlaylistManager.readStatus(screen));
	}

	@Test
	public void aTappedRowPlaysWithItsTitleAndTime() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		tap(1);
		assertTrue(t.service.isPlaying());
		assertEquals("Evening Show", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void thePlayPauseAndStopButtonsDriveThePlayerAndThePausedTimeBlinks() {
		tap(0);
		click(R.id.pause);
		assertTrue(t.service.isPaused());
		assertTrue(shown(R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(shown(R.id.time_current));
		click(R.id.play);
		assertTrue(t.service.isPlaying());
		assertTrue(shown(R.id.time_current));
		click(R.id.stop);
		assertTrue(t.service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuReachThePlayerAndAreStored() {
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.PlayMode.SHUFFLE, t.service.getPlayMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, t.service.getPlaylist().repeatMode);
		SharedPreferences prefs = screen.getSharedPreferences(RadioScreenTester.P + "AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlayMode.SEQUENTIAL, t.service.getPlayMode());
	}

	@Test
	public void stopFromTheMenuStopsThePlayer() {
		tap(0);
		shadowOf(screen).clickMenuItem(R.id.stop);
		t.runServices();
		assertTrue(t.service.isStopped());
	}

	@Test
	public void sharesWhatIsPlayingWithItsAddress() {
		tap(1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Show http://127.0.0.1:18246/file.wav", shared(screen));
	}

	@Test
	public void sharesATrackFromItsMenuOrTheAppWhenNothingPlays() {
		assertTrue(pick(screen, 4, 0));
		assertEquals("Listening to Studio Jingle", shared(screen));
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + screen.getString(R.string.app_name), shared(screen));
	}

	@Test
	public void showsTheStationStatusOfALiveStream() throws Exception {
		trackInfo(2);
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", dialogText(R.id.title_text));
		assertEquals(LIVE_STATUS, dialogText(R.id.shoutcast_text));
		assertEquals("The station's live stream", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.artist_text));
		assertNull(screen.trackInfoItem);
	}

	@Test
	public void showsTheTagsOfAnAsset() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		trackInfo(0);
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertEquals("Band", dialogText(R.id.artist_text));
		assertNull(dialogText(R.id.album_text));
		assertEquals("1999", dialogText(R.id.year_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertNull(screen.trackInfoItem);
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void aStationWithoutStatusPageIsNotAskedAgain() throws Exception {
		String url = t.serveStatus(404, "no");
		adapter().getItem(2).uri = url;
		trackInfo(2);
		assertEquals(url, screen.lastHtml);
		assertEquals("Live", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		t.dismiss();
		trackInfo(2);
		assertEquals(1, t.hits);
	}

	@Test
	public void aMissingAssetIsReported() {
		adapter().getItem(0).uri = "missing.wav";
		pick(screen, 6, 0);
		t.idle();
		assertEquals("File not found: missing.wav", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.showingTrackInfo);
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void refreshExpandsTheStationListAgain() {
		AudioItem before = adapter().getItem(3);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		t.runServices();
		assertNotSame(before, adapter().getItem(3));
		assertEquals(before.uri, adapter().getItem(3).uri);
		assertEquals(PlaylistStatus.SAVED, Radio39883_PlaylistManager.readStatus(screen));
	}

	@Test
	public void playsTheTrackNamedByTheLaunchIntent() {
		screen = t.start(Radio39883.class, new Intent(t.app, Radio39883.class).putExtra("AutoPlayTrack", 2));
		assertTrue(t.service.isPlaying());
		assertEquals("Live", t.service.getNowPlayingText());
	}

	@Test
	public void keepsTheTitleAndTheTrackInfoAcrossRecreation() throws Exception {
		tap(0);
		trackInfo(2);
		screen = (Radio39883) t.recreate();
		assertEquals("Studio Jingle", text(R.id.track_title));
		assertTrue(screen.showingTrackInfo);
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", screen.trackInfoTitle);
		assertEquals(LIVE_STATUS, screen.trackInfoShoutcast);
	}
}

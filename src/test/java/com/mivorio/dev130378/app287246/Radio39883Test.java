/*
 * Robolectric tests for the Radio39883 screen, run through the RadioScreenTester rule held in t.
 * Each test begins with the station setup and then a screen started with no intent. It then taps
 * rows, clicks buttons and menu items, and checks the player service, the visible views, the
 * stored preferences and the track-info dialog. Player state is read from t.service rather than
 * from the screen. DataSource.reset runs after each test so the file-descriptor transform set by
 * showsTheTagsOfAnAsset does not carry into later tests.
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
public class Radio39883Test {
	/**
	 * Expected status text of the live row. It is shared by the dialog check and the recreation
	 * check so both compare the same five lines.
	 */
	private static final String LIVE_STATUS = "Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps";
	@Rule
	public final RadioScreenTester t = new RadioScreenTester();
	private Radio39883 screen;

	@Before
	public void open() throws Exception {
		// Called before start so whatever it prepares is in place when the activity first loads
		// its list; the five-row expectations below rely on this order.
		RadioScreenTester.stations();
		// A null intent means no launch extras; tests that need the launcher or an AutoPlayTrack
		// extra start the screen again themselves.
		screen = t.start(Radio39883.class, null);
	}

	@After
	public void close() {
		DataSource.reset();
	}

	@Test
	public void theLauncherOpensTheScreenWithTheExpandedStationList() {
		// A second start, with the launcher intent. The playlist id must equal the class name, and
		// the manager's stored status must read SAVED.
		screen = t.start(Radio39883.class, launcherIntent(Radio39883.class));
		assertEquals("Radio 39883", screen.getTitle().toString());
		assertEquals(5, t.adapter().getItemCount());
		assertEquals("Studio Jingle", t.adapter().getItem(0).title);
		assertEquals("Stand-in Live", t.adapter().getItem(3).title);
		assertEquals(Radio39883.class.getName(), t.service.getPlaylist().id);
		assertEquals(PlaylistStatus.SAVED, Radio39883_PlaylistManager.readStatus(screen));
	}

	@Test
	public void aTappedRowPlaysWithItsTitleAndTime() {
		// Every data source reports a 60000 ms duration, so the position has room to advance
		// during the clock check below.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		t.tap(1);
		assertTrue(t.service.isPlaying());
		assertEquals("Evening Show", t.text(R.id.track_title));
		assertEquals("0:00", t.text(R.id.time_current));
		assertTrue(t.shown(R.id.pause));
		assertFalse(t.shown(R.id.play));
		// After 2100 ms the shown time reads 0:02: whole seconds only, with the leftover 100 ms
		// dropped.
		t.idleFor(2100);
		assertEquals("0:02", t.text(R.id.time_current));
	}

	@Test
	public void thePlayPauseAndStopButtonsDriveThePlayerAndThePausedTimeBlinks() {
		t.tap(0);
		t.click(R.id.pause);
		assertTrue(t.service.isPaused());
		assertTrue(t.shown(R.id.play));
		// While paused, 600 ms of idling is enough for the blink to hide the time view; resuming
		// must show it again.
		t.idleFor(600);
		assertFalse(t.shown(R.id.time_current));
		t.click(R.id.play);
		assertTrue(t.service.isPlaying());
		assertTrue(t.shown(R.id.time_current));
		t.click(R.id.stop);
		assertTrue(t.service.isStopped());
		// Stop clears the title and brings back the play button in place of pause.
		assertEquals("", t.text(R.id.track_title));
		assertTrue(t.shown(R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuReachThePlayerAndAreStored() {
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.PlayMode.SHUFFLE, t.service.getPlayMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, t.service.getPlaylist().repeatMode);
		// Both modes are stored as enum names under PLAYLIST_MODE and REPEAT_MODE, in a private
		// preferences file named RadioScreenTester.P plus AudioActivity.
		SharedPreferences prefs = screen.getSharedPreferences(RadioScreenTester.P + "AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlayMode.SEQUENTIAL, t.service.getPlayMode());
	}

	@Test
	public void theIndicatorsSwitchShuffleKeptByARefreshedListAndCycleRepeat() {
		t.assertIndicatorsCycle(screen);
		// This indicator click must leave shuffle on, since the refreshed list is expected to keep
		// SHUFFLE.
		RadioScreenTester.indicator(screen, R.id.indicator_shuffle);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh from the menu takes effect only after runServices, so the mode is read
		// afterwards.
		t.runServices();
		assertEquals(Playlist.PlayMode.SHUFFLE, t.service.getPlayMode());
	}

	@Test
	public void stopFromTheMenuStopsThePlayer() {
		t.tap(0);
		shadowOf(screen).clickMenuItem(R.id.stop);
		t.runServices();
		assertTrue(t.service.isStopped());
	}

	@Test
	public void sharesWhatIsPlayingWithItsAddress() {
		t.tap(1);
		shadowOf(screen).clickMenuItem(R.id.share);
		// The share text is "Listening to", then the playing title, then that track's address.
		assertEquals("Listening to Evening Show http://127.0.0.1:18246/file.wav", shared(screen));
	}

	@Test
	public void sharesATrackFromItsMenuOrTheAppWhenNothingPlays() {
		// Picking 4 on row 0 returns true and shares that row's title even though nothing plays.
		// The share menu item afterwards falls back to the app name.
		assertTrue(pick(screen, 4, 0));
		assertEquals("Listening to Studio Jingle", shared(screen));
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + screen.getString(R.string.app_name), shared(screen));
	}

	@Test
	public void showsTheStationStatusOfALiveStream() throws Exception {
		// Opens the dialog for row 2 and waits for showingTrackInfo. The title is the row title
		// and the stream's now-playing text, separated by a blank line.
		t.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", dialogText(R.id.title_text));
		assertEquals(LIVE_STATUS, dialogText(R.id.shoutcast_text));
		assertEquals("The station's live stream", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.artist_text));
		// No item may stay pending once the dialog is up.
		assertNull(screen.trackInfoItem);
	}

	@Test
	public void showsTheTagsOfAnAsset() throws Exception {
		// Every file descriptor maps to the data source named asset, so metadata registered under
		// that name is what the retriever reports for the packaged file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		t.trackInfo(0, () -> screen.showingTrackInfo);
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertEquals("Band", dialogText(R.id.artist_text));
		// Tags that were not registered, and the status field of a non-stream, come back null from
		// dialogText.
		assertNull(dialogText(R.id.album_text));
		assertEquals("1999", dialogText(R.id.year_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertNull(screen.trackInfoItem);
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void aStationWithoutStatusPageIsNotAskedAgain() throws Exception {
		// The served URL answers 404 with the body "no"; t.hits counts the requests it receives.
		String url = t.serveStatus(404, "no");
		t.adapter().getItem(2).uri = url;
		t.trackInfo(2, () -> screen.showingTrackInfo);
		// The failed URL is kept in lastBadUrl, so reopening the dialog for the same row must not
		// request it again: hits stays at 1.
		assertEquals(url, screen.lastBadUrl);
		assertEquals("Live", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		t.dismiss();
		t.trackInfo(2, () -> screen.showingTrackInfo);
		assertEquals(1, t.hits);
	}

	@Test
	public void aMissingAssetIsReported() {
		// An asset name that does not exist ends the info load with a toast naming the file. No
		// dialog is shown and dialog 3 is gone.
		t.adapter().getItem(0).uri = "missing.wav";
		pick(screen, 6, 0);
		t.idle();
		assertEquals("File not found: missing.wav", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.showingTrackInfo);
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void refreshExpandsTheStationListAgain() {
		// Refresh must put a new item object at index 3 with the same uri, and the stored status
		// stays SAVED.
		AudioItem before = t.adapter().getItem(3);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		t.runServices();
		assertNotSame(before, t.adapter().getItem(3));
		assertEquals(before.uri, t.adapter().getItem(3).uri);
		assertEquals(PlaylistStatus.SAVED, Radio39883_PlaylistManager.readStatus(screen));
	}

	@Test
	public void playsTheTrackNamedByTheLaunchIntent() {
		// An AutoPlayTrack extra of 2 starts row 2 at launch; its now-playing text is its title,
		// Live.
		screen = t.start(Radio39883.class, new Intent(t.app, Radio39883.class).putExtra("AutoPlayTrack", 2));
		assertTrue(t.service.isPlaying());
		assertEquals("Live", t.service.getNowPlayingText());
	}

	@Test
	public void keepsTheTitleAndTheTrackInfoAcrossRecreation() throws Exception {
		// Playing row 0 and opening the info for row 2 before recreation checks three things on
		// the new instance: the shown title, the dialog flag, and the dialog's title and status
		// text.
		t.tap(0);
		t.trackInfo(2, () -> screen.showingTrackInfo);
		screen = (Radio39883) t.recreate();
		assertEquals("Studio Jingle", t.text(R.id.track_title));
		assertTrue(screen.showingTrackInfo);
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", screen.trackInfoTitle);
		assertEquals(LIVE_STATUS, screen.trackInfoShoutcast);
	}
}

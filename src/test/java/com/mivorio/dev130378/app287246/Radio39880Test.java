/*
 * Gives every media source a fake duration before each test and starts a station server on a free
 * port. A temporary ProxySelector routes requests for the fixed station port to that server. After
 * each test, the system selector is restored, the server is stopped and Robolectric's data-source
 * transforms are cleared. Tests start the screen through the tester rule, drive playback, the
 * menu, sharing and track-info dialogs, and check the service, views, preferences, toasts and the
 * playlist status the manager saved. trackInfo waits until currentLoader is null before running
 * service work, so dialog text is read after the lookup ends.
 */
package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.RadioScreenTester.dialogText;
import static com.mivorio.dev130378.app287246.RadioScreenTester.launcherIntent;
import static com.mivorio.dev130378.app287246.RadioScreenTester.pick;
import static com.mivorio.dev130378.app287246.RadioScreenTester.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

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

/** Radio39880 as the app runs it: its list is expanded by its manager, AudioService plays it. */
@RunWith(RobolectricTestRunner.class)
public class Radio39880Test {
	/**
	 * Captured when the test instance is built, before setUp replaces the default, so tearDown can
	 * put it back.
	 */
	private final ProxySelector systemProxies = ProxySelector.getDefault();
	@Rule
	public final RadioScreenTester tester = new RadioScreenTester();
	private HttpServer stations;
	private Radio39880 screen;

	@Before
	public void setUp() throws IOException {
		// Every media source reports a 60000 ms duration with no preparation delay, so the
		// playback clock can advance during a test.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the track arrays name a station server on a fixed port: requests go to one on a free port
		stations = StationServer.start(0);
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Only URIs on StationServer.PORT go through an HTTP proxy at the server's real
				// address; every other URI connects directly.
				return List.of(uri.getPort() != StationServer.PORT ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, stations.getAddress()));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(systemProxies);
		stations.stop(0);
		// Clears the file-descriptor transform set by the asset-tag test, so it does not carry
		// into later tests.
		DataSource.reset();
	}

	private Radio39880 open(Intent intent) {
		return screen = tester.start(Radio39880.class, intent);
	}

	private void trackInfo(int position) throws InterruptedException {
		// Done once currentLoader is null, meaning the lookup finished or never started; the
		// queued service work then shows the dialog.
		tester.trackInfo(position, () -> screen.currentLoader == null);
		tester.runServices();
	}

	@Test
	public void theLauncherOpensTheScreenWithItsExpandedList() {
		open(launcherIntent(Radio39880.class));
		assertEquals("Radio 39880", screen.getTitle().toString());
		// The expanded list has five rows, row 3 carries the expected title, and the manager's
		// saved status is SAVED.
		assertEquals(5, tester.adapter().getItemCount());
		assertEquals("Stand-in Live", ((TextView)tester.list().getChildAt(3).findViewById(R.id.row_title)).getText().toString());
		assertEquals(PlaylistStatus.SAVED, Radio39880_PlaylistManager.readStatus(screen));
	}

	@Test
	public void aTappedTrackPlaysAndTheButtonsPauseAndStopIt() {
		open(null);
		tester.tap(0);
		assertTrue(tester.service.isPlaying());
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// 3100 ms of idle time on the 60-second track reads as 0:03.
		tester.idleFor(3100);
		assertEquals("0:03", tester.text(R.id.time_current));
		tester.click(R.id.pause);
		assertTrue(tester.service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		tester.click(R.id.play);
		assertTrue(tester.service.isPlaying());
		tester.click(R.id.stop);
		assertTrue(tester.service.isStopped());
		assertEquals("0:00", tester.text(R.id.time_current));
		assertEquals("", tester.text(R.id.track_title));
	}

	@Test
	public void theMenuSetsShuffleAndRepeatAndStops() {
		open(null);
		tester.tap(1);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlayMode.SHUFFLE, tester.service.getPlayMode());
		assertEquals("SHUFFLE", screen.getSharedPreferences(RadioScreenTester.P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		// clickMenuItem returns true when the screen handled the item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, tester.service.getPlaylist().repeatMode);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		tester.runServices();
		assertTrue(tester.service.isStopped());
	}

	@Test
	public void theIndicatorsSwitchShuffleBackAndCycleRepeat() {
		open(null);
		tester.assertIndicatorsCycle(screen);
	}

	@Test
	public void shareSendsTheAppWhatPlaysOrAChosenTrack() {
		open(null);
		shadowOf(screen).clickMenuItem(R.id.share);
		// Before anything plays, the share text uses the app name.
		assertEquals("Listening to Mivorio Radio", shared(screen));
		tester.tap(1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Show http://127.0.0.1:18246/file.wav", shared(screen));
		AudioItem jingle = tester.service.getPlaylist().getItem(0);
		jingle.artist = "Band";
		jingle.year = "1999";
		// Pick 4 on row 0 shares that track: only the fields set appear in the parentheses, artist
		// then year, and no URI follows for this asset.
		assertTrue(pick(screen, 4, 0));
		assertEquals("Listening to Studio Jingle (Band, 1999)", shared(screen));
	}

	@Test
	public void theTrackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		open(null);
		trackInfo(2);
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", dialogText(R.id.title_text));
		// The listener line comes from the station server's status page.
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		assertEquals("The station's live stream", dialogText(R.id.description_text));
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		open(null);
		AudioItem live = tester.service.getPlaylist().getItem(2);
		// A 404 answer marks the stream URL as bad.
		live.uri = tester.serveStatus(404, "no");
		trackInfo(2);
		assertEquals(live.uri, screen.lastBadUrl);
		assertEquals("Live", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		tester.dismiss();
		pick(screen, 6, 2);
		// The second pick starts no loader because the URL was recorded in lastBadUrl. After
		// service work the dialog is showing again, and the server has counted one request.
		assertNull(screen.currentLoader);
		tester.runServices();
		assertEquals(1, tester.hits);
		assertTrue(screen.showingTrackInfo);
	}

	@Test
	public void theTrackInfoOfAnAssetShowsItsTags() throws Exception {
		// Robolectric maps every asset descriptor to the data source "asset", so the metadata
		// registered for it reaches the screen's retriever.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open(null);
		trackInfo(0);
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertEquals("Band", dialogText(R.id.artist_text));
		assertEquals("1999", dialogText(R.id.year_text));
		assertNull(dialogText(R.id.album_text));
		assertEquals("A short clip shipped with the app", dialogText(R.id.description_text));
	}

	@Test
	public void anAssetThatCannotBeOpenedGivesAToast() throws Exception {
		open(null);
		tester.service.getPlaylist().getItem(0).uri = "missing.wav";
		trackInfo(0);
		// When the asset cannot be opened, this screen shows a toast instead of a dialog, and
		// showingTrackInfo stays false.
		assertEquals("Could not load track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void refreshExpandsThePlaylistThroughTheManager() {
		open(null);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh action view stays expanded while the manager works and collapses after
		// service work has run, leaving five rows and SAVED status.
		assertTrue(refresh.isActionViewExpanded());
		tester.runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, tester.adapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Radio39880_PlaylistManager.readStatus(screen));
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrack() {
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(tester.service.isPlaying());
		// getNowPlayingText gives the playing track's title.
		assertEquals("Evening Show", tester.service.getNowPlayingText());
	}

	@Test
	public void theTrackInfoAndTheTitleSurviveRecreation() throws Exception {
		open(null);
		tester.tap(0);
		trackInfo(2);
		// Recreated with track 0 playing and the track 2 dialog open.
		screen = (Radio39880)tester.recreate();
		// Robolectric does not restore managed dialogs: show dialog 2 as the framework does
		screen.showDialog(2);
		assertEquals("Live\n\nStand-in Artist - Stand-in Song", dialogText(R.id.title_text));
		assertEquals("Studio Jingle", tester.text(R.id.track_title));
		assertTrue(tester.service.isPlaying());
	}

	@Test
	public void theTrackInfoOfAnAssetStillLoadingSurvivesRecreation() throws Exception {
		open(null);
		pick(screen, 6, 0);
		// Recreates while the lookup for row 0 may still be running, then takes the new instance
		// from the controller.
		tester.controller.recreate();
		screen = (Radio39880)tester.controller.get();
		// the list is still loading; show the progress dialog 3 as the framework restores it
		screen.showDialog(3);
		// Blocks until the restored lookup sets showingTrackInfo.
		tester.waitFor(() -> screen.showingTrackInfo);
		assertEquals("Studio Jingle", dialogText(R.id.title_text));
		assertEquals("A short clip shipped with the app", dialogText(R.id.description_text));
	}
}

/*
 * Runs AudioService under Robolectric and checks the broadcasts it sends, its state getters and
 * its foreground notification as tests send it start commands. setUp registers one local receiver
 * that turns each broadcast into a short string in events, starts the service and gives it a
 * two-track playlist. send calls onStartCommand directly and then drains the main looper, so every
 * queued callback and broadcast has run before a test asserts. MediaPlayer is a Robolectric
 * shadow, so track length and prepare failures are set through ShadowMediaPlayer rather than real
 * audio.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Package prefix shared by the service's action, broadcast and extra names.
	 */
	private static final String P = "com.mivorio.dev130378.app287246.";
	/**
	 * Ordered record of every broadcast received, cleared by tests before each step they check.
	 */
	private final List<String> events = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every data source reports a 1000 ms duration and prepares with no delay, so end-of-track
		// timing in the tests is counted in these 1000 ms steps.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver lives for the whole JVM's application instance and writes into this test's
		// events list.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// Records the most specific value the broadcast carries: the state extra, else the
				// now-playing text, else "error" when an error message is present.
				String e = i.getStringExtra(P + "extra.STATE");
				if (e == null) e = i.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				if (e == null) e = i.getStringExtra(P + "extra.ERROR_MESSAGE") != null ? "error" : null;
				// With no extra, the action minus the prefix and the 10 characters of "broadcast."
				// is kept, so P + "broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
				events.add(e == null ? i.getAction().substring(P.length() + 10) : e);
			}
		}, filter);
		service = Robolectric.setupService(AudioService.class);
		// The id passed here becomes the activity class the notification opens, checked in
		// notificationControlsSendTheActionsAndOpenTheScreen.
		playlist = twoTracks("com.example.Screen");
		service.setPlaylist(playlist);
	}

	private static Playlist twoTracks(String id) {
		// Track 0 is an asset titled "A" and track 1 is a remote file titled "B", so one playlist
		// covers both source kinds.
		return new Playlist.PlaylistExpander(id, "Radio39880/radio_playlist_287246_130378_39880")
				.expand(new String[] {"silence.wav", "http://127.0.0.1:9/b.wav"}, new String[] {"A", "B"},
						new String[] {"", ""}, new String[] {"asset_file", "remote_file"}).build();
	}

	private void send(String action, int index) {
		// Tests pass -1 as the track index when the action needs no particular track.
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesAndMovesThroughThePlaylist() {
		// Playing index 0 sends the track change, then the title, then the two state changes in
		// this order.
		send(service.getPlayAction(), 0);
		assertEquals("[TRACK_CHANGED, A, Preparing, Playing]", events.toString());
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals("A", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		events.clear();
		send(service.getPauseAction(), -1);
		assertEquals("[Paused, POSITION_CHANGED]", events.toString());
		assertEquals(0, service.getCurrentPosition());
		events.clear();
		send(service.getPlayAction(), -1);
		assertEquals("[Playing]", events.toString());
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("B", service.getCurrentItem().title);
		send(service.getPreviousAction(), -1);
		assertEquals("A", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		events.clear();
		send(service.getStopAction(), -1);
		assertEquals("[Stopped, POSITION_CHANGED]", events.toString());
		assertTrue(service.isStopped());
		// After stop the test expects a position of -1 and no foreground notification, where pause
		// left the position at 0.
		assertEquals(-1, service.getCurrentPosition());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		send(service.getPlayAction(), 1);
		// Two seconds outlasts the 1000 ms last track; with the default repeat mode playback ends
		// stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(service.isStopped());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		// After 1500 ms track B has ended and ALL_TRACKS wraps around to index 0, which is still
		// playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK the 1000 ms track A ends within 1500 ms and the index stays at 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void notificationControlsSendTheActionsAndOpenTheScreen() {
		send(service.getPlayAction(), 0);
		Notification n = shadowOf(service).getLastForegroundNotification();
		List<String> actions = new ArrayList<>();
		// Reads the action behind each notification button's PendingIntent, in button order.
		for (Notification.Action a : n.actions) actions.add(shadowOf(a.actionIntent).getSavedIntent().getAction());
		assertEquals(List.of(service.getPreviousAction(), service.getPauseAction(), service.getStopAction(),
				service.getNextAction()), actions);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.example.Screen", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		send(service.getPauseAction(), -1);
		n = shadowOf((android.app.NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(AudioService.NOTIFICATION_ID);
		// Once paused, the second button carries the play action instead of pause.
		assertEquals(service.getPlayAction(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());
	}

	@Test
	public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
		// Explicit intent to a playlist manager, wrapped below in a PendingIntent that the service
		// is expected to fire when the requested playlist id differs from its own.
		Intent load = new Intent("load", null, service, Radio39880_PlaylistManager.class);
		send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "other").putExtra(P + "extra.TITLE", "Waiting")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertEquals("Waiting", service.getNowPlayingText());
		assertTrue(service.isStopped());
		// onPlaylistLoaded is called from a separate thread; the main looper is drained after join
		// so any work it hands to that looper has run before the asserts.
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(twoTracks("other")));
		worker.start();
		worker.join();
		idle();
		assertEquals("other", service.getPlaylist().id);
		assertEquals("B", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	private void send(Intent intent) {
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	@Test
	public void expandedPlaylistIsDroppedOnlyWhenStopped() {
		// While the service is stopped, an expanded playlist notice clears its playlist; once
		// playing, the same notice keeps it.
		AudioService.onPlaylistExpanded(playlist);
		idle();
		assertNull(service.getPlaylist());
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		AudioService.onPlaylistExpanded(playlist);
		idle();
		assertSame(playlist, service.getPlaylist());
	}

	@Test
	public void unplayableTrackStopsWithAnError() {
		// Preparing the remote track throws IOException, which the test expects to end in a
		// stopped service and a final "error" event.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/b.wav"), new IOException("gone"));
		send(service.getPlayAction(), 1);
		assertTrue(service.isStopped());
		assertEquals("error", events.get(events.size() - 1));
	}
}

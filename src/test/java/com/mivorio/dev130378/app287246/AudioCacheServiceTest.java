/*
 * Tests AudioCacheService under Robolectric against a local HttpServer, whose path decides the
 * answer. drain() stands in for the worker threads: it runs every service the cache service
 * started, cancels first, and repeats until none remain. setUp clears the static cache map,
 * creates the cache and downloader services and loads the index. A receiver then collects ERROR
 * broadcasts for the assertions. The tests cover caching and reloading the index, refusing HTML
 * and 404 answers, cancelling, deleting, merging an old index, autoplay, and the order of save and
 * load.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used by the services under test.
     */
    static final String P = "com.mivorio.dev130378.app287246.";
    /**
     * Body of each successful audio answer, compared byte for byte with the cached file.
     */
    static final byte[] AUDIO = "ID3-fake-audio-bytes".getBytes();
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;
    private FileDownloader downloader;
    private final List<Intent> cacheBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; the actual port is read back when building base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // "/page.mp3" gets a 200 HTML page; "/missing.mp3" gets a 404 that still carries the
            // audio body and type; any other path gets AUDIO.
            boolean html = ex.getRequestURI().getPath().contains("page");
            byte[] body = html ? "<html>no</html>".getBytes() : AUDIO;
            ex.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run inline on the calling thread, so their results are present when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Putting null for this file before the service is created leaves it without entries until
        // setCurrentFile loads the index, as the reload test checks with isTracked.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        service.setCurrentFile("audio_cache.dat");
        // Runs the loader that setCurrentFile started, so each test begins with the index loaded.
        drain();
        // Registered only after the setup drain, so cacheBroadcasts holds only what the test body
        // causes.
        LocalBroadcastManager.getInstance(app).registerReceiver(errors, filter(P + "AudioCache.broadcast.ERROR"));
    }

    private final BroadcastReceiver errors = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheBroadcasts.add(intent);
        }
    };

    @After
    public void tearDown() {
        server.stop(0);
        // LocalBroadcastManager outlives the test, so its receivers must go
        LocalBroadcastManager.getInstance(app).unregisterReceiver(errors);
        // The services were built directly, so nothing else calls onDestroy on them.
        service.onDestroy();
        downloader.onDestroy();
    }

    /**
     * The services send their broadcasts with CATEGORY_DEFAULT, which a filter must also list to
     * match.
     */
    static IntentFilter filter(String action) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    /** Runs the services the cache service started, as their worker threads would; cancels come first. */
    void drain() throws Exception {
        // The queue is emptied first, so services started while this batch runs are handled in the
        // next round.
        List<Intent> batch = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            batch.add(i);
        }
        for (Intent i : batch) {
            // Cancels run before any download in the same batch, so a queued download is already
            // cancelled when its handler runs.
            if ((P + "FileDownloader.action.CANCEL").equals(i.getAction())) {
                downloader.onStartCommand(i, 0, 1);
            }
        }
        // onHandleIntent is protected; calling it through reflection runs the work synchronously,
        // as the worker thread would.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent i : batch) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            // The cache service is not driven as an IntentService here, so its intents go through
            // onStartCommand.
            if (c == AudioCacheService.class) {
                service.onStartCommand(i, 0, 1);
            } else {
                // The one downloader instance is reused so it keeps the cancels it has seen; any
                // other service is built fresh with its intent.
                handle.invoke(c == FileDownloader.class ? downloader
                        : Robolectric.buildService(c.asSubclass(IntentService.class), i).create().get(), i);
            }
            // Runs the work posted to the main thread before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Recurses until a round starts no new service.
        if (!batch.isEmpty()) {
            drain();
        }
    }

    Intent command(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    void download(String uri, PendingIntent play) throws Exception {
        Intent i = command("DOWNLOAD", uri);
        if (play != null) {
            i.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
        }
        service.onStartCommand(i, 0, 1);
        drain();
    }

    @Test
    public void downloadIntentCachesFileAndIndexSurvivesReload() throws Exception {
        String uri = base + "song.mp3";
        download(uri, null);
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service.onDestroy();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.isTracked(uri));
        service.setCurrentFile("audio_cache.dat");
        drain();
        assertTrue(service.isInCache(uri));
        // The stored file name must match the path the service hands out.
        assertEquals(service.getCacheItem(uri).fileName, new File(service.getFilePath(uri)).getName());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = base + "page.mp3";
        download(uri, null);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isInCache(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals(uri, cacheBroadcasts.get(0).getStringExtra(P + "extra.FILE"));
        assertNotNull(cacheBroadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void httpErrorIsNotSavedAsAudio() throws Exception {
        String uri = base + "missing.mp3";
        download(uri, null);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        // The error text must contain the HTTP status 404.
        assertTrue(cacheBroadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelOfQueuedDownloadCancelsItWithoutError() throws Exception {
        String uri = base + "song.mp3";
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        // The cancel comes before drain, so the download is still queued and never fetches
        // anything.
        service.cancelDownload(uri);
        drain();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        // A cancel must not produce an ERROR broadcast.
        assertTrue(cacheBroadcasts.isEmpty());
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() throws Exception {
        String uri = base + "song.mp3";
        download(uri, null);
        File file = new File(service.getFilePath(uri));
        service.onStartCommand(command("DELETE", uri), 0, 1);
        // The delete is handled without drain; only main-thread work is run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
        // After a delete the entry stays, reset to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void perScreenIndexIsMergedOnceAndDeleted() throws Exception {
        // An old per-screen index holding one downloaded entry, saved under its own file name.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath("http://x/old.mp3", "/any/old.mp3");
        old.setDownloaded("http://x/old.mp3", true);
        File oldFile = app.getFileStreamPath("Radio39880_cache.dat");
        old.save(oldFile);
        service.mergeCache("Radio39880_cache.dat");
        drain();
        assertTrue(service.isInCache("http://x/old.mp3"));
        assertFalse(oldFile.exists());
        // The same file is saved again; a second merge must start no service, so each index is
        // merged only once.
        old.save(oldFile);
        service.mergeCache("Radio39880_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadThenPlayFiresIntentAlsoWhenAlreadyCached() throws Exception {
        int[] plays = new int[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                plays[0]++;
            }
        }, new IntentFilter(P + "test.PLAY"));
        // Each delivery of this intent increases plays, so the count shows how often autoplay
        // fired.
        PendingIntent play = PendingIntent.getBroadcast(app, 7, new Intent(P + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = base + "song.mp3";
        download(uri, play);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, plays[0]);
        // The second download finds the file already cached and must still fire the play intent.
        download(uri, play);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, plays[0]);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loadRequestedDuringSaveStartsOnlyAfterTheSave() throws Exception {
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
        // LOAD arrives while the SAVE is pending, so only the saver may be started.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Running the saver and then idling the main looper is what lets the service start the
        // queued loader.
        handle.invoke(Robolectric.buildService(AudioCacheSaver.class, save).create().get(), save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

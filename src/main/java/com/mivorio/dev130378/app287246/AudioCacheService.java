/*
 * Tracks audio downloads in a cache map keyed by source URI, and drives separate downloader,
 * loader, saver and updater services, whose replies come back through four local broadcast
 * receivers registered in onCreate. Requests come in through a bound binder or through start
 * intents handled by onStartCommand. startDownload enters the foreground state and raises
 * activeDownloadCount; replies for finished, cancelled or failed downloads lower it through
 * onDownloadFinished, which saves a changed map and leaves the foreground state at zero. Cache
 * maps are kept per file name in a static map, and currentFileName, loadingFileName,
 * savingFileName and queuedFileName order loads and saves so a file being saved is loaded only
 * after its save ends. Each outcome is passed on to the app as a local broadcast.
 */
package com.mivorio.dev130378.app287246;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current cache map at a time, cacheMap, named by currentFileName. The AudioCacheApi
 * methods below read and change only that map, and each of them does nothing or returns a default
 * once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The system creates services through this no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Handles replies from the downloader service. Each reply carries the cache file name that was
     * current when the download started, so a reply can be matched either by that name or by its
     * URI still being tracked in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();
            String cacheName = inIntent.getStringExtra("com.mivorio.dev130378.app287246.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or the current file has changed since the download
            // started. Example: a download starts while currentFileName is "a", then
            // setCurrentFile("b") runs; the DOWNLOADED reply still carries "a", so isMainCache is
            // false.
            boolean isMainCache = cacheName != null && cacheName.equals(currentFileName);
            if ("com.mivorio.dev130378.app287246.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = inIntent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A reply for another cache is still applied here when its URI also exists in
                    // the current map, so that map's state keeps up with the download.
                    if (isMainCache || cacheMap.contains(fromUri)) {
                        String filePath = inIntent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding a key twice is harmless because pendingDownloads is a set. Adding
                        // it here also tracks downloads that were not started through
                        // startDownload on this map, so their later end lowers the count.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, filePath);
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = inIntent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMainCache || cacheMap.contains(fromUri)) {
                        String filePath = inIntent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // For another cache file the updater's reply plays and announces it.
                        if (isMainCache && inIntent.getBooleanExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayPendingIntent = inIntent.getParcelableExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT");
                            if (autoPlayPendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent only means nothing is played, so
                                    // the exception is dropped and the cache update goes on.
                                    autoPlayPendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before removePending, which drops the key and would make isPending
                        // return false.
                        boolean updatedCache = isMainCache || isPending(fromUri);
                        removePending(AudioCacheService.this, fromUri);
                        if (isMainCache) {
                            // Only the current cache announces the download here; for another
                            // cache the updater's SAVED reply sends the DOWNLOADED broadcast.
                            broadcastDownloaded(fromUri, filePath);
                        }
                        if (updatedCache) {
                            // The key was removed above, so if the updater later replies for the
                            // same key it finds it no longer pending and does not lower the count
                            // a second time.
                            onDownloadFinished(AudioCacheService.this);
                        }
                    }
                    // A file finished for a cache other than the current one is handed to the
                    // updater service, which writes it into that cache, and the reply comes back
                    // through AudioCacheUpdaterReceiver.
                    if (!isMainCache) {
                        String filePath = inIntent.getStringExtra(EXTRA_TO_PATH);
                        // requestUpdate does nothing when the cache name, URI or path is empty.
                        // This call runs even when the URI is not in the current map.
                        requestUpdate(AudioCacheService.this, cacheName, fromUri, filePath, inIntent);
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = inIntent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMainCache || cacheMap.contains(fromUri)) {
                        // Both counts default to 0 when the downloader leaves them out.
                        long bytes = inIntent.getLongExtra("com.mivorio.dev130378.app287246.extra.PROGRESS_BYTES", 0);
                        long totalBytes = inIntent.getLongExtra("com.mivorio.dev130378.app287246.extra.TOTAL_BYTES", 0);
                        String filePath = inIntent.getStringExtra(EXTRA_TO_PATH);
                        // Show download progress in the foreground notification
                        String name = filePath != null ? baseName(filePath) : "";
                        // The builder is cached and shared, so the text and progress set here stay
                        // on it for later builds, including the one startDownload makes.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) bytes, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = inIntent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMainCache || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // Only a tracked download, or one for the current cache, lowers the active
                        // count; here removePending comes after the check, so no earlier capture
                        // is needed.
                        if (isMainCache || isPending(fromUri)) {
                            removePending(AudioCacheService.this, fromUri);
                            onDownloadFinished(AudioCacheService.this);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = inIntent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMainCache || cacheMap.contains(fromUri)) {
                        // The error state is set on the map before the broadcast so listeners that
                        // query the item see ERROR.
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = inIntent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // With a message the broadcast names the URI; without one
                            // broadcastError() sends an empty file name and no message.
                            broadcastError(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean updatedCache = isMainCache || isPending(fromUri);
                        removePending(AudioCacheService.this, fromUri);
                        if (updatedCache) {
                            onDownloadFinished(AudioCacheService.this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies for two kinds of load: a normal load of a cache file, tracked by
     * loadingFileName, and a merge load started by mergeCache, flagged by the MERGE_AND_DELETE
     * extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();
            if ("com.mivorio.dev130378.app287246.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = inIntent.getBooleanExtra("com.mivorio.dev130378.app287246.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndDelete returns false when the file is the current one or no map
                        // is stored under its name; then nothing changes and nothing is broadcast.
                        if (mergeAndDelete(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With newCache true, openCache merges the in-memory map into the map
                        // stored under this name so statuses set during the load are kept. If no
                        // map is stored, openCache makes an empty one and its loadCache call
                        // starts nothing, because loadingFileName still equals filename until it
                        // is cleared below.
                        openCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            // We already loaded the queued file
                            queuedFileName = "";
                        }
                        // Marks the map changed, so hasUnsavedChanges becomes true and the merged
                        // map is written by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                // A cancel for a file other than the one being loaded is ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = inIntent.getBooleanExtra("com.mivorio.dev130378.app287246.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // For a merge load the missing file is remembered in preferences, so
                    // mergeCache never requests it again.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = inIntent.getBooleanExtra("com.mivorio.dev130378.app287246.extra.MERGE_AND_DELETE", false);
                // A failed merge load is silent and leaves no not-found mark, so a later
                // mergeCache can try the same file again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver replies. All three outcomes clear savingFileName and then start a load that
     * loadCache queued because its file was being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();
            if ("com.mivorio.dev130378.app287246.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Takes the time the save started, not now, so changes made during the save
                    // still count as unsaved. Example: save starts at 1000, a status changes at
                    // 1500, SAVED arrives at 2000; lastSaveTime becomes 1000, which is below 1500,
                    // so hasUnsavedChanges stays true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Must be cleared before loadCache, which would queue the file again if it
                    // still matched savingFileName.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is not moved on cancel or error, so the changes stay marked
                    // unsaved and are saved again by the next saveIfChanged.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which requestUpdate starts for downloads that finished for
     * a cache other than the current one; the KEY extra is the download URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();
            if ("com.mivorio.dev130378.app287246.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = inIntent.getStringExtra("com.mivorio.dev130378.app287246.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = inIntent.getStringExtra("com.mivorio.dev130378.app287246.extra.PATH");
                    boolean autoPlay = inIntent.getBooleanExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", false);
                    // The autoplay extras reach the updater because requestUpdate copies every
                    // extra of the downloader's reply.
                    if (autoPlay) {
                        PendingIntent autoPlayPendingIntent = inIntent.getParcelableExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT");
                        if (autoPlayPendingIntent != null) {
                            try {
                                autoPlayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Still pending when the downloader's reply did not match the current map, for
                    // example a download started before setCurrentFile switched to a map with no
                    // entry for the URI; the pending entry and its count end here.
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        broadcastDownloaded(key, filePath);
                        onDownloadFinished(AudioCacheService.this);
                    } else {
                        // The download is announced whether or not it was pending.
                        broadcastDownloaded(key, filePath);
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = inIntent.getStringExtra("com.mivorio.dev130378.app287246.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error replies broadcast nothing; they only end tracking of a
                    // pending key and lower the active count.
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app287246.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = inIntent.getStringExtra("com.mivorio.dev130378.app287246.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Preferences file that holds the not-found marks for cache files.
     */
    private final static String PREFS_NAME = "AudioCacheService";
    /**
     * A mark's key is this prefix plus the cache file name, e.g. "notfound_" + "old.cache" gives
     * "notfound_old.cache".
     */
    private final static String NOTFOUND_PREFIX = "notfound_";

    /**
     * Actions of the local broadcasts this service sends to the app; each is sent with
     * CATEGORY_DEFAULT.
     */
    private final static String BROADCAST_DOWNLOADING = "com.mivorio.dev130378.app287246.AudioCache.broadcast.DOWNLOADING";
    private final static String BROADCAST_CANCELLED = "com.mivorio.dev130378.app287246.AudioCache.broadcast.CANCELLED";
    private final static String BROADCAST_DOWNLOADED = "com.mivorio.dev130378.app287246.AudioCache.broadcast.DOWNLOADED";
    private final static String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev130378.app287246.AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String BROADCAST_ERROR = "com.mivorio.dev130378.app287246.AudioCache.broadcast.ERROR";
    private final static String BROADCAST_DELETED = "com.mivorio.dev130378.app287246.AudioCache.broadcast.DELETED";
    private final static String BROADCAST_SAVED = "com.mivorio.dev130378.app287246.AudioCache.broadcast.SAVED";
    private final static String BROADCAST_LOADED = "com.mivorio.dev130378.app287246.AudioCache.broadcast.LOADED";
    private final static String BROADCAST_STATUS_CHANGE = "com.mivorio.dev130378.app287246.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * EXTRA_FROM_URI and EXTRA_TO_PATH carry a download's source and target, EXTRA_FILENAME a
     * cache file name for load, save and cancel events, and EXTRA_FILE the subject of error and
     * status broadcasts.
     */
    private final static String EXTRA_FROM_URI = "com.mivorio.dev130378.app287246.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.mivorio.dev130378.app287246.extra.TO_PATH";
    private final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE";
    private final static String EXTRA_FILENAME = "com.mivorio.dev130378.app287246.extra.FILENAME";
    private final static String EXTRA_FILE = "com.mivorio.dev130378.app287246.extra.FILE";
    private final static String EXTRA_STATUS = "com.mivorio.dev130378.app287246.extra.STATUS";

    /**
     * An empty name means no cache file has been chosen yet; setCurrentFile then opens the new
     * file directly without saving anything.
     */
    private String currentFileName = "";
    /**
     * Names the file the loader is working on, or "" when none; set to "" in onCreate and
     * onDestroy.
     */
    private String loadingFileName;
    /**
     * A load deferred until the running save of the same file ends; "" when nothing is queued.
     */
    private String queuedFileName = "";
    /**
     * Names the file the saver is writing, or ""; startSaver will not start a second save of the
     * same name while it is set.
     */
    private String savingFileName;
    /**
     * lastSaveTime, saveStartTime and lastChangeTime are wall-clock milliseconds; the map has
     * unsaved changes while lastChangeTime is later than lastSaveTime.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Raised once by each startDownload call that passes the pending check and lowered by
     * onDownloadFinished; it is clamped at zero.
     */
    private int activeDownloadCount;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcaster;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Reports the result of each deletion the map reports to it: a DELETED broadcast on success,
     * an ERROR broadcast with the path otherwise.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created before onCreate runs, with the delete listener only; onCreate attaches the status
     * listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change marks the map changed so it gets saved later, is broadcast to the app,
     * and is forwarded to the external listener when one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            // Propagate to listener if there is one
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    private AudioCacheApi.StatusListener externalListener;

    /**
     * Set of download URIs being tracked; null when empty, so removePending drops it and
     * addPendingDownload creates it again.
     */
    private Set<String> pendingDownloads;

    private static void removePending(AudioCacheService service, String key) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(key);
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads running give a count of 2; the first end leaves 1 and does nothing
     * more; the second leaves 0, saves the map if it changed and removes the foreground
     * notification. The clamp keeps extra calls from driving the count below zero.
     */
    private static void onDownloadFinished(AudioCacheService service) {
        service.activeDownloadCount--;
        if (service.activeDownloadCount <= 0) {
            service.activeDownloadCount = 0;
            // If cache needs saving then start saver
            service.saveIfChanged();
            // Leave foreground state once no downloads are left
            service.stopForeground(true);
        }
    }

    /**
     * Builds the updater request from every extra of the downloader's reply, then sets the cache
     * name, key and path, which override copied values with the same names. On Android 8.0 and
     * above ContextCompat.startForegroundService uses startForegroundService, and the platform
     * then expects the started service to enter the foreground promptly.
     */
    private static void requestUpdate(AudioCacheService service, String cacheName, String key, String filePath, Intent intent) {
        if (cacheName != null && !cacheName.isEmpty()
                && key != null && !key.isEmpty()
                && filePath != null && !filePath.isEmpty()) {
            Intent updaterIntent = new Intent("com.mivorio.dev130378.app287246.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.mivorio.dev130378.app287246.extra.AUDIO_CACHE_FILENAME", cacheName);
            updaterIntent.putExtra("com.mivorio.dev130378.app287246.extra.KEY", key);
            updaterIntent.putExtra("com.mivorio.dev130378.app287246.extra.PATH", filePath);
            ContextCompat.startForegroundService(service, updaterIntent);
        }
    }

    // Update progress status for given file
    public final void setProgress(String key, int value) {
        // Calls that arrive after onDestroy find cacheMap null and are ignored.
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    /**
     * Cache maps by file name, created on first use; it is static, so it outlives one service
     * instance and is reachable through getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null name is ignored and a null map removes the entry; these checks matter
     * because ConcurrentHashMap rejects null keys and values.
     */
    public static void putCacheMap(String filename, AudioCacheMap acm) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (acm != null) {
                    cacheMaps.put(filename, acm);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name or before any map was stored.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap rc = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            rc = cacheMaps.get(filename);
        }
        return rc;
    }

    // Merge the current cache into the given cache map, make that the current one and delete its file
    private static boolean mergeAndDelete(AudioCacheService service, String filename) {
        boolean rc = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(service.currentFileName)) {
                AudioCacheMap acm = getCacheMap(filename);
                // If we have a cache map then use it
                if (acm != null) {
                    // The adopted map gets this service's listeners so its deletions and status
                    // changes are broadcast like the old map's.
                    acm.deleteListener = service.mapListener;
                    acm.statusListener = service.cacheStatusListener;
                    // Bring the current values into the loaded cache map
                    if (acm != service.cacheMap && service.cacheMap != null) {
                        acm.mergeFrom(service.cacheMap);
                    }
                    service.cacheMap = acm;
                    // Stored under the current name so the next save of the current file writes
                    // the merged contents.
                    putCacheMap(service.currentFileName, service.cacheMap);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File cache = service.getFileStreamPath(filename);
                    String cachePath = cache.getAbsolutePath();
                    if (cache.exists()) {
                        // Delete the file
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // Result is not used
                            }
                        });
                        fileDeleter.execute(cachePath);
                    }
                    // Mark the file so it is not merged again
                    markNotFound(service, filename);
                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                    rc = true;
                }
            }
        }
        return rc;
    }

    // Save current cache if it has unsaved changes
    private void saveIfChanged() {
        // Always saves under the current file name, and only when a change came after the last
        // completed save started.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // Mark given file as not found
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The mark is written with apply, which updates the in-memory preferences at once and
            // writes to disk in the background.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = NOTFOUND_PREFIX + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save of a different file while one is running replaces savingFileName, so the saver
     * replies for the earlier file no longer match and are ignored by AudioCacheSaverReceiver.
     * Empty names and null maps start nothing.
     */
    private void startSaver(String filename, AudioCacheMap acm) {
        if (filename != null && filename.length() > 0) {
            if (acm != null) {

                if (!filename.equals(savingFileName)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    // The map is stored under the file name before the saver starts.
                    putCacheMap(filename, acm);
                    i.putExtra(EXTRA_FILENAME, filename);
                    savingFileName = filename;
                    // Recorded so a successful save can set lastSaveTime to its start, not its
                    // end.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * A repeat request for the file already being loaded is ignored until the loader reports back
     * and clears loadingFileName. A request for the file being saved is queued until the save ends.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                if (filename.equals(savingFileName)) {
                    // Load once the running save of this file has ended
                    queuedFileName = filename;
                    return;
                }
                // Start loader service to load cache - this is asynchronous so we'll get the
                // result in AudioCacheLoaderReceiver
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filename);
                // Set before the service starts, so a second call for the same file made before
                // the reply is ignored.
                loadingFileName = filename;
                startService(i);
                // A file that is loaded directly no longer needs to wait in the queue.
                if (filename.equals(queuedFileName)) {
                    // This file is no longer queued
                    queuedFileName = "";
                }
            }
        }
    }

    private void saveCache(String filename) {
        // The saver service picks up the cache map from the shared map store and writes it asynchronously
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet keeps the small set of pending URIs without duplicates.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Built once and reused for every download notification; on Android 8.0 and above it uses the
     * "audio_cache" channel that onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            // Create a builder for foreground service notification
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last forward slash, or after the last backslash when there is no
     * forward slash. Examples: "dir/sub/track.mp3" gives "track.mp3", "C:\music\tune.ogg" gives
     * "tune.ogg", "a\b/c" gives "c", a name without separators is returned unchanged and null
     * gives "".
     */
    final static private String baseName(String name) {
        String rc = "";
        if (name != null) {
            rc = name;
            // Check for forward slash (for URL)
            int sep = rc.lastIndexOf('/');
            if (sep < 0) {
                // Check for back slash (for local file name)
                sep = rc.lastIndexOf('\\');
            }
            if (sep >= 0) {
                rc = rc.substring(sep + 1);
            }
        }
        return rc;
    }

    // Whether a download for the given key is being tracked
    final boolean isPending(String key) {
        // A null key or an empty pending set gives false.
        boolean rc = false;
        if (pendingDownloads != null && key != null) {
            rc = pendingDownloads.contains(key);
        }
        return rc;
    }

    /**
     * Returns true when the key is already pending, is already cached on disk, or has just been
     * queued. It returns false when the key is empty or caching is disabled. Entering the
     * foreground state comes before the checks, so the service is foreground before any download
     * service starts; an exit that starts no download ends that state again.
     */
    public final boolean startDownload(String key, boolean force, boolean autoplay, PendingIntent intent) {
        // A key that is already pending returns true without touching the count or the foreground
        // state.
        boolean rc = isPending(key);
        boolean queued = false;
        if (!rc) {
            Notification n = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count is raised before startForeground; when nothing is queued, the
            // onDownloadFinished call below lowers it again, otherwise a downloader or updater
            // reply does.
            activeDownloadCount++;
            startForeground(R.id.audio_download_notification, n);
            // The do/while(false) lets each early exit break out to the count check after the
            // loop.
            do {
                if (cacheMap == null || key == null || key.length() <= 0) {
                    break;
                }
                if (!force) {
                    // A map entry alone is not enough: if its file is gone from disk, the code
                    // falls through and downloads it again.
                    if (cacheMap.isInCache(key)) {
                        String filePath = cacheMap.getFilePath(key);
                        if (new File(filePath).exists()) {
                            // File already in cache so no need to download it again
                            cacheMap.setState(key, CacheItem.CacheState.READY);

                            Intent alreadyInCache = new Intent();
                            alreadyInCache.setAction(BROADCAST_ALREADY_IN_CACHE);
                            alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                            alreadyInCache.putExtra(EXTRA_FROM_URI, key);
                            alreadyInCache.putExtra(EXTRA_TO_PATH, filePath);
                            localBroadcaster.sendBroadcast(alreadyInCache);
                            if (autoplay && intent != null) {
                                try {
                                    intent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                            // The file is already present, so rc is true but nothing is queued,
                            // and the count is lowered again below.
                            rc = true;
                            break;
                        }
                    }
                }
                // With caching disabled nothing is started and rc stays false.
                if (CachePrefs.isCacheEnabled()) {
                    cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                    // First ensure directory exists (else we will get ENOENT error when downloading)
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The path is created and stored in the map first, and the extra then reads it
                    // back from the map.
                    String filePath = cacheMap.createFilePath(key);
                    cacheMap.setFilePath(key, filePath);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra(EXTRA_FROM_URI, key);
                    i.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
                    i.putExtra("com.mivorio.dev130378.app287246.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", autoplay);
                    // The downloader's replies carry this name back, which is how
                    // FileDownloaderReceiver tells whether a download belongs to the current
                    // cache.
                    i.putExtra("com.mivorio.dev130378.app287246.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    i.putExtra("com.mivorio.dev130378.app287246.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        i.putExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT", intent);
                    }
                    i.putExtra("com.mivorio.dev130378.app287246.extra.OVERWRITE", false);

                    ArrayList<String> types = new ArrayList<>();
                    types.add("text/html");
                    i.putStringArrayListExtra("com.mivorio.dev130378.app287246.extra.UNACCEPTABLE_MIME_TYPES", types);
                    startService(i);
                    rc = queued = true;
                    // Track the download until it finishes
                    addPendingDownload(key);
                }
            } while (false);
            if (!queued) {
                onDownloadFinished(this);
            }
        }
        return rc;
    }

    public final void markDownloaded(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    public final void mergeCache(String filename) {
        // Only file names with text are tried; the preferences check skips files a failed merge
        // load already marked not found.
        if (filename.length() > 0) {
            boolean notFound = false;
            // Check if we've already identified that this file cannot be found
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = NOTFOUND_PREFIX + filename;
                    notFound = prefs.getBoolean(key, false);
                }
            }
            // Can't try to MERGE if it's the same as the current cache file name
            if (!notFound && !filename.equals(currentFileName)) {
                // Load given cache file asynchronously. The reply will come back
                // via the AudioCacheLoaderReceiver
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra("com.mivorio.dev130378.app287246.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Example: current "a", setCurrentFile("b"): the map for "a" is stored under "a", a save of
     * "a" starts, and openCache("b") either reuses the map stored under "b" or creates an empty
     * one and loads "b". With newCache false a stored map replaces the current one without
     * merging. After onDestroy (cacheMap null) the save is skipped and the file is just opened.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // Without a current cache name just open the new cache
                if (currentFileName == null || currentFileName.length() <= 0) {
                    openCache(filename, true);
                    return;
                }
                // Save current cache map to map in memory
                putCacheMap(currentFileName, cacheMap);
                // Save current cache map to disk
                saveCache(currentFileName);
            }
            // Open new cache and kick off load
            openCache(filename, false);
        }
    }

    /**
     * newCache true comes from a finished load or from the first open, where the current in-memory
     * statuses should be merged into the stored map; false comes from switching files.
     */
    private void openCache(String filename, boolean newCache) {
        AudioCacheMap acm = getCacheMap(filename);
        if (acm == null) {
            // We're generating a new cache map
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename, cacheMap);
            // Load contents of the cache file (async.)
            loadCache(filename);
        } else {
            acm.deleteListener = mapListener;
            acm.statusListener = cacheStatusListener;
            // Merge new cache map with existing one if we just loaded it - this preserves any status that was set since cache was saved
            if (newCache && cacheMap != null) {
                if (acm != cacheMap) {
                    acm.mergeFrom(cacheMap);
                }
            }
            cacheMap = acm;
        }

        // Set last, after the load has started; the loader's reply checks this name, so it must be
        // updated before that reply can arrive.
        currentFileName = filename;
    }

    public final boolean downloadFile(String fromUri) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true once the URI was found in the cache with deletion enabled, not when the file is
     * gone: the delete runs in the background and its outcome comes as a DELETED or ERROR
     * broadcast. An empty stored path also returns true with nothing done.
     */
    public final boolean deleteCachedFile(String fromUri) {
        boolean rc = false;
        do {
            if (cacheMap == null) {
                break;
            }
            if (fromUri == null || fromUri.length() <= 0) {
                break;
            }
            if (!CachePrefs.isCacheEnabled()) {
                break;
            }
            // Check to see if file is in cache
            if (!cacheMap.isInCache(fromUri)) {
                break;
            }
            // Get the path first and then delete file
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                // If the file is already gone just reset its state
                if (new File(path).exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // Indicate file no longer downloaded and is ready for re-download
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleter.execute(path);
                }
                else {
                    // The file is already gone, so only the map is reset to not downloaded and
                    // READY, without a broadcast from here.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            rc = true;
        } while (false);
        return rc;
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem rc;
        if (cacheMap != null) {
            rc = cacheMap.getItem(key);
        }
        else {
            // Without a map callers get CacheItem.empty() instead of null.
            rc = CacheItem.empty();
        }
        return rc;
    }

    public final boolean isTracked(String key) {
        boolean rc = false;
        if (cacheMap != null) {
            // contains only means the URI has an entry in the map, while isInCache below is the
            // map's own check for a cached item.
            rc = cacheMap.contains(key);
        }
        return rc;
    }

    public final boolean isInCache(String key) {
        boolean rc = false;
        if (cacheMap != null) {
            rc = cacheMap.isInCache(key);
        }
        return rc;
    }

    public final String getFilePath(String key) {
        // Returns "" when no map exists.
        String rc = "";
        if (cacheMap != null) {
            rc = cacheMap.getFilePath(key);
        }
        return rc;
    }

    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    CacheItem.CacheState state = cacheMap.getState(fromUri);
                    // Only need to perform cancellation when file actually downloading
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        Intent i = new Intent("com.mivorio.dev130378.app287246.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        i.putExtra(EXTRA_FROM_URI, fromUri);
                        i.putExtra("com.mivorio.dev130378.app287246.extra.TIMESTAMP", System.currentTimeMillis());
                        i.putExtra("com.mivorio.dev130378.app287246.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        startService(i);
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the file name with no message; broadcastError() passes "" as the file.
     */
    private void broadcastError(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        broadcastError("");
    }

    final void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name string.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        // localBroadcaster must be set before any receiver is registered or any broadcast is sent.
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // Static, so every cache map shares the one directory under the app's private files.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0; the channel must exist before
        // startForeground posts on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // We may already have a cache map from last session
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            // Create empty cache map until we can load one from disk
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Attached here because the map created at field initialisation had no status listener.
        cacheMap.statusListener = cacheStatusListener;

        // Start listening for download events. These will be delivered
        // via a LOCAL broadcast receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered once; the null checks skip the block if it was already
            // set up.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev130378.app287246.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev130378.app287246.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev130378.app287246.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app287246.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app287246.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app287246.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Saving and loading names start empty once their receivers are listening.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev130378.app287246.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev130378.app287246.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app287246.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app287246.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app287246.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app287246.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply runs against the map that is nulled below.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared so the final saveIfChanged is not skipped by a matching savingFileName; its
            // SAVED reply is not received, because the saver receiver is already gone.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Get rid of references for good measure
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here every public method that checks cacheMap does nothing or returns its default.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev130378.app287246.AudioCache.action.START")) {
            // Nothing to do here other than stay around
        } else {
            // Without a file name in the intent the current file is used; if both are empty,
            // startSaver ignores the request.
            if (action.equals("com.mivorio.dev130378.app287246.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no filename passed in then use current cache file name
                if (filename == null || filename.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        filename = currentFileName;
                    }
                }
                // Optionally only save when the cache changed since the last save
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev130378.app287246.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.mivorio.dev130378.app287246.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no filename passed in then use current cache file name
                if (filename == null || filename.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        filename = currentFileName;
                    }
                }
                // Uses the same fallback; loadCache ignores an empty name, a file already loading,
                // and queues a file being saved.
                loadCache(filename);
            }
            else {
                if (action.equals("com.mivorio.dev130378.app287246.AudioCache.action.SET_ITEM")) {
                    // Nothing to do
                } else if (action.equals("com.mivorio.dev130378.app287246.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    boolean force = intent.getBooleanExtra("com.mivorio.dev130378.app287246.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app287246.extra.AUTOPLAY_INTENT");
                    // Arguments map directly from the intent's extras; a missing URI makes
                    // startDownload return false after balancing its count.
                    startDownload(fromUri, force, autoplay, autoplayIntent);
                } else if (action.equals("com.mivorio.dev130378.app287246.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    deleteCachedFile(fromUri);
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    // Called when the user removes the app's task
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}

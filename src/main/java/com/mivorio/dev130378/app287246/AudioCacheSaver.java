/*
 * Each intent is handled on the IntentService worker thread. It looks up the in-memory map
 * registered under the FILENAME extra, writes it to the app's private file of that name, and sends
 * a local broadcast that carries the request's extras. enterForeground and reply are static so
 * that the other cache services can use the same notification and reply format.
 */
package com.mivorio.dev130378.app287246;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes AudioCacheService.getCacheMap(FILENAME) to the app file FILENAME; replies SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so the worker shows a quiet notification meanwhile. */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /**
     * The reply holds every extra of the request, so a receiver can tell which file the result
     * belongs to.
     */
    static void reply(Service service, String action, Intent extras) {
        Intent reply = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match, because matching needs every
        // category of the intent to be in the filter.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(extras);
        LocalBroadcastManager.getInstance(service).sendBroadcast(reply);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered on each start command, before the intent is queued for the worker.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // When no map is registered under that name, the reply is ERROR and the disk is not
        // touched.
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(this, "com.mivorio.dev130378.app287246.AudioCacheSaver.broadcast." + result, intent);
    }
}

package com.mivorio.dev130378.app287246;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records "KEY downloaded at PATH" in the cache file AUDIO_CACHE_FILENAME (the one
 * held in memory, else the one on disk) and saves it. Replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev130378.app287246.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // With no map in memory the disk copy is changed and saved; a missing file starts an
            // empty index.
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // Three separate changes; a map held in memory reports each to its listener.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The in-memory map is saved too, under its own lock.
            map.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.reply(this, "com.mivorio.dev130378.app287246.AudioCacheUpdater.broadcast." + result, intent);
    }
}

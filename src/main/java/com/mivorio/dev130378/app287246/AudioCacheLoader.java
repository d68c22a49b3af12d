package com.mivorio.dev130378.app287246;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file, stores the map with AudioCacheService.putCacheMap and then replies
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app287246.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Any read failure, including a corrupt file, leaves ERROR; FILE_NOT_FOUND means only that
        // the file is absent.
        String result = "ERROR";
        // The name is resolved inside the app's private files directory.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The reply carries all the request's extras, so a receiver can match it by FILENAME.
        AudioCacheSaver.reply(this, "com.mivorio.dev130378.app287246.AudioCacheLoader.broadcast." + result, intent);
    }
}

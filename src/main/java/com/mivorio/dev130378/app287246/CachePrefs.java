package com.mivorio.dev130378.app287246;

/** Cache switches: downloads into the audio cache on, and queued downloads resumed by the screens. */
public class CachePrefs {
    /**
     * Volatile so a switch changed on one thread is seen by the others without locking.
     */
    public static volatile boolean cacheEnabled = true;
    public static volatile boolean autoDownloadEnabled = false;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}

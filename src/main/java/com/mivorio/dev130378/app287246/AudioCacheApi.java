package com.mivorio.dev130378.app287246;

/** What AudioCacheService offers its clients: listeners are told each cache entry's new state. */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * Called only when a change altered the entry, after the map's lock is released.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}

package com.mivorio.dev130378.app287246;

/** One entry of the audio cache index, keyed by the track's URI. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * New and empty() items start at NONE, not downloaded, with an empty file name and progress 0.
     */
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** The file's name inside the cache directory */
    public String fileName = "";
    /** Saved play position */
    public int progress;

    CacheItem copy() {
        // All fields are values or strings, so a copy shares nothing that can change.
        CacheItem c = new CacheItem();
        c.state = state;
        c.downloaded = downloaded;
        c.fileName = fileName;
        c.progress = progress;
        return c;
    }

    public static CacheItem empty() {
        // A fresh item each call, so callers may change it.
        return new CacheItem();
    }
}

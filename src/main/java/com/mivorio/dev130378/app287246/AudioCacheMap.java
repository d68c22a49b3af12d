/*
 * Keeps one CacheItem per key in a HashMap that is guarded by the instance's own monitor. Every
 * write goes through change(), which creates a missing entry, applies a lambda under the lock, and
 * then calls statusListener outside the lock, but only when the lambda reports a difference. Reads
 * return copies, so callers never hold stored items. load and save share a binary layout: a count,
 * then for each entry the key, file name, downloaded flag, state name and progress. Paths are
 * resolved against the static directory, and createFilePath makes unique names from base-36 time
 * and a static counter.
 */
package com.mivorio.dev130378.app287246;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: URI key to CacheItem. Thread-safe. Every change is reported to
 * statusListener, which is what makes the service save the index.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * A shared instance built with no delete listener.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    /** Where downloaded audio goes; set by AudioCacheService */
    static volatile String directory = "";
    /**
     * Guarded by the AudioCacheMap.class lock; it keeps names unique when several are made in the
     * same millisecond.
     */
    private static int sequence;

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Read or written only while holding this map's monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private interface Change {
        boolean apply(CacheItem item);
    }

    /** Applies a change to the key's entry (made if missing) and reports it when something changed. */
    private void change(String key, Change change) {
        // Setters therefore do nothing for a null key, and the listener is not called.
        if (key == null) {
            return;
        }
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                // The entry stays even when the lambda reports no change. For example,
                // setProgress(key, 0) on a missing key adds a NONE entry with progress 0 and fires
                // no callback.
                items.put(key, item = new CacheItem());
            }
            if (!change.apply(item)) {
                return;
            }
            // The state is captured under the lock, so the listener gets this change's value even
            // if another thread writes again before the call.
            state = item.state;
        }
        // The field is read once into a local, and the listener runs without the monitor held, so
        // it may call back into this map.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a fresh item (state NONE, not downloaded, empty file name, progress
        // 0) instead of null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** True when the index says the key's file is downloaded; the caller checks the disk. */
    public boolean isInCache(String key) {
        return getItem(key).downloaded;
    }

    public void setState(String key, final CacheItem.CacheState state) {
        change(key, item -> {
            boolean changed = item.state != state;
            item.state = state;
            return changed;
        });
    }

    public void setDownloaded(String key, final boolean downloaded) {
        change(key, item -> {
            boolean changed = item.downloaded != downloaded;
            item.downloaded = downloaded;
            return changed;
        });
    }

    public void setProgress(String key, final int progress) {
        change(key, item -> {
            boolean changed = item.progress != progress;
            item.progress = progress;
            return changed;
        });
    }

    public void setFilePath(String key, String path) {
        // Only the last path component is stored. For example, "/x/cache/abc.mp3" becomes
        // "abc.mp3", and getFilePath later joins it to whatever directory is current.
        final String name = new File(path).getName();
        change(key, item -> {
            boolean changed = !name.equals(item.fileName);
            item.fileName = name;
            return changed;
        });
    }

    /** The absolute path of a key's file, or of a file name inside the cache directory. */
    public String getFilePath(String keyOrName) {
        if (keyOrName == null) {
            return "";
        }
        // A string that is a known key resolves to its stored file name; any other string is used
        // as a file name. An empty name gives "".
        String name = contains(keyOrName) ? getItem(keyOrName).fileName : keyOrName;
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /** A path in the cache directory that no file uses yet, new on every call. */
    public String createFilePath(String key) {
        String name = new File(key.replaceAll("[?#].*", "")).getName();
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 && name.length() - dot <= 5 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        File file;
        do {
            synchronized (AudioCacheMap.class) {
                // The name is the current milliseconds in base 36, then "_", the counter and the
                // extension. The loop tries again while such a file already exists.
                file = new File(getDirectory(), Long.toString(System.currentTimeMillis(), 36) + "_" + (++sequence) + ext);
            }
        } while (file.exists());
        return file.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** Copies the other map's entries, with their states, into this one. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock first and applied afterwards, so this
        // map's lock is never taken while the other's is held.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        for (final Map.Entry<String, CacheItem> e : copies.entrySet()) {
            change(e.getKey(), item -> {
                CacheItem c = e.getValue();
                // The listener fires for a merged entry only when at least one of its four fields
                // differs.
                boolean changed = item.state != c.state || item.downloaded != c.downloaded
                        || item.progress != c.progress || !item.fileName.equals(c.fileName);
                item.state = c.state;
                item.downloaded = c.downloaded;
                item.progress = c.progress;
                item.fileName = c.fileName;
                return changed;
            });
        }
    }

    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The count comes first; a count of zero or less gives an empty map. A truncated file
            // ends in an EOFException from the stream.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // turned into an IOException below, so callers handle a single exception type.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /** Writes the index to a temporary file first, then moves it over the old one. */
    synchronized void save(File file) throws IOException {
        // Because the index is written to ".tmp" and then renamed, a failed write leaves the
        // previous index file as it was. The method is synchronized, so the snapshot written is
        // consistent.
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            // The field order here must match the read order in load.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}

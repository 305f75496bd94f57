/*
 * A thread-safe LRU table of cache entries keyed by track URI. It is backed by an access-ordered
 * LinkedHashMap whose eviction hook deletes the evicted entry's file through DeleteFileTask and
 * reports the result to deleteListener. Readers and writers synchronize on the map instance.
 * Setters create entries on demand through obtain, so setting any field of an unknown URI adds it
 * and may evict another entry. The static cacheDirectory is shared by every instance and is used
 * to build all file paths and to delete files.
 */
package net.VeldaRix.quranmp3;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps track URIs to their CacheItem. Holds at most capacity entries: adding one more drops the
 * entry used longest ago and deletes its file. All cache files live in one cache folder.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, each put evicts the entry it has just added, so EMPTY never holds an entry;
     * a setter called on it changes a detached item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // folder of the cached files, set by AudioCacheService in onCreate
    private static String cacheDirectory;

    /**
     * Public and unsynchronized; setStatus reads it after the map's lock has been released.
     */
    public StatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // access order, so the eldest entry is the one used longest ago
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put. Example with capacity 3: adding a fourth URI makes size
                // 4 > 3, so the least recently used entry is removed and its file deleted. At most
                // one entry goes per put.
                if (size() <= AudioCacheMap.this.capacity) return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    static void setCacheDirectory(String directory) {
        cacheDirectory = directory;
    }

    /**
     * An instance method, but it returns the static folder shared by every map.
     */
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    // the file name of a URI: the URI without its scheme, with every character not fit for a
    // file name replaced by '_'. A name made this way maps to itself.
    private static String localNameFor(String uri) {
        String name = uri;
        int scheme = name.indexOf("://");
        if (scheme >= 0) name = name.substring(scheme + 3);
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private void deleteFile(final String key, CacheItem item) {
        // The key and the absolute path are captured now, because the result only arrives later in
        // the DeleteFileTask callback.
        final String path = new File(cacheDirectory, item.fileName).getAbsolutePath();
        // Nothing is scheduled when the file is missing, so the listener only hears about files
        // that existed when the entry was evicted.
        if (!new File(path).exists()) return;
        DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
            @Override
            public void onDeleteFinished(boolean deleted) {
                if (deleteListener != null) deleteListener.onDeleteResult(key, path, deleted);
            }
        });
        deleteFileTask.execute(path);
    }

    // the entry of a URI, added when missing
    private CacheItem obtain(String uri) {
        // Apart from mergeFrom, this is the only path that adds entries. Callers already hold the
        // map's lock. The put may evict another entry through removeEldestEntry.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.fileName = localNameFor(uri);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    // true while the downloaded file of the URI is kept
    public synchronized boolean isReady(String uri) {
        CacheItem item = items.get(uri);
        // Readiness is the pinned flag, not the DOWNLOADED state; AudioCacheUpdater sets both for
        // a finished download.
        return item != null && item.pinned;
    }

    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty() instead of null, and no entry is added.
        if (item == null) return CacheItem.empty();
        return item;
    }

    synchronized List<String> getKeys() {
        // A copy, so callers such as writeCacheMap can iterate while other threads change the map.
        // A key removed in the meantime reads back through getCacheItem as the empty item.
        return new ArrayList<>(items.keySet());
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) return CacheItem.CacheState.NONE;
        return item.state;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // The listener is told only on a real change, so setting the same state twice sends
            // one notification.
            changed = item.state != status;
            item.state = status;
        }
        // the listener is told outside the lock
        if (changed && statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) return -1;
        return item.progress;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    // the file the download of a URI is written to before it is complete
    public synchronized String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        // A stored temp path wins. Otherwise the temp path is the final file path plus ".tmp",
        // e.g. "host_a_b.mp3.tmp" in the cache folder.
        if (item != null && item.tempPath.length() > 0) return item.tempPath;
        return getFilePath(uri) + ".tmp";
    }

    public synchronized void setTempPath(String uri, String path) {
        obtain(uri).tempPath = path;
    }

    public synchronized String getLocalName(String uri) {
        CacheItem item = items.get(uri);
        // Uses the entry's stored name, else the name derived from the URI, so a path is known
        // before any entry exists.
        if (item != null && item.fileName.length() > 0) return item.fileName;
        return localNameFor(uri);
    }

    public String getFilePath(String uri) {
        return new File(cacheDirectory, getLocalName(uri)).getAbsolutePath();
    }

    // copies the entries of another map into this one, replacing entries of the same URI
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // map's lock is taken. The two locks are never held together, so two maps merging into
            // each other cannot deadlock.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem from = entry.getValue();
                // Each entry becomes a new CacheItem, so later changes in one map never show in
                // the other. Puts beyond the capacity evict entries as usual.
                CacheItem item = new CacheItem();
                item.fileName = from.fileName;
                item.tempPath = from.tempPath;
                item.state = from.state;
                item.pinned = from.pinned;
                item.progress = from.progress;
                items.put(entry.getKey(), item);
            }
        }
    }
}

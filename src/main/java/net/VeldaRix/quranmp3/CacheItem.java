/*
 * A plain mutable record that cache code reads and writes directly. A new item starts with empty
 * strings, state NONE, not pinned and zero progress.
 */
package net.VeldaRix.quranmp3;

/**
 * One entry of an AudioCacheMap: the cached file of a track and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    // name of the cached file inside the cache folder
    public String fileName = "";
    public String tempPath = "";
    public CacheState state = CacheState.NONE;
    // true while the downloaded file is kept
    public boolean pinned;
    public int progress;

    /**
     * Returns a new instance on every call, so callers never share one empty item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

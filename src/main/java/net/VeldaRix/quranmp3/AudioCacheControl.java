/*
 * Read-only view of the per-track cache state, keyed by track URI, so list code can show progress,
 * status and readiness without changing the cache.
 */
package net.VeldaRix.quranmp3;

/**
 * Read access to the cache state of a track, as the track lists show it.
 */
public interface AudioCacheControl {

    // stored playback progress of the track, or -1 when none is known
    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);

    // true while the downloaded file of the track is kept
    boolean isReady(String uri);
}

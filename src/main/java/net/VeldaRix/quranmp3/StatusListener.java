/*
 * Callback interface that receives a cache entry's key together with its new state.
 */
package net.VeldaRix.quranmp3;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState status);
}

/*
 * Marks one track as downloaded and pinned in a named cache file, whether or not that file's map
 * is currently loaded. A registered map is changed in place; otherwise the file is read with
 * AudioCacheLoader.readCacheMap. Either way the map is written back with
 * AudioCacheSaver.writeCacheMap.
 */
package net.VeldaRix.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded and pinned in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file) and saves it. Broadcasts SAVED, CANCELLED (no such cache file) or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses the saver's notification setup with its own id 3, so both services can be in the
        // foreground at the same time.
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns before a broadcast is sent, so its sender gets no reply.
        if (!"net.VeldaRix.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.VeldaRix.quranmp3.extra.KEY");
        String action;
        try {
            // A registered map is updated in place, so anything that holds it, such as
            // AudioService's cache lookups, sees the new state at once.
            AudioCacheMap map = AudioCacheService.getRegisteredMap(file);
            if (map == null) map = AudioCacheLoader.readCacheMap(this, file);
            // Pinned is set before the status, so when the status listener hears DOWNLOADED,
            // isReady already returns true.
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeCacheMap(this, file, map);
            action = "net.VeldaRix.quranmp3.AudioCacheUpdater.broadcast.SAVED";
        } catch (FileNotFoundException e) {
            action = "net.VeldaRix.quranmp3.AudioCacheUpdater.broadcast.CANCELLED";
        } catch (IOException | JSONException e) {
            action = "net.VeldaRix.quranmp3.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent intentOut = new Intent(action);
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentOut);
    }
}

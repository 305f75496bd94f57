/*
 * An IntentService that snapshots the cache map registered under the requested file name and
 * writes it as JSON into the app's private files folder, replacing the previous file. It then
 * broadcasts SAVED or ERROR. It moves itself to the foreground on every start command.
 * writeCacheMap and startInForeground are also used by AudioCacheUpdater, and readCacheMap in
 * AudioCacheLoader reads the same format.
 */
package net.VeldaRix.quranmp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files folder. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id 3, so the two services never replace each other's
     * notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the request is queued for
        // onHandleIntent. The foreground state ends when the service stops after its queue
        // empties.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    // The saver and the updater are started with startForegroundService, which asks for a
    // notification at once.
    static void startInForeground(Service service, int notificationId) {
        // The notification is posted on channel "audio_cache"; on API 26 and above a notification
        // can only be posted on a channel that exists.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(file);
        // ERROR is the default. It stays when no map is registered under the name, or when
        // writeCacheMap throws and the empty catch below leaves it unchanged.
        String action = "net.VeldaRix.quranmp3.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                writeCacheMap(this, file, map);
                action = "net.VeldaRix.quranmp3.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
            }
        }

        Intent intentOut = new Intent(action);
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentOut);
    }

    // writes the entries as JSON: {"items": [{"key", "state", "pinned", "progress"}, ...]}
    static void writeCacheMap(Context context, String file, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // The keys come back oldest first, and each getCacheItem call moves its entry to the end
        // in the same order. The map's LRU order is therefore unchanged after the loop.
        for (String key : map.getKeys()) {
            CacheItem cacheItem = map.getCacheItem(key);
            JSONObject item = new JSONObject();
            item.put("key", key);
            // fileName and tempPath are not saved. readCacheMap rebuilds the file name from the
            // key through obtain, and the temp path falls back to the default.
            item.put("state", cacheItem.state.name());
            item.put("pinned", cacheItem.pinned);
            item.put("progress", cacheItem.progress);
            items.put(item);
        }
        JSONObject json = new JSONObject();
        json.put("items", items);

        // MODE_PRIVATE replaces any existing content, so the file holds only the latest snapshot.
        OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}

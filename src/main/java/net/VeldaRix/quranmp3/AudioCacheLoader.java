/*
 * An IntentService that loads a saved cache map from a JSON file in the app's private files
 * folder, on its worker thread, one request at a time. It registers the map with AudioCacheService
 * and reports the outcome by local broadcast. readCacheMap is also called directly by
 * AudioCacheUpdater to open a file whose map is not registered.
 */
package net.VeldaRix.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache file from the app's files folder and registers its map with AudioCacheService
 * under the file name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = readCacheMap(this, file);
            // registered before LOADED, the receiver looks the map up by the file name
            AudioCacheService.registerCacheMap(file, map);
            action = "net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.ERROR";
        }

        Intent intentOut = new Intent(action);
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras back lets a receiver match the reply to its request, for
        // instance by FILENAME.
        intentOut.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentOut);
    }

    // reads a cache file as AudioCacheSaver.writeCacheMap writes it
    static AudioCacheMap readCacheMap(Context context, String file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which onHandleIntent
        // reports as FILE_NOT_FOUND rather than ERROR.
        InputStream in = context.openFileInput(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }

        // The loaded map takes the service's capacity. If the file holds more entries than that,
        // the least recently added ones are evicted while reading and their files deleted, and no
        // listener is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        // The bytes are decoded only after the whole file is read, so a multi-byte UTF-8 character
        // split across two 8192-byte reads still decodes correctly.
        JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String key = item.getString("key");
            // setProgressAndStatus creates the entry, deriving its file name from the key, before
            // setPinned updates the same entry.
            map.setProgressAndStatus(key, item.getInt("progress"), CacheItem.CacheState.valueOf(item.getString("state")));
            map.setPinned(key, item.getBoolean("pinned"));
        }
        return map;
    }
}

/*
 * Runs a background service that keeps a map from audio URIs to cached files, starts downloads
 * through FileDownloader, and saves or loads that map by starting AudioCacheSaver and
 * AudioCacheLoader. Callers use the bound public methods, such as downloadFile, switchCache and
 * deleteCachedFile, or start intents handled in onStartCommand. Four inner receivers, registered
 * in onCreate and removed in onDestroy, turn downloader, saver, loader and updater broadcasts into
 * status changes on currentMap and into AudioCache local broadcasts for the rest of the app. Each
 * started download raises foregroundCount and is recorded in pendingDownloads, and its terminal
 * broadcast lowers the count; at zero, unsaved changes are saved and the notification is dropped.
 * Maps are shared through the static cacheMaps registry keyed by cache file name, and
 * lastChangeTime against lastSaveTime decides whether a save is due.
 */
package net.VeldaRix.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache-control methods delegate to currentMap and return a neutral value (-1, NONE, an empty
 * string, false or CacheItem.empty()) while currentMap is null after onDestroy; the setters then
 * do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Turns FileDownloader broadcasts into status changes, foreground bookkeeping and AudioCache
     * broadcasts. A broadcast is handled when its AUDIO_CACHE_FILENAME equals currentKey
     * (matching) or when currentMap already holds its FROM_URI; only DOWNLOADED also does work for
     * non-matching files, by forwarding them to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean matching = false;
            // downloadFile and cancelDownload put currentKey here, so a broadcast for a download
            // started before a switchCache carries the old name and is not matching; a missing
            // extra also leaves matching false.
            String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.AUDIO_CACHE_FILENAME");
            if (file != null && file.equals(currentKey))
                matching = true;

            if ("net.VeldaRix.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // only track downloads of the current cache or of items already in the map

                String from_uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
                // Empty or missing URIs are ignored, as are downloads for another cache file whose
                // URI currentMap does not hold.
                if (from_uri != null &&
                        from_uri.length() > 0 &&
                        (matching || currentMap.isCached(from_uri))) {

                    String to_path = intent.getStringExtra("net.VeldaRix.quranmp3.extra.TO_PATH");

                    currentMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);

                    // Recording the URI lets the later DOWNLOADED, CANCELLED or ERROR broadcast
                    // for it pass the isPendingDownload check; the set keeps one entry when
                    // downloadFile already added the same URI.
                    addPendingDownload(from_uri);

                    // raise broadcast downloading
                    broadcastDownloading(from_uri, to_path);
                }
            }

            // A plain if rather than else-if, but the action can equal only one of the strings, so
            // at most one branch runs per broadcast.
            if ("net.VeldaRix.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (matching || currentMap.isCached(from_uri)) {

                        String to_path = intent.getStringExtra("net.VeldaRix.quranmp3.extra.TO_PATH");
                        // The finished item is pinned and marked DOWNLOADED before the autoplay
                        // intent fires and before the DOWNLOADED broadcast at the end of this
                        // block.
                        currentMap.setPinned(from_uri, true);
                        currentMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY", false)) {

                            // Fires the PendingIntent that downloadFile attached; a cancelled
                            // PendingIntent throws CanceledException, which is swallowed so the
                            // bookkeeping below still runs.
                            PendingIntent pendingIntent = intent.getParcelableExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // only downloads of the current cache or started here hold the foreground state
                        boolean markDone = true;
                        // markDone stays true only for a matching broadcast or a pending URI, the
                        // cases that hold a foreground slot here. Example: a URI held by
                        // currentMap but downloaded for another cache file and never recorded as
                        // pending leaves foregroundCount unchanged.
                        if (!matching && !isPendingDownload(from_uri)) markDone = false;

                        // The set is dropped to null once empty; addPendingDownload recreates it
                        // and isPendingDownload treats null as nothing pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // raise broadcast downloaded
                        broadcastDownloaded(from_uri, to_path);

                        if (markDone) {

                            // Each release pairs with one increment in showForegroundNotification.
                            // Example: two started downloads give a count of 2; the first
                            // DOWNLOADED leaves 1 and the notification stays, the second reaches
                            // 0, saves any unsaved changes and removes the notification.
                            foregroundCount--;

                            // release the notification when no download is left
                            if (foregroundCount <= 0) {
                                // Clamped at zero so one extra release does not leave a negative
                                // count that later downloads would first have to climb back from.
                                foregroundCount = 0;
                                // Saving runs before stopForeground, while the notification is
                                // still shown.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Reached for every DOWNLOADED broadcast of another cache file, whether or not
                    // the block above ran; the result is written into that file through
                    // AudioCacheUpdater, whose result broadcasts are handled by
                    // AudioCacheUpdaterReceiver.
                    if (!matching) {
                        String to_path = intent.getStringExtra("net.VeldaRix.quranmp3.extra.TO_PATH");

                        // use AudioCacheUpdater to record the download in its own cache file
                        if (file == null ||
                                file.isEmpty() ||
                                from_uri == null ||
                                from_uri.isEmpty() ||
                                to_path == null ||
                                to_path.isEmpty())
                            return;
                        // All extras of the downloader broadcast are copied first, including
                        // AUTOPLAY and AUTOPLAY_INTENT, then the cache file name, KEY and PATH are
                        // set explicitly under the names the updater reads. startForegroundService
                        // lets the updater start while the app is in the background.
                        Intent updateIntent = new Intent("net.VeldaRix.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("net.VeldaRix.quranmp3.extra.AUDIO_CACHE_FILENAME", file);
                        updateIntent.putExtra("net.VeldaRix.quranmp3.extra.KEY", from_uri);
                        updateIntent.putExtra("net.VeldaRix.quranmp3.extra.PATH", to_path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }

            } else if ("net.VeldaRix.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String from_uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
                if (from_uri != null &&
                        from_uri.length() > 0 &&
                        (matching || currentMap.isCached(from_uri))) {

                    long progress_bytes = intent.getLongExtra("net.VeldaRix.quranmp3.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("net.VeldaRix.quranmp3.extra.TOTAL_BYTES", 0);

                    String to_path = intent.getStringExtra("net.VeldaRix.quranmp3.extra.TO_PATH");
                    // The notification shows only the file name: the part after the last '/', or
                    // after the last '\' when there is no '/'. Example: "a/b/c.mp3" gives "c.mp3";
                    // a path with neither separator is shown whole and a missing path shows empty
                    // text.
                    String fileName = "";
                    if (to_path != null) {
                        fileName = to_path;
                        int sep = fileName.lastIndexOf('/');
                        if (sep < 0) sep = fileName.lastIndexOf('\\');
                        if (sep >= 0) fileName = fileName.substring(sep + 1);
                    }

                    // The shared builder is changed in place, so text and progress set here stay
                    // on it for the next build. The byte counts are cast to int, which keeps sizes
                    // up to 2147483647 exact.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total_bytes, (int) progress_bytes, false)
                            .build();

                    // Using the id passed to startForeground replaces the foreground notification
                    // instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("net.VeldaRix.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String from_uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (matching || currentMap.isCached(from_uri))) {

                    // Any tracked URI is marked CANCELLED, but the foreground slot is released
                    // only for a matching or pending download, as in the DOWNLOADED branch.
                    currentMap.setStatus(from_uri, CacheItem.CacheState.CANCELLED);

                    // if out of foreground state, then ignore the cancel operation
                    if (matching || isPendingDownload(from_uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        foregroundCount--;

                        // release the notification when no download is left
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("net.VeldaRix.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {

                String from_uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (matching || currentMap.isCached(from_uri))) {

                    // The item is marked ERROR before the error broadcast goes out, so a receiver
                    // that queries getStatus sees the new state.
                    currentMap.setStatus(from_uri, CacheItem.CacheState.ERROR);

                    // When a message is present, listeners get it in the ERROR_MESSAGE extra of the
                    // ERROR broadcast. Otherwise they get broadcastError with an empty FILE.
                    String message = intent.getStringExtra("net.VeldaRix.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent intentOut = new Intent();
                        intentOut.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.ERROR");
                        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                        intentOut.putExtra("net.VeldaRix.quranmp3.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(intentOut);
                    } else {
                        broadcastError();
                    }

                    // if out of foreground state, then ignore the error
                    if (matching || isPendingDownload(from_uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        foregroundCount--;

                        // release the notification when no download is left
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Follows the save started by saveCache, handling only results for savingFile. SAVED,
     * CANCELLED and ERROR all clear savingFile and then load pendingKey if set, but only SAVED
     * moves lastSaveTime, so after a cancel or error hasUnsavedChanges keeps reporting the
     * changes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.VeldaRix.quranmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
                // only handle saved/cancelled/error for the file we are saving
                if (file != null
                        && file.equals(savingFile)) {

                    // Stamped when SAVED arrives; hasUnsavedChanges then returns false until a
                    // later status change, load or merge stamps lastChangeTime. Example: SAVED at
                    // 200 and a change at 250 make it true again.
                    lastSaveTime = System.currentTimeMillis();

                    // raise the broadcast
                    broadcastSaved(file);
                    // Clearing savingFile lets saveCache start a new save of the same file, which
                    // it skips while this name is set.
                    savingFile = "";

                    // switch to loading the pending file if any
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("net.VeldaRix.quranmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";

                    // switch to loading the pending file
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }

            } else if ("net.VeldaRix.quranmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
                // only handle saved/cancelled/error for the file we are saving
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // switch to loading the pending file
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }

        }
    }

    /**
     * Follows loads started by loadCache or loadAndMerge. MERGE_AND_DELETE marks a loadAndMerge
     * result and goes to mergeAndDelete; any other LOADED counts only when it is for currentKey,
     * while CANCELLED, FILE_NOT_FOUND and ERROR of a normal load count only for loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");

                if (file != null && file.length() > 0) {

                    // merge-and-delete takes precedence
                    if (intent.getBooleanExtra("net.VeldaRix.quranmp3.extra.MERGE_AND_DELETE", false)) {
                        // merge and delete the loaded cache map
                        if (mergeAndDelete(file)) {
                            // A successful merge replaced currentMap, so the change time is
                            // stamped to let the next saveIfChanged write the merged map under
                            // currentKey.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentKey)) {

                        // selectCache takes the map registered under this name; when it differs
                        // from currentMap, the current entries are merged into it and it becomes
                        // current. While loadingFile still names this file, a loadCache call
                        // inside selectCache returns without starting a second load.
                        selectCache(file, true);

                        if (file.equals(pendingKey)) pendingKey = "";

                        // raise the broadcast
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Cleared after selectCache, so the guard in loadCache still blocks a
                        // repeat load of this file during the switch.
                        loadingFile = "";
                    }
                }

            } else if ("net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
                // only handle cancelled or error for the file we are loading
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }

            } else if ("net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
                // A merge source that does not exist is flagged in preferences, and loadAndMerge
                // skips flagged names from then on; no broadcast is sent for it.
                if (intent.getBooleanExtra("net.VeldaRix.quranmp3.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, file);


                } else {
                    // only handle cancelled or error for the file we are loading
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }

            } else if ("net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
                // Errors of a merge load are dropped without setting the not-found flag, so a
                // later loadAndMerge for the same name tries again.
                if (intent.getBooleanExtra("net.VeldaRix.quranmp3.extra.MERGE_AND_DELETE", false) == false) {
                    // only handle cancelled or error for the file we are loading
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

        }
    }

    // number of entries held by a cache map
    static int getCacheCapacity() { return 1024; }

    // time of the last change
    private long lastChangeTime;

    // time of the last save
    private long lastSaveTime;

    /**
     * Name of the cache file whose map is current; empty until the first switchCache. Downloads
     * and cancels are tagged with it, and FileDownloaderReceiver compares incoming tags against
     * it.
     */
    private String currentKey = "";
    /**
     * Name of a cache file to load once an outstanding save reports back; empty when there is
     * none.
     */
    private String pendingKey = "";

    /**
     * Map that every cache-control method reads and writes. selectCache and mergeAndDelete replace
     * it, and onDestroy sets it to null, hence the null checks in the delegating methods.
     */
    private AudioCacheMap currentMap;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file being saved, or empty; saveCache skips a second save of the same name and
     * AudioCacheSaverReceiver ignores results for any other name.
     */
    private String savingFile;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file being loaded by loadCache, or empty; loadCache skips a repeat request and the
     * loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
     */
    private String loadingFile;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads holding the foreground notification: raised by
     * showForegroundNotification, lowered by each handled terminal broadcast and clamped at zero,
     * where the notification is removed.
     */
    private int foregroundCount;
    /**
     * Null whenever nothing is pending; an ArraySet, so recording the same URI twice keeps one
     * entry.
     */
    private Set<String> pendingDownloads; //  maintains a list of download in progress manually
    /**
     * Created on first use by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When non-null, told of each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener externalStatusListener;

    /**
     * Assigned in onCreate; every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    // cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handed to each AudioCacheMap created here and reattached to maps taken from the registry; it
     * turns a map's delete result into a DELETED broadcast or an ERROR broadcast whose message
     * names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached to currentMap and to maps taken from the registry. Each status change stamps
     * lastChangeTime, which is what lets hasUnsavedChanges and saveIfChanged schedule a save, then
     * is broadcast and passed on to externalStatusListener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (externalStatusListener != null) externalStatusListener.onStatusChanged(key, status);
        }
    };


    /**
     * Field initializers run before this body, so deleteListener is already set when the first map
     * receives it; statusListener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        currentMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // pending downloads are tracked manually by keeping track of what we initiated
    ////////////////////////////////////////////////////////////////////////////////

    private void addPendingDownload(String uri) {
        // Created lazily because the set is nulled each time it empties.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI or a null set.
     */
    final boolean isPendingDownload(String uri) {
        if (pendingDownloads != null && uri != null && pendingDownloads.contains(uri))
            return true;
        return false;
    }

    /**
     * Local broadcasts stay inside the app process; each carries CATEGORY_DEFAULT plus the URI and
     * path extras that receivers of the AudioCache actions read.
     */
    private void broadcastDownloading(String from_uri, String to_path) {
        Intent intentOut = new Intent();
        intentOut.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.DOWNLOADING");
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", from_uri);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intentOut);
    }

    /**
     * Sent once the file is in place, from both the downloader and the updater receivers.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intentOut = new Intent();
        intentOut.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.DOWNLOADED");
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", from_uri);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intentOut);
    }

    /**
     * Sent by downloadFile instead of DOWNLOADING or DOWNLOADED when a ready item's file already
     * exists.
     */
    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent intentOut = new Intent();
        intentOut.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", from_uri);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intentOut);
    }

    /**
     * STATUS carries the enum constant's name(), so receivers can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChanged(String file, CacheItem.CacheState state) {
        Intent intentOut = new Intent();
        intentOut.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.STATUS", state.name());
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intentOut);
    }

    private void broadcastSaved(String key) {
        Intent intentOut = new Intent();
        intentOut.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.SAVED");
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intentOut);
    }

    /**
     * Sent for a normal load of currentKey and, with the merged-away name, after mergeAndDelete.
     */
    final void broadcastLoaded(String key) {
        Intent intentOut = new Intent();
        intentOut.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.LOADED");
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intentOut);
    }

    /**
     * Saver and loader cancellations send the same action and are told apart only by FILENAME.
     */
    final void broadcastCancelled(String key) {
        Intent intentOut = new Intent();
        intentOut.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.CANCELLED");
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intentOut);
    }

    /**
     * The empty FILE extra separates this generic error from broadcastErrorMessage, which names
     * the key and adds ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intentOut = new Intent();
        intentOut.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.ERROR");
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intentOut);
    }

    /**
     * Used by deleteListener and deleteCachedFile with the unable_to_delete_file string formatted
     * with the path.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent intentOut = new Intent();
        intentOut.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.ERROR");
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.ERROR_MESSAGE", error);
        intentOut.putExtra("net.VeldaRix.quranmp3.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intentOut);
    }

    /**
     * Sent by deleteListener and deleteCachedFile with the URI and the path that was removed.
     */
    final void broadcastDeleted(String key, String path) {
        // send out local broadcast within application
        // raise the broadcast
        Intent intent = new Intent();
        intent.setAction("net.VeldaRix.quranmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", key);
        intent.putExtra("net.VeldaRix.quranmp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name. loadingFile is set before startService, so a
     * second call for the same name returns early until the loader receiver clears it.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0) {
            // don't load file if loading in progress
            if (file.equals(loadingFile)) return;

            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("net.VeldaRix.quranmp3.extra.FILENAME", file);
            loadingFile = file;
            startService(loaderIntent);

            if (file.equals(pendingKey)) pendingKey = "";
        }
    }

    /**
     * Starts AudioCacheSaver for a non-empty name and a non-null map. The map is registered under
     * the name first, so getRegisteredMap can find it by name, and savingFile blocks a second save
     * of the same name until AudioCacheSaverReceiver clears it.
     */
    private void saveCache(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null) {
            // don't save file if saving in progress
            if (file.equals(savingFile)) return;

            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(file, map);
            saverIntent.putExtra("net.VeldaRix.quranmp3.extra.FILENAME", file);
            savingFile = file;

            // setup in foreground and save a cache file
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    /**
     * Always saves currentMap, whatever map was registered under the given name before.
     */
    private void saveCacheFor(String file) {
        saveCache(file, currentMap);
    }

    /**
     * Makes the map for file current. A registered map is reused with this service's listeners;
     * otherwise an empty map takes over and a load is started. With mergedata the entries of the
     * replaced map are merged into the new one; without it they are not carried over.
     */
    private void selectCache(String file, boolean mergedata) {

        // load the cache map available for that key
        AudioCacheMap cacheMap = getRegisteredMap(file);

        // create the map if not registered
        if (cacheMap == null) {

            // No map is registered yet. An empty map takes over at once and is filled when the
            // loader's LOADED broadcast arrives. When mergedata is true, it starts with the
            // entries of the previous map.
            AudioCacheMap previousMap = currentMap;
            currentMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteListener);
            currentMap.statusListener = statusListener;
            if (mergedata && previousMap != null) currentMap.mergeFrom(previousMap);
            // Registered under file before the load starts, so getRegisteredMap returns this map
            // from then on unless another map is registered under the same name.
            registerCacheMap(file, currentMap);

            // load file asynchronously
            loadCache(file);

        } else {

            // reuse the registered map and connect the listeners
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;

            // Skipped when the registered map is already current, so a map is never merged into
            // itself.
            if (mergedata && currentMap != null && cacheMap != currentMap) {
                cacheMap.mergeFrom(currentMap);
            }
            currentMap = cacheMap;
        }

        // Set after the map is in place; downloads started afterwards carry the new name.
        currentKey = file;

    }

    ////////////////////////////////////////////////////////////////////////////////
    // Binding
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Service lifecycle
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        // NetworkState and the cache directory are set before any map or download work, and
        // localBroadcastManager before the receivers are registered.
        super.onCreate();

        NetworkState.init(this);
        AudioCacheMap.setCacheDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8.0 on; the id must match the one in
        // getNotificationBuilder. The channel is low importance, hidden on the lock screen and
        // shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map made by the constructor unless it is null or AudioCacheMap.EMPTY, then
        // attaches statusListener so status changes are stamped and broadcast.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        currentMap.statusListener = statusListener;

        // Each receiver is created and registered once, guarded by its null field; onDestroy
        // unregisters it and nulls the field again.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("net.VeldaRix.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.VeldaRix.quranmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.VeldaRix.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.VeldaRix.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.VeldaRix.quranmp3.FileDownloader.broadcast.ERROR");

            // All categories of an incoming intent must appear in the filter, so DEFAULT is added
            // to accept broadcasts that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("net.VeldaRix.quranmp3.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("net.VeldaRix.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("net.VeldaRix.quranmp3.AudioCacheSaver.broadcast.ERROR");

            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("net.VeldaRix.quranmp3.AudioCacheLoader.broadcast.ERROR");

            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFile = "";
            }
        }

        // This receiver follows the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
        // downloads of other cache files.
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("net.VeldaRix.quranmp3.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("net.VeldaRix.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("net.VeldaRix.quranmp3.AudioCacheUpdater.broadcast.ERROR");

            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }

    }

    /**
     * One builder serves every notification of this service. Ongoing keeps it from being swiped
     * away, setOnlyAlertOnce keeps progress updates from alerting again, and it posts to the
     * audio_cache channel made in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        }
        return notificationBuilder;
    }

    // called for every intent sent with startService() or startForegroundService()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start intent must carry an action, since action.equals is called on it; an unknown
        // action only returns START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("net.VeldaRix.quranmp3.AudioCache.action.START")) {

            // starting the service is all this action does

        } else if (action.equals("net.VeldaRix.quranmp3.AudioCache.action.SAVE_CACHE")) {

            String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
            // Without a FILENAME the current cache is used; if both are empty, saveCache ignores
            // the request. With ONLY_IF_CHANGED, as sent by triggerSave, nothing happens unless
            // hasUnsavedChanges is true.
            if ((file == null || file.length() == 0) && currentKey != null && currentKey.length() > 0)
                file = currentKey;
            if (!intent.getBooleanExtra("net.VeldaRix.quranmp3.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCacheFor(file);
            }

        } else if (action.equals("net.VeldaRix.quranmp3.AudioCache.action.LOAD_CACHE")) {

            String file = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
            // Same fallback to currentKey; loadCache ignores an empty name and a name already
            // loading.
            if ((file == null || file.length() == 0) && currentKey != null && currentKey.length() > 0)
                file = currentKey;
            loadCache(file);

        } else if (action.equals("net.VeldaRix.quranmp3.AudioCache.action.SET_ITEM")) {

            // nothing to do for this action

        } else if (action.equals("net.VeldaRix.quranmp3.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.VeldaRix.quranmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY", false);

            // The optional PendingIntent goes to FileDownloader and is fired when DOWNLOADED
            // arrives with AUTOPLAY set.
            PendingIntent autoplay_intent = intent.getParcelableExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY_INTENT");
            downloadFile(uri, overwrite, autoplay, autoplay_intent);

        } else if (action.equals("net.VeldaRix.quranmp3.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
            // Deletes only when the item is ready and the device is online, as deleteCachedFile
            // requires.
            deleteCachedFile(uri);
        }

        // The system does not recreate the service after killing it unless start intents are still
        // pending, so in-memory state such as foregroundCount and pendingDownloads is not
        // restored.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are removed first so no broadcast arrives during teardown. The final saveIfChanged
     * starts AudioCacheSaver after the saver receiver is gone, so its result is not handled by
     * this instance; saveCache registers the map, so it stays reachable by name.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // clear some connections for garbage collection
        if (currentMap != null) {
            // The anonymous listeners refer to this service, so detaching them keeps a map held in
            // the static registry from keeping the destroyed service reachable.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Saving and registered cache maps
    ////////////////////////////////////////////////////////////////////////////////

    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a new instance reports no unsaved changes. Example: a
        // change at 5000 after a save at 4000 gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves currentMap under currentKey; with an empty currentKey saveCache ignores the call and
     * nothing is written.
     */
    private void saveIfChanged() {
        // save only when something changed since the last save
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            saveCacheFor(currentKey);
        }
    }

    /**
     * The registry is static, so maps outlive one service instance within the process. Returns
     * null for an empty name or before any registration.
     */
    public static AudioCacheMap getRegisteredMap(String file) {
        if (file != null && file.length() > 0) {
            if (cacheMaps != null) return cacheMaps.get(file);
        }
        return null;
    }

    // registers a map under a file name, or removes the entry when the map is null
    public static void registerCacheMap(String file, AudioCacheMap map) {
        // Empty names are ignored, and because ConcurrentHashMap accepts no null values a null map
        // removes the entry instead.
        if (file != null && file.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(file, map);
                else
                    cacheMaps.remove(file);
            }
        }
    }

    /**
     * Reads the flag set by markNotFound from private preferences; false for an empty name or a
     * name never flagged.
     */
    private static boolean isNotFound(Context context, String file) {

        final String PREFS_NAME = "AudioCacheService";
        final String KEY_NOT_FOUND = "notfound_";

        if (file != null && file.length() > 0) {
            // Flags are stored under "notfound_" plus the file name, for example
            // "notfound_old.cache".
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) return prefs.getBoolean(KEY_NOT_FOUND + file, false);
        }

        return false;
    }

    /**
     * Sets the flag read by isNotFound. apply updates the in-memory preferences at once and writes
     * to disk in the background, so isNotFound sees the flag right away.
     */
    private static void markNotFound(Context context, String file) {

        final String PREFS_NAME = "AudioCacheService";
        final String KEY_NOT_FOUND = "notfound_";

        if (file != null && file.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(KEY_NOT_FOUND + file, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * With a running instance the save check runs directly; otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED starts the service, which handles it in onStartCommand.
     */
    static void triggerSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            // send intent, service will be started if necessary
            final Intent intent = new Intent("net.VeldaRix.quranmp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.VeldaRix.quranmp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Cache control
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public final int getProgress(String uri) {
        // -1 means there is no current map.
        if (currentMap != null) return currentMap.getProgress(uri);
        return -1;
    }

    public final void setProgress(String uri, int progress) {
        if (currentMap != null) currentMap.setProgress(uri, progress);
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (currentMap != null) currentMap.setProgressAndStatus(uri, progress, status);
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        if (currentMap != null) return currentMap.getStatus(uri);
        return CacheItem.CacheState.NONE;
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (currentMap != null) currentMap.setStatus(uri, status);
    }

    /**
     * Calls downloadFile without overwrite and without a PendingIntent, so with autoplay true the
     * DOWNLOADED handler finds no intent to fire.
     */
    public final boolean download(String uri, boolean autoplay) {
        return downloadFile(uri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, when a ready item's file exists, or when a
     * download was started; false for an empty URI, no current map or no network. A started
     * download holds one foreground slot and one pendingDownloads entry, which its terminal
     * broadcast releases.
     */
    public final boolean downloadFile(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // if already downloading, then this request will be ignored
        if (isPendingDownload(from_uri)) return true;

        if (currentMap != null && from_uri != null && from_uri.length() > 0) {

            // if already in the cache then set the ready state and exit (unless overwrite)
            if (!overwrite && currentMap.isReady(from_uri)) {
                // A ready item counts as cached only while its file is on disk; otherwise the
                // request falls through and downloads it again.
                String to_path = currentMap.getFilePath(from_uri);

                File file = new File(to_path);
                if (file.exists()) {
                    currentMap.setStatus(from_uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from_uri, to_path); // not broadcasting download
                    return true;
                }
            }

            // start downloading if we are currently online
            if (NetworkState.isOnline()) {

                // QUEUED lets cancelDownload act before FileDownloader reports DOWNLOADING.
                currentMap.setStatus(from_uri, CacheItem.CacheState.QUEUED);

                // ensure the cache directory exists
                (new File(currentMap.getCacheDirectory())).mkdirs();

                // The temp path is recorded in the map, while TO_PATH below gives the downloader
                // the final path.
                String download_temp_path = currentMap.getTempPath(from_uri);
                currentMap.setTempPath(from_uri, download_temp_path);

                Intent intentFD = new Intent(AudioCacheService.this, FileDownloader.class);
                intentFD.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", from_uri);
                intentFD.putExtra("net.VeldaRix.quranmp3.extra.TO_PATH", currentMap.getFilePath(from_uri));
                intentFD.putExtra("net.VeldaRix.quranmp3.extra.ACCEPT_HEADER", "audio/*");

                intentFD.putExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY", autoplay);

                // the cache file this download belongs to
                intentFD.putExtra("net.VeldaRix.quranmp3.extra.AUDIO_CACHE_FILENAME", currentKey);

                intentFD.putExtra("net.VeldaRix.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());

                // pending intent sent once the download is done
                if (autoplayIntent != null)
                    intentFD.putExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The caller's overwrite only decides whether the cached-file check above is
                // skipped; the downloader receives false here in every case.
                intentFD.putExtra("net.VeldaRix.quranmp3.extra.OVERWRITE", false);

                ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                unacceptable_mime_types.add("text/html");
                intentFD.putStringArrayListExtra("net.VeldaRix.quranmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

                // Enters the foreground only when a download is started, so every started download
                // adds one to foregroundCount and its terminal broadcast takes it away.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The foreground slot is taken before the download starts; the URI is recorded as
                // pending right after startService.
                showForegroundNotification(notification);

                startService(intentFD);

                // add this file to the pending file downloads
                addPendingDownload(from_uri);

                return true;
            }
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // AudioCacheMap methods
    ////////////////////////////////////////////////////////////////////////////////

    private void showForegroundNotification(Notification notification) {
        // Every call adds one to the count even though the notification id stays the same, so
        // startForeground only replaces the notification while the count tracks each download.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public final String getCacheDirectory() {
        if (currentMap != null) return currentMap.getCacheDirectory();
        return "";
    }

    // pinning is set anyway after successful download
    public final void setPinned(String uri, boolean pinned) {
        if (currentMap != null) currentMap.setPinned(uri, pinned);
    }

    // asks FileDownloader to cancel a queued or running download
    public final void cancelDownload(String uri) {
        // Only a QUEUED or DOWNLOADING item is cancelled; the CANCELLED broadcast that comes back
        // is what updates the status and releases the foreground slot in FileDownloaderReceiver.
        if (currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = currentMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // cancel the download
                final Intent intent = new Intent("net.VeldaRix.quranmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", uri);
                intent.putExtra("net.VeldaRix.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.VeldaRix.quranmp3.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    // deletes the cached file of an item and resets the item to ready
    public final boolean deleteCachedFile(String key) {
        // Requires a non-empty key, a current map and network access, and works only on ready
        // items. Returns true once deletion is under way or done, before the background task
        // finishes, and false otherwise; a ready item with an empty path also returns true without
        // change.
        if (currentMap != null && key != null && key.length() > 0 && NetworkState.isOnline()) {
            if (currentMap.isReady(key)) {
                // the path of this file
                String path = currentMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // On success the item is unpinned, reset to READY and DELETED is
                        // broadcast; on failure an ERROR naming the path is sent and the item is
                        // left as it was.
                        DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                            @Override
                            public void onDeleteFinished(boolean deleted) {
                                if (deleted) {
                                    currentMap.setPinned(key, false);
                                    currentMap.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteFileTask.execute(path);
                    } else {
                        // The file is already gone, so the item is reset at once and no DELETED
                        // broadcast is sent.
                        currentMap.setPinned(key, false);
                        currentMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(String uri) {
        if (currentMap != null) return currentMap.getCacheItem(uri);
        return CacheItem.empty();
    }

    public final boolean isCached(String uri) {
        if (currentMap != null) return currentMap.isCached(uri);
        return false;
    }

    public final boolean isReady(String uri) {
        if (currentMap != null) return currentMap.isReady(uri);
        return false;
    }

    public final String getFilePath(String uri) {
        if (currentMap != null) return currentMap.getFilePath(uri);
        return "";
    }

    public final String getLocalName(String uri) {
        if (currentMap != null) return currentMap.getLocalName(uri);
        return "";
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Switching and merging caches
    ////////////////////////////////////////////////////////////////////////////////

    // switches to the cache stored under the given file name
    public final void switchCache(String file) {
        // file must not be null. Selecting the current name does nothing; the first selection,
        // while currentKey is empty, keeps the entries gathered so far by merging; a later switch
        // first registers and saves the current map, then selects the new one without merging.
        // Example: currentKey "a" and switchCache("b") save "a" and make the map for "b" current.
        if (file.length() > 0) {
            if (currentMap != null) {
                if (file.equals(currentKey)) return;

                // the first cache selected takes over the entries collected so far
                if (currentKey == null || currentKey.length() <= 0) {
                    selectCache(file, true);
                    return;
                }
                storeCurrentCache();
            }
            selectCache(file, false);
        }
    }

    /**
     * Registering before saving lets a later switch back to this name reuse the map; both steps do
     * nothing for an empty currentKey.
     */
    private void storeCurrentCache() {
        registerCacheMap(currentKey, currentMap);
        saveCacheFor(currentKey);
    }

    // loads another cache file in the background to merge it into the current one
    public final void loadAndMerge(String cacheKey) {

        // skip empty keys, files known to be missing and the current cache
        if (cacheKey.length() <= 0 || isNotFound(AudioCacheService.this, cacheKey) || cacheKey.equals(currentKey))
            return;

        // start the merge and delete in the background
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        // cacheKey must not be null. With MERGE_AND_DELETE the loader's LOADED result goes to
        // mergeAndDelete, and FILE_NOT_FOUND flags the name so later calls skip it.
        loaderIntent.putExtra("net.VeldaRix.quranmp3.extra.FILENAME", cacheKey);
        loaderIntent.putExtra("net.VeldaRix.quranmp3.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);

    }

    /**
     * Folds the map loaded for cacheKey into the current cache: current entries are merged into
     * the loaded map, which then becomes currentMap under currentKey. The old file is then
     * deleted, flagged not found and removed from the registry. Example: currentKey "b" and
     * cacheKey "a" leave one map registered as "b" holding entries from both. Returns false when
     * no map is registered for cacheKey.
     */
    private boolean mergeAndDelete(String cacheKey) {

        // skip empty keys and the current cache
        if (cacheKey == null || cacheKey.length() <= 0 || cacheKey.equals(currentKey)) return false;

        // get the cache map corresponding to this key
        AudioCacheMap cacheMap = getRegisteredMap(cacheKey);

        // nothing to merge without a registered map
        if (cacheMap == null) return false;

        // connect listeners
        cacheMap.deleteListener = AudioCacheService.this.deleteListener;
        // Reattaching the listeners makes the loaded map report deletions and stamp status changes
        // like any current map.
        cacheMap.statusListener = AudioCacheService.this.statusListener;

        // merge the current entries into the loaded map
        if (cacheMap != currentMap && currentMap != null) {
            cacheMap.mergeFrom(currentMap);
        }

        // now merged and switch currentMap to the loaded cache map
        currentMap = cacheMap;
        // With an empty currentKey, registerCacheMap skips this registration.
        registerCacheMap(currentKey, currentMap);

        // getFileStreamPath resolves the name inside the app's files directory; the deletion runs
        // in a DeleteFileTask whose callback does nothing.
        File file = AudioCacheService.this.getFileStreamPath(cacheKey);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                @Override
                public void onDeleteFinished(boolean deleted) {
                }
            });
            deleteFileTask.execute(path);
        }

        // mark that the file does not exist for the future
        markNotFound(AudioCacheService.this, cacheKey);

        // delete this mapping to prevent re-loading
        if (cacheMaps != null) cacheMaps.remove(cacheKey);

        return true;
    }

    /**
     * Follows the SET_DOWNLOADED requests that FileDownloaderReceiver sends to AudioCacheUpdater
     * for downloads of other cache files, matching results by KEY, the download URI. SAVED fires
     * any autoplay intent and broadcasts DOWNLOADED, releasing the foreground slot for a URI still
     * pending; CANCELLED and ERROR only release the slot and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.VeldaRix.quranmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.VeldaRix.quranmp3.extra.KEY");
                if (key != null
                        && key.length() > 0) {

                    String path = intent.getStringExtra("net.VeldaRix.quranmp3.extra.PATH");

                    if (intent.getBooleanExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // When FileDownloaderReceiver already handled this URI's DOWNLOADED broadcast,
                    // the URI was removed from the pending set there, so only the DOWNLOADED
                    // broadcast is sent again.
                    if (isPendingDownload(key)) {

                        // download is no longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // raise broadcast downloaded
                        broadcastDownloaded(key, path);

                        foregroundCount--;

                        // release the notification when no download is left
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        // raise broadcast downloaded for the background file
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("net.VeldaRix.quranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.VeldaRix.quranmp3.extra.KEY");
                if (key != null
                        && key.length() > 0) {

                    if (isPendingDownload(key)) {

                        // download is no longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        foregroundCount--;

                        // release the notification when no download is left
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("net.VeldaRix.quranmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.VeldaRix.quranmp3.extra.KEY");
                if (key != null
                        && key.length() > 0) {

                    if (isPendingDownload(key)) {

                        // download is no longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;

                        // release the notification when no download is left
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Package-visible way to send a CANCELLED broadcast from outside this class.
     */
    final void broadcastCancelledFor(String key) {
        broadcastCancelled(key);
    }


}

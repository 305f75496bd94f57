/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * keeping the resulting playlist in a static field that other components read and set. Load,
 * expand and save each first record a status, which setStatus both keeps in a field and commits to
 * shared preferences so the static status queries can read it from any context. A load reads a
 * stored playlist and may reject it as stale; an expand rebuilds the current playlist with tracks
 * from four string-array resources and can chain a save; a save writes the current playlist to a
 * file. Results go out as local broadcasts carrying the filename, playlist id or status. A cancel
 * request is acted on in onStartCommand, before it reaches the queue, by flagging the service and
 * cancelling the active store or builder.
 */
package net.VeldaRix.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1600113470_16becb537a_PlaylistManager extends IntentService {

    private static final String ACTION_PLAYLIST_LOAD = "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.sampledev.quranmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.sampledev.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.sampledev.quranmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.sampledev.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.sampledev.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.sampledev.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.sampledev.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.sampledev.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.sampledev.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds a load request with a maximum age of zero, which turns off the staleness check in
     * loadPlaylist, so a stored playlist of any age is accepted. A load intent without this extra
     * falls back to one day instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audioplayer_1600113470_16becb537a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Ends with a dot; with that dot removed, the same text is the shared-preferences file name
     * used by readStatus and saveStatus.
     */
    @NonNull
    public static String getActionPrefix() {
        return "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.";
    }

    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist, and it
     * outlives the service; expand and save operate on whatever it holds when their request runs.
     */
    private static Playlist currentPlaylist;
    /**
     * The current status of this service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used to load and save the playlist
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Builder of the expand in progress, kept in a volatile field so onStartCommand and onDestroy,
     * on the main thread, can cancel it while the worker thread is building.
     */
    private volatile Playlist.Builder builder;

    /**
     * Set only by a cancel request in onStartCommand; load and expand check it to report a
     * cancelled status instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Returns the stored playlist, or null when it is stale, missing, unreadable, cancelled or
     * failed. The store is held in a field so a cancel arriving on the main thread can reach it
     * during the load. The current time is taken before loading, so the load's own duration does
     * not count toward the age. When the store reports cancelled or failed, no status is set here
     * and the caller's LOADING status stands.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.store = new Playlist.PlaylistStore();

        if (this.store != null) {
            try {
                final long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = now - this.store.savedTime;
                    // Example: with maxAgeMillis 86,400,000 (one day) and savedTime two days back,
                    // age is 172,800,000 and the playlist is rejected as STALE. A negative age,
                    // meaning a save time after now, is also rejected. A max age of zero or less
                    // accepts any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, so any component with a context can poll
     * progress without binding to the service. Returns UNKNOWN when nothing has been stored;
     * valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(@NonNull ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which operation failed and how, for
     * example ERROR_SAVING versus CANCELLED_EXPANDING.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so by the time setStatus returns the value is visible to
     * readStatus from other components.
     */
    private void saveStatus(@NonNull String key, @NonNull PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1600113470_16becb537a_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
     * error broadcast; only a completed write reaches SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(playlist);

            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extras of broadcasts sent by this instance, while the committed
     * copy feeds the static queries, so both must change together.
     */
    private void setStatus(@NonNull PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(@NonNull ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(@NonNull ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(@NonNull ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Used to send local broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1600113470_16becb537a_PlaylistManager() {
        super("Audioplayer_1600113470_16becb537a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so they only work after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled; any other pending or running load is.
        if(status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if(builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a later request waits
     * for the current one to finish.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day; buildLoadIntent always sets zero.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a load that was cancelled
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Becomes the base for later expand and save requests.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Sent when the load returned no playlist; the status extra tells why,
                        // such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the store
                        // gave up without an exception.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                Playlist playlist = null;
                String playlist_id;

                setStatus(PlaylistStatus.EXPANDING);

                // Expand works on whatever a load or setCurrentPlaylist left in currentPlaylist;
                // with none there is nothing to expand.
                Playlist loadedPlaylist = currentPlaylist;

                if(loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    playlist_id = null;
                    broadcastError(null, playlist_id);
                } else {
                    playlist_id = loadedPlaylist.id;

                    // Each of these must name a string-array resource, since getStringArray is
                    // called on all four; a missing extra gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns off the chained save here; a null one is left
                    // to savePlaylist's own check.
                    boolean savePlaylistAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if(loadedPlaylist != null) {
                        android.content.res.Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the loaded one's id, title, description,
                            // image, author and extras, and takes its tracks from the four arrays.
                            builder = new Playlist.Builder(loadedPlaylist.id, loadedPlaylist.title);
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                builder.description = loadedPlaylist.description;
                                builder.imageUrl = loadedPlaylist.imageUrl;
                                builder.author = loadedPlaylist.author;
                                builder.extras = loadedPlaylist.extras;

                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled by a cancel request takes precedence over any result.
                    if(builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the loaded playlist so a later save or expand uses the
                            // expanded one.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving starts after the expanded broadcast, so receivers hear of
                        // EXPANDED before the save's outcome.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // Saves currentPlaylist as it stands; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
     * reach a load or expand already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(store!=null) {
                store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if(builder != null) {
                builder.cancel();
            }

            // stopSelf ends the service, so onDestroy runs as well.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

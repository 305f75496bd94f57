/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * in arrival order. The static currentPlaylist carries data between requests: a load fills it, an
 * expand reads it as the preset and replaces it with the expanded list, and a save writes it out.
 * A load or setCurrentPlaylist must therefore come before an expand or save, or those report
 * errors. Each step records its status in a field and in a private SharedPreferences file that the
 * static helpers read, and announces results by local broadcast. Cancel requests are handled on
 * the main thread in onStartCommand, which sets flags that the worker thread checks after its
 * work.
 */
package net.VeldaRix.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves the playlist
 * on a separate handler thread.
 */
public class Podcast36219_PlaylistManager extends IntentService {
    /**
     * Request actions, each equal to getActionPrefix() plus "action." and a name; onHandleIntent
     * and onStartCommand match them with equals.
     */
    private static final String ACTION_LOAD = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * must register with that same local manager to see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS holding the status enum name, plus the file name and
     * playlist id when they are known.
     */
    private static final String BROADCAST_ERROR = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix than the actions, so receivers and senders must use these
     * constants rather than build the strings from getActionPrefix.
     */
    private static final String EXTRA_FILE_NAME = "net.VeldaRix.quranmp3.PlaylistManager.extra.FILENAME";
    /**
     * Long extra: a value of zero or less accepts a file of any age; if the extra is absent, the
     * limit is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.VeldaRix.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.VeldaRix.quranmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.VeldaRix.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays for the expand request; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "net.VeldaRix.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.VeldaRix.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.VeldaRix.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.VeldaRix.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILE_NAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.VeldaRix.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file where setStatus stores the current status as its enum name under
     * PREF_KEY_STATUS.
     */
    private static final String PREFS_FILENAME = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    // The single playlist that is loaded and expanded by this service.
    private static Playlist currentPlaylist;

    // Keeps track of the status of the playlist currently being loaded, or saved, or expanded.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set to true when intent service is cancelled i.e. stopped.
    private volatile boolean cancelled;

    /**
     * Holds the store for the current load or save; it is volatile because the worker thread
     * writes it while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Builder for the current expand; it is volatile so the main thread can reach it to cancel.
     */
    private volatile Playlist.Builder expander;

    /**
     * Returns the shared start of every ACTION_ and BROADCAST_ string, so callers can match this
     * service's actions.
     */
    public static String getActionPrefix() {return "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.";}

    private LocalBroadcastManager broadcaster;

    public Podcast36219_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super(Podcast36219_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * whatever the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, with no data URI.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is delivered, so broadcaster is set before
        // onHandleIntent uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The expander is cancelled whatever the status; only the loader is spared while a save runs.
     */
    @Override
    public void onDestroy() {
        // NOTE: If the store playlist action is in progress, we do not attempt to cancel saving
        // the playlist store to allow the save operation to finish saving the playlist.
        // This ensures the saved file is valid.
        if(status != PlaylistStatus.SAVING) {
            // Cancel loading a playlist if one is in progress.
            if (this.loader != null) {
                // Only a pending or running loader is marked cancelled; a finished load keeps its
                // state.
                if (this.loader.isPending() ||
                        this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel expanding a playlist if one is in progress.
        if (this.expander != null) {
            if (this.expander.isPending() ||
                    this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        // Called last, after the cancel flags are set, so the base class teardown follows them.
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Any status it sets is persisted at once, so other components can
     * follow progress through getStatus.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Indicate the Load Playlist action has started processing.
                setStatus(PlaylistStatus.LOADING);

                // Save the extras of the action intent, in case of early termination of service.
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // With no extra, files older than DAY_IN_MILLIS (24 hours) are STALE.
                // createLoadIntent always passes 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty file name skips loading: status becomes ERROR_LOADING and an
                // error broadcast is sent, with no file name extra when the name is null.
                if (filename != null && !"".equals(filename)) {

                    // Returns non-null only when the file was loaded and found fresh; otherwise it
                    // leaves a status such as STALE, NOT_FOUND or ERROR_LOADING.
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked after loading because a cancel may arrive on the main thread
                    // meanwhile; the expander is checked too because a cancel request cancels
                    // both.
                    if (!cancelled &&
                            ((loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))) {

                        if(newPlaylist != null) {
                            if (newPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                Podcast36219_PlaylistManager.currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }else {
                            // The status extra tells receivers why nothing was loaded. If the
                            // store reports failure without throwing, status is still LOADING
                            // here.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancelled load reports as an error, even if a playlist was read, and
                        // currentPlaylist keeps its previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached only for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Indicate the expand playlist action has started processing.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current preset playlist just in case its updated we get the latest copy.
                final Playlist preset = Podcast36219_PlaylistManager.currentPlaylist;
                // Without a preset, expansion cannot start; the error broadcast then carries
                // neither a file name nor a playlist id.
                if (preset != null) {
                    Playlist newPlaylist = null;
                    // Captured up front so the error broadcasts below can name the playlist.
                    final String presetId = preset.id;

                    // Save the extras of the action intent, in case of early termination of service.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                    // A null file name passes this check, so with the flag set savePlaylist
                    // receives null and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before this request started skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preset.id);
                    } else {
                        if (preset != null) {
                            // Expand the preset playlist files into concrete specific list of files
                            final Resources res = getResources();
                            if (res != null) {
                                // A fresh builder is stored in the field before the build starts,
                                // so a cancel arriving now reaches this build.
                                expander = new Playlist.Builder(preset.id, preset.title);
                                if (expander != null) {
                                    // Each id must name a string-array resource; an id without
                                    // one, such as the default 0, makes getStringArray throw
                                    // Resources.NotFoundException.
                                    final String[] files = res.getStringArray(filesId);
                                    final String[] titles = res.getStringArray(titlesId);
                                    final String[] descriptions = res.getStringArray(descriptionsId);
                                    final String[] trackTypes = res.getStringArray(trackTypesId);

                                    // Metadata is copied from the preset so the expanded playlist
                                    // keeps the same author, image, description and category.
                                    expander.author = preset.author;
                                    expander.imageUrl = preset.imageUrl;
                                    expander.description = preset.description;
                                    expander.category = preset.category;

                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is tested first, so a build cancelled part-way reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, presetId);
                    } else if (newPlaylist != null) {
                        // The audio service gets the new playlist before the broadcast goes out
                        // and before currentPlaylist is replaced.
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service receives the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later save request writes the
                            // expanded list, not the preset.
                            Podcast36219_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // Reached when no playlist was built and no cancel flag is set.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, presetId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Indicate the save playlist action has started processing.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; a null playlist or a null or empty file
                // name ends in ERROR_SAVING.
                savePlaylist(Podcast36219_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker thread is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here on arrival, while the worker thread may still be
        // busy with a previous request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets the flag, so a later load handled by this instance
                // is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf stops the service, and onDestroy then repeats the cancellation.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the base class; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist only when the file is fresh, and sets a status for each outcome.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist resultPlaylist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel it while loading.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before loading, so the file's age is measured from when the
                // load started.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if(!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    // Example with the one-day default of 86,400,000 ms: a file saved two hours
                    // earlier gives filelife 7,200,000, which is FRESH; a savedTime in the future
                    // gives a negative filelife, which is STALE.
                    final long filelife = now - loader.savedTime;

                    // A maximum age of zero or less accepts a file of any age.
                    if (maxAgeMilliSecs <= 0 ||
                            !(filelife < 0 || filelife > maxAgeMilliSecs)) {
                        // The status becomes FRESH only after the playlist has been obtained from
                        // the store.
                        resultPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(resultPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file becomes NOT_FOUND; other I/O failures are ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return resultPlaylist;
    }

    /**
     * Both success and failure are reported by broadcast; the method never throws for an I/O
     * error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy leaves it alone so
            // the file is finished.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) return;
            boolean error = false;

            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                error = true;
            }

            // On success the method has already broadcast, so it returns here.
            if(!error) return;
        }

        // Reached for a null playlist, a null or empty file name, or an IOException; the broadcast
        // includes the file name only when it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so every caller sets the status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILE_NAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the status of the playlist operation and stores it in the preferences.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves onDestroy and the broadcasts; the preference serves the static
        // getStatus helpers.
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current by the time
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Lets callers supply the preset for an expand without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast36219_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a status name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains(PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * These helpers read the last persisted status, which stays stored after the service stops.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
}

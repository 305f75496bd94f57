/*
 * A bound and started service that owns one MediaPlayer and the current Playlist. It turns start
 * intents into play, pause, stop and skip, and reports every change by local broadcast. Playback
 * runs on the main thread: prepareAsync starts a track, onPrepared starts it if it is still
 * wanted, and onCompletion picks the next one from the playlist's repeat and advance rules. A PLAY
 * intent for a playlist the service does not hold is parked in the pending fields until a playlist
 * manager calls onPlaylistLoaded, which reaches the running service through the static instance
 * field. With the cache enabled, remote tracks play from files downloaded under the
 * audio_cache.dat map, and their positions are saved there.
 */
package net.VeldaRix.quranmp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with the platform's MediaPlayer. The screens bind it with the
 * START action, hand it their playlist and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT as start
 * intents. Every change is sent back as a local broadcast in CATEGORY_DEFAULT.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * setState copies the state into playlist.playbackState and sends its name in STATE_CHANGED.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "net.VeldaRix.quranmp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.VeldaRix.quranmp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.VeldaRix.quranmp3.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "net.VeldaRix.quranmp3.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "net.VeldaRix.quranmp3.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "net.VeldaRix.quranmp3.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "net.VeldaRix.quranmp3.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "net.VeldaRix.quranmp3.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "net.VeldaRix.quranmp3.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.VeldaRix.quranmp3.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = "net.VeldaRix.quranmp3.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "net.VeldaRix.quranmp3.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "net.VeldaRix.quranmp3.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.VeldaRix.quranmp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.VeldaRix.quranmp3.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "net.VeldaRix.quranmp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.VeldaRix.quranmp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.VeldaRix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.VeldaRix.quranmp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.VeldaRix.quranmp3.broadcast.ERROR";

    // The cache file both screens make current in AudioCacheService.
    private static final String CACHE_FILE = "audio_cache.dat";

    // The running service, for the playlist managers' static hooks.
    private static AudioService instance;

    /**
     * The index a PLAY intent without TRACK_INDEX starts at.
     */
    public int startIndex;
    /**
     * Echoed in every STATE_CHANGED broadcast: 0 from Audio501391, 2 from Podcast36219.
     */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. Position, duration and seek calls are only made on
     * a prepared player.
     */
    private boolean prepared;
    /**
     * The position to seek to once prepareAsync completes; -1 means none, and onPrepared only
     * seeks for values above 0.
     */
    private int seekOnPrepared = -1;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Set for each track in play; true only for a non-local track that is neither an asset nor
     * served from the cache.
     */
    private boolean streaming;
    private boolean cacheEnabled;

    // A PLAY intent for a playlist the service does not hold waits here until a manager loads it.
    private boolean loadPending;
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeekTo;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here, and cleared in onDestroy only while it still points to this instance, so adopt
        // reaches the live service or none.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without PLAYER_TYPE keeps the previous value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, so an
        // intent is always present here.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without TRACK_INDEX, the index a screen stored in startIndex is used; a SEEK_TO of
            // -1 starts from the beginning.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // An intent sent later (after a download) may name a playlist this service no longer
            // holds. The manager is asked to load it, and onPlaylistLoaded plays the track.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadPending = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeekTo = seekTo;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // The playlist is loaded outside this service, and the result comes back
                        // through onPlaylistLoaded. A cancelled PendingIntent drops the wait, so a
                        // later load of that playlist does not start playback. Without a load
                        // intent, the request stays parked until a playlist with that id arrives.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        loadPending = false;
                    }
                }
            } else {
                // This is also the path when no PLAYLIST_ID is given: the held playlist is used,
                // and play broadcasts an error if there is none.
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf ends the started state only; the service keeps running while screens are
            // still bound to it.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous and advance move the playlist's current index themselves, and play then
                // starts whatever index they leave.
                playlist.previous();
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL marks the skip as user-driven, unlike COMPLETED in onCompletion.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player even when the service is destroyed in the middle of a track; no
        // progress is saved on this path.
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist managers, on their own threads, when a playlist has been loaded.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    /**
     * Called by the playlist managers when a playlist has been expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    private static void adopt(final Playlist loaded) {
        // The managers call from their worker threads; the service is used on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the posted task runs, so a service destroyed in the
                // meantime is skipped, and a playlist that arrives while no service runs is
                // dropped.
                AudioService service = instance;
                if (service != null && loaded != null) {
                    service.adoptPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist a PLAY intent waits for is taken and its track played. A playlist with the
     * tracks being played replaces the service's copy, keeping the current index and state.
     */
    private void adoptPlaylist(Playlist loaded) {
        // Matched by id only. The parked index and seek position are applied to the new playlist
        // as given, and play checks that the index is valid.
        if (loadPending && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            loadPending = false;
            playlist = loaded;
            play(pendingIndex, pendingSeekTo);
        } else if (playlist != null && playlist != loaded && playlist.isSameTracks(loaded)) {
            loaded.setCurrentIndex(playlist.getCurrentIndex());
            loaded.playbackState = state;
            playlist = loaded;
        }
    }

    /**
     * Plays the playlist's track at index from seekTo (or its start when seekTo is negative). The
     * paused current track resumes instead of starting again.
     */
    private void play(int index, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The index is stored before anything else, so even a failed open leaves the playlist
        // pointing at the chosen track.
        playlist.setCurrentIndex(index);
        // Resuming needs a prepared player paused on the same track, meaning the same type and
        // url. Any index holding that track resumes the paused player.
        if (state == PlaybackState.Paused && player != null && prepared
                && AudioItem.areSameTrack(item, currentItem)) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Every other case starts over: releasing the old player also resets prepared before the
        // new one is built.
        releasePlayer();
        currentItem = item;
        streaming = false;
        // Kept for onPrepared, because the player can only seek once it is prepared.
        seekOnPrepared = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Computed for every item but only used for non-assets; assets always play from the
            // APK.
            String cachedPath = getCachedPath(item);
            if (item.isAsset()) {
                String path = item.url;
                String folder = playlist.folder;
                // Example: url "001.mp3" in folder "audio" opens the asset "audio/001.mp3"; an
                // empty or null folder uses the url as it is.
                if (folder != null && folder.length() > 0) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer keeps what it needs from the descriptor, so the descriptor is closed
                // at once.
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                // A local file is played from its path, anything else is streamed from its url.
                streaming = !item.isLocalFile();
                player.setDataSource(item.url);
            }
            // An empty or missing title falls back to the url.
            setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            // Preparing must be set before prepareAsync, because onPrepared only starts the track
            // in that state, and a pause arriving in between leaves it unstarted.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        }
    }

    private void pause() {
        // The position is saved at once, so a later SEEK_TO can resume from it.
        if (state == PlaybackState.Playing) {
            player.pause();
            saveProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves a paused player unstarted.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // The position is only read from a prepared player, so a stop during preparation saves
            // nothing.
            if (prepared) {
                saveProgress(player.getCurrentPosition());
            }
            releasePlayer();
        }
        // Skipped when already stopped, so repeated STOP intents send only one STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A value of 0 or -1 both mean the start of the track, so no seek is made.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        seekOnPrepared = -1;
        // If the user paused while the track was preparing, the state is Paused and the prepared
        // player stays unstarted; a later play resumes it through the Paused branch.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * ONE_TRACK plays the track again. Otherwise the playlist advances by its own modes, and
     * playback stops when it has no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track's progress goes back to 0, so the next play starts from the beginning.
        saveProgress(0);
        if (playlist == null) {
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            // When advance returns false, the index becomes -1, and playback stops if isValidIndex
            // rejects it.
            index = playlist.advance(Playlist.AdvanceReason.COMPLETED) ? playlist.getCurrentIndex() : -1;
        }
        if (playlist.isValidIndex(index)) {
            // ONE_TRACK replays the same index; the player has completed rather than paused, so
            // play builds a new player for it.
            play(index, -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_could_not_get_selected_item));
        return true;
    }

    /**
     * With the cache enabled, a track downloaded into the screens' cache plays from its file.
     */
    private String getCachedPath(AudioItem item) {
        if (cacheEnabled && item.isRemote()) {
            // Only the map registered under the screens' shared cache file is used, so nothing
            // plays from the cache while that map is not loaded.
            AudioCacheMap map = AudioCacheService.getRegisteredMap(CACHE_FILE);
            if (map != null && map.isReady(item.url)) {
                // The path uses the entry's stored file name in the shared cache folder.
                return map.getFilePath(item.url);
            }
        }
        return null;
    }

    /**
     * With the cache enabled, the position of a remote track is kept as its progress, which the
     * screens pass back as SEEK_TO and offer to rewind.
     */
    private void saveProgress(int position) {
        // Asset and local tracks never record progress.
        if (cacheEnabled && currentItem != null && currentItem.isRemote()) {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(CACHE_FILE);
            if (map != null) {
                map.setProgress(currentItem.url, position);
            }
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so adoptPlaylist can hand it to a replacement
            // copy.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Stored so that a newly bound screen can read it through getNowPlayingText without
        // waiting for the next broadcast.
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT, because an intent only matches filters
        // that contain all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player; the current track keeps playing until the
     * next play call.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        // True from play until stop, an error or a failed open releases the player, including
        // while the track is still preparing.
        return player != null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * Preparing counts as playing: the screens show the pause button from then on.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track plays from a remote url rather than an asset, a local file or
     * the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds into the current track, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The current track's length in milliseconds, or -1 when it is not known yet.
     */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    /**
     * A track still preparing seeks once it is ready.
     */
    public void seekTo(int position) {
        // Without a player the call does nothing and nothing is broadcast.
        if (player != null) {
            if (prepared) {
                player.seekTo(position);
            } else {
                // Before onPrepared the position is only remembered, and onPrepared applies it if
                // it is above 0.
                seekOnPrepared = position;
            }
            // Sent whether the seek ran now or is deferred.
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Stored on the playlist, so a copy taken in by adoptPlaylist keeps its own mode
            // rather than this one.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        // Without a playlist the defaults are OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setLoadPending(boolean pending) {
        // Clearing it drops a parked PLAY request; the pending id and index stay but are ignored.
        loadPending = pending;
    }

    public void setCacheEnabled(boolean enabled) {
        // Read when a track starts and when progress is saved, so a change in mid-track only
        // affects later saves and the next track.
        cacheEnabled = enabled;
    }
}

/*
 * Shows one fixed audio playlist in a RecyclerView, with play, pause, previous, next, shuffle,
 * repeat and seek controls, a track-info dialog and a per-track context menu for sharing or
 * setting a ringtone, notification or alarm sound. Playback runs in AudioService, which the
 * activity binds in onStart and unbinds in onStop; it follows the service's state through local
 * broadcasts and only reacts while the service holds a playlist with the same tracks. The playlist
 * is loaded, expanded from resource arrays or saved by the Audio501391_PlaylistManager service,
 * which replies by broadcast and passes playlists through its static loaded-playlist slot. Shuffle
 * and repeat modes are stored by enum name in shared preferences and applied to every playlist
 * that arrives. Sound-setting requests pass through two permission steps, write-settings and then
 * storage, carrying the pending slot and track index across them in two fields.
 */
package net.VeldaRix.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the item-click and
 * context-menu listener for AudioPlaylistAdapter, which is why updateAdapter passes this three
 * times when it builds the adapter.
 */
public class Audio501391 extends AndromoActivity
        implements View.OnClickListener,
        AudioPlaylistAdapter.ItemClickListener, AudioPlaylistAdapter.ContextMenuListener {

    /**
     * A single static checker is shared by every instance; isParentReachable asks it whether a
     * parent screen can be reached under the "material" key.
     */
    private final static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    private static boolean autoFlag = true;

    /**
     * Ids for showDialog and onCreateDialog: the progress dialog shown while track info is
     * fetched, and the dialog that shows the result.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; it differs from the storage permission
     * codes 1 to 3, so onActivityResult and onRequestPermissionsResult never mistake each other's
     * results.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    // context menu groups
    private final static int CONTEXT_RINGTONE_GROUP = 1;
    private final static int CONTEXT_NOTIFICATION_GROUP = 2;
    private final static int CONTEXT_ALARM_GROUP = 3;
    private final static int CONTEXT_SHARE_GROUP = 4;
    private final static int CONTEXT_TRACK_INFO_GROUP = 6;
    /**
     * The cache groups are handled in onContextItemSelected like the context groups; in every
     * group the menu item id carries the playlist index of the track.
     */
    private final static int CACHE_STREAM_GROUP = 11;
    private final static int CACHE_PRECACHE_GROUP = 12;
    private final static int CACHE_CANCEL_GROUP = 13;
    private final static int CACHE_PLAY_GROUP = 14;
    private final static int CACHE_PLAY_STREAM_GROUP = 15;
    private final static int CACHE_PAUSE_GROUP = 16;
    private final static int CACHE_STOP_GROUP = 17;
    private final static int CACHE_SET_POSITION_GROUP = 18;
    private final static int CACHE_PURGE_GROUP = 19;

    /**
     * Set once in onCreate from ActivityNames and used as the name in the fallback share text when
     * no track text can be built.
     */
    int activityId = -1;

    /**
     * Text of the track-info dialog, filled by fillTrackInfo or RemoteTrackInfoCallback, read by
     * onPrepareDialog and written to the saved-state bundle so a recreated screen can show the
     * same dialog again.
     */
    String trackTitle,
            trackAlbum,
            trackArtist,
            trackYear,
            trackShoutcast,
            trackDescription;
    /**
     * The track whose info is being fetched; non-null means a fetch is pending. It is saved in the
     * bundle, and onCreate treats a restored value as a fetch still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Url of the last live stream whose info could not be read. It is volatile because the
     * stream-info callback writes it while onPrepareDialog reads it.
     */
    volatile String lastBadHtml;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
     * the callbacks clear it once the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it;
     * onCreate uses the restored value to load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    private final static String LAST_BAD_HTML = "LastBad7Html";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Sound slot (1 ringtone, 2 notification, 3 alarm) and playlist index kept while a permission
     * dialog or the settings screen is open; -1 in both means nothing is pending, and every
     * completion path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheControl audioCacheControl;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Replaced in each onStart with the value from PodcastPreferences.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Scroll offset of the info dialog's scroll view; reset to 0 for each new result, captured in
     * onSaveInstanceState and reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Set when a refresh animation is asked for before the options menu exists, so
     * onCreateOptionsMenu can start it once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for playlists built from track
     * resources.
     */
    private boolean needRefreshAction;
    private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * True when the track resource arrays hold tracks; it selects loading from the saved file in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    private final static String status_key = "StatusText";
    /**
     * Mirrors the text last put in the title view; several handlers compare it with the no_track
     * string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * One toast is kept and re-texted so quick successive prompts, such as toggling shuffle twice,
     * replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * When set, updateAdapter or onServiceConnected plays track 0 once the playlist and service
     * are both available, then clears it.
     */
    private boolean autoPlayPending;
    private int toolbarColor;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls and
     * onToolbarSwatchReady calls again with the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected; bindingInProgress is set as soon as bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped on every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    private TextView totalTimeView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created with the activity, so posted runnables run on the thread that created the activity;
     * the info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * onServiceConnected or updateAdapter first has both the playlist and the service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            // The binder keeps a reference to its service rather than the service itself; get()
            // can therefore return null, which is why the code below tests audioService before
            // using it.
            audioService = (AudioService) ((ServiceBinder) svc).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first so the seek bar, times and buttons match the service's
            // state before the playlist is reconciled.
            refreshPlaybackUi();
            traceProgress();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Reconciles the two playlists. If the service already holds a non-empty list with the
            // same tracks, the activity adopts the service's instance so both share one current
            // index and playback state; if the service holds nothing, it receives the activity's
            // list; a different non-empty list in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameTracks(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        // updateCacheStatus always returns false, so the service is told that no
                        // load is pending.
                        audioService.setLoadPending(updateCacheStatus());
                        updateCacheStatus();
                        final AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setLoadPending(updateCacheStatus());
                }
                updateCacheStatus();
                // Auto-play is done here, after the service has the playlist, because playTrack
                // needs a bound service; a specific track from the intent wins over the generic
                // play-first-track request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The service is switched to the shared cache file before this screen's own cache file
            // is merged in, and the status refresh follows both.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio501391_cache.dat");
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Dropping audioCacheControl with the connection keeps code from reaching a service
            // that is gone.
            audioCacheControl = null;
            updateCacheStatus();
        }
    };

    // blinks the current time while playback is paused
    private PeriodicTask timeBlinker = new PeriodicTask(new Runnable() {
        @Override
        public void run() {
            // The label is left as it is when the view has not been found yet; stopTimeBlink later
            // forces it back to visible so a stop never leaves the time hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and the current-time label from the service, then reschedules
            // itself every 1000 ms only while the service reports playing, so the loop ends by
            // itself after a pause or stop. A position of -1 means no position: the bar is set to
            // -1, which SeekBar clamps to its minimum, and the label shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                traceProgress();
            }
        }
    };

    // constant no-op hooks
    private static boolean shouldRefreshUi() {
        return true;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    private static boolean traceProgress() {
        return false;
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    private static String getEventKey() {
        // Lower-cases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track. With title T, artist A and year Y the title becomes "T
     * (A, Y)"; with only album B it becomes "T (B)"; with only year Y, "T (Y)". When the item
     * shows its uri, a space and the url follow. Without a title the url alone is used, and with
     * neither the text is empty. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                // Each part counts only when non-null and non-empty, so an empty artist string
                // does not leave a stray comma.
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    title = text + ")";
                }
                if (item.isShowingUri()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    nowPlayingText = title;
                }
            } else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * requestCode chooses the sound slot: 1 is ringtone, 2 is notification and 3 is alarm. The
     * same value is used as the runtime permission request code, which onRequestPermissionsResult
     * matches against 1 to 3. trackIndex is the playlist index that startSetRingtoneService
     * takes as position.
     */
    private void setSoundAfterPermission(int requestCode, int trackIndex) {
        // The pair is stored before any dialog or permission request so the button callback,
        // onRequestPermissionsResult and onActivityResult can all find it later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown only when the system asks for one; its OK button makes
            // the real request with the stored code, while Cancel, any other button or a dismissal
            // clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio501391.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage permission already granted the slot is dispatched at once; a code
            // outside 1 to 3 matches no case and only clears the pending pair.
            switch (requestCode) {
                case 1: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, at most
     * maxPlaylistAgeMillis old. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. onCreate passes DAY_IN_MILLIS on a normal start and 0
     * while a track-info dialog is being restored; onRestart passes DAY_IN_MILLIS.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        final Intent intent =
                new Intent("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.action.LOAD", null,
                        this, Audio501391_PlaylistManager.class);
        intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.FILENAME", "Audio501391_playlist.json");
        intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, so callers tell OK from Cancel by the which
        // argument; the cancel listener covers back-button and outside-touch dismissal.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the dialog fields for a live stream. ShoutcastInfo.none() is compared by identity and
     * treated like null, meaning no stream info. With a song title S and item title N, the title
     * becomes N, two line separators, then S. The status line reads offline only when streamStatus
     * is 0. Artist, album and year are always cleared so values from a previously shown file
     * cannot leak into this dialog.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastString;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.none()) {
            final String EOL = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackTitle = item.title + EOL + EOL + shoutcastInfo.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            shoutcastString = getString(shoutcastInfo.streamStatus == 0
                    ? R.string.metadata_status_offline
                    : R.string.metadata_status_online) + EOL
                    + getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + EOL
                    + getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners) + EOL
                    + getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners) + EOL
                    + getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
        } else {
            trackTitle = item.title;
            shoutcastString = "";
        }
        trackShoutcast = shoutcastString;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Both task fields are cleared first so a later cancel of the progress dialog finds nothing to
     * cancel. The dialog work is posted through the activity's handler, which was created with the
     * activity, so it runs on that thread regardless of which thread calls it.
     */
    private void postTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        // Work that touches dialogs is posted through the handler rather than run here, since the
        // callback may arrive from a background task.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // recreates it and onPrepareDialog starts a fresh fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array; the base class uses them for up
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501391_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * SEQUENTIAL and any unknown mode reset the shuffle icon and tint it secondaryColor; SHUFFLE
     * keeps whatever icon is set and tints it primaryColor. The default branch returns early
     * because it has already set its own filter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is reshuffled whenever shuffle is switched on. The service's list also
     * gets the new mode, but is reshuffled only when it does not contain the local tracks or there
     * is no local playlist, so a list shared with the service is not shuffled a second time. The
     * mode is stored under "PLAYLIST_MODE" by its enum name, which loadShuffleMode reads back with
     * valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !svcPlaylist.containsTracks(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Picks the icon per mode: OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the
     * repeat-one icon in primaryColor, ALL_TRACKS the plain icon in primaryColor. The theme
     * colorPrimary filter set for ALL_TRACKS is replaced by the final call, so ONE_TRACK and
     * ALL_TRACKS differ only by icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(
                            this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first, then to the local playlist and the indicator, and is
     * stored under "REPEAT_MODE" for getRepeatMode and the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing is true and the service holds this screen's
        // tracks; in every other case the play button is shown, so another list playing in the
        // service leaves this screen showing play.
        if (playing ? isPlayingCurrentPlaylist() : false) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isDifferentFromLastHtml(final String url) {
        // True for a non-null url that differs from the last failed stream url; a null url gives
        // false, so onPrepareDialog skips fetching for it and shows the dialog without stream
        // info.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // A cache entry counts as present only when the cache service is bound, the name is
        // non-empty and the file exists at the path the service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Opens the system screen that grants write-settings access for this package. The answer
     * arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which then runs
     * setSoundAfterPermission with the stored pair, so the storage permission step follows. Cancel
     * or dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.VeldaRix.quranmp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String prompt) {
        if (prompt != null && prompt.length() > 0) {
            if (toast == null) {
                // The toast is created with empty text once and re-texted on each call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    /**
     * Gives the service a new playlist while keeping its current track. When the service's list is
     * a different playlist, it is replaced only if it has the same tracks; otherwise the service
     * keeps its own list and nothing changes. The current index is taken from the service's list
     * when that item matches the playing item, else the playing item is looked up in the new list,
     * first as an item and then by url. Example: the service plays the item at index 3 of an equal
     * list, so the new list's index becomes 3.
     */
    private void setPlaylistOnService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.isStrictComparison();
                if (!current.isSamePlaylist(playlist)) {
                    if (!current.isSameTracks(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports playing or paused like the
                // one it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 everywhere the service receives a playlist.
            audioService.startIndex = 0;
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * A colour of -1 means take the toolbar theme's colour; if the theme attribute is missing too,
     * primaryColor keeps its previous value. secondaryColor equals primaryColor unless a toolbar
     * theme exists to derive it from. onToolbarSwatchReady passes the swatch's secondary colour
     * here, so that colour becomes primaryColor. The play, pause, previous and next buttons and
     * the title and time texts use primaryColor; the shuffle and repeat indicators use
     * secondaryColor until their own update methods retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getColorFromTheme(ThemeUtils.resolveTheme(this, attr));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int attr = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attr), primaryColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text =
                (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread and reports through its
     * Boolean result whether anything changed. A pinned entry stays pinned only on Wi-Fi with its
     * file present; an unpinned DOWNLOADED entry is pinned under that same condition and otherwise
     * reset to NONE. Each loop checks isCancelled so cancelling from onStop ends it between
     * tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio501391 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean cellular = NetworkState.isCellular();
                if (activity.audioService != null) {
                    boolean sameTracks = activity.playlist.isSameTracks(activity.audioService.getPlaylist());
                    // When the service holds another list, the sameTracks test below keeps any
                    // track from being marked as current.
                    AudioItem currentItem = sameTracks
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // On a cellular connection a QUEUED entry starts downloading, but
                                // only for remote tracks that are not live streams; a PLAYING or
                                // STREAMING entry that is no longer the current track is marked
                                // STOPPED.
                                if (cellular && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.url, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameTracks || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when the service is neither
                            // playing nor paused the entry is left unchanged and the loop moves
                            // on.
                            if (sameTracks && isCurrent) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin rules apply; the state changes
                    // that depend on the player are skipped.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are refreshed only when the task was not cancelled and reported a change,
            // so an interrupted run leaves the list alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    /**
     * Follows the audio service's local broadcasts and ignores all of them while the service holds
     * a list with other tracks, so another screen's playback never changes this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.VeldaRix.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws for any other
                // value.
                final String stateName = intent.getStringExtra("net.VeldaRix.quranmp3.extra.STATE");
                intent.getIntExtra("net.VeldaRix.quranmp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing takes the title from the service, shows the pause button, stops
                    // the blink and puts the bar and time back to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped shows the play button; the title is cleared unless it already
                        // reads no_track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        shouldRefreshUi();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change refreshes the rows so their per-track state indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.VeldaRix.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra("net.VeldaRix.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatTime(seekPosition));
                } else {
                    traceProgress();
                }
            } else if ("net.VeldaRix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlaying();
                String text = intent.getStringExtra("net.VeldaRix.quranmp3.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a non-empty text arriving while the
                // service is stopped is blanked unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"net.VeldaRix.quranmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "net.VeldaRix.quranmp3.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.VeldaRix.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.VeldaRix.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.VeldaRix.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both install the new playlist
     * with the stored shuffle and repeat modes; NOT_LOADED falls back to expanding from resources;
     * a manager ERROR carrying ERROR_EXPANDING stops the refresh animation. PLAYLIST_SAVED needs
     * no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one with the old list's tracks, false without a service; when true the
                // service gets the new list as well.
                final boolean wasPlaying =
                        audioService != null
                                ? (audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSameTracks(playlist))
                                : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio501391_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    updateAdapter();
                    updateIndicators();
                    // Only the loaded path saves here; the expand request sets
                    // SAVE_AFTER_EXPANDING, so the manager saves that one itself.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshUi();
                    refreshPlaybackUi();
                    traceProgress();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    updateCacheStatus();
                }
            } else if ("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean wasPlaying =
                        audioService != null
                                ? (audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSameTracks(playlist))
                                : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio501391_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    updateAdapter();
                    updateIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateCacheStatus();
                }
                // The animation is stopped even when no playlist came back, so a failed expand
                // does not leave it spinning.
                stopRefreshAnimation();
            } else if (!"net.VeldaRix.quranmp3.Audio501391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.VeldaRix.quranmp3.Audio501391.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws for any
                    // other value.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The first call creates the adapter and later calls swap its playlist. Auto-play fires only
     * if the service is stopped, or paused on a different track list, so a paused session of this
     * list is not restarted.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioPlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio501391));
        } else {
            final AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.isSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameTracks = playlist.isSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this private preferences file under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.VeldaRix.quranmp3.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when no preferences object is available, because a missing
     * key defaults to OFF. Only then are the playlist's mode, the service default and finally OFF
     * tried, in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value, playlist, service default, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The stored name must match a RepeatMode constant; valueOf throws for any other string.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the first position saved by saveListPosition in the activity's own preferences,
     * or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int p = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(p);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the
     * playlist's playback state and current index. It runs from onPause and before a refresh, so
     * the list reopens where it was.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int p = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (p == RecyclerView.NO_POSITION) {
                p = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", p);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The main gate for UI updates: the service must hold a playlist with the same tracks as this
     * screen, compared by tracks rather than identity, so a reloaded copy of the same list still
     * counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameTracks(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant only from Android 6.0 (API 23); earlier
        // versions need no check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE, as on devices
        // without telephony, returns false, which hides the ringtone menu entry and blocks setting
        // a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // The flag is raised first and cleared only once the action view is actually set, so a
        // call made before the options menu exists is replayed by onCreateOptionsMenu.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE service starts, so the
     * slot already holds it when the service runs.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.action.SAVE", null,
                        this, Audio501391_PlaylistManager.class);
        intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.FILENAME", "Audio501391_playlist.json");
        Audio501391_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty playlist
     * carrying the path, the stored modes and this class name as id is parked in the static slot;
     * the service receives the array resource ids, the file name to save to and
     * SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio501391_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(null, null);
        builder.path = "Audio501391/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio501391_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio501391_track_files);
        intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio501391_track_titles);
        intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio501391_track_descriptions);
        intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio501391_track_types);
        intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.FILENAME", "Audio501391_playlist.json");
        intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startSetRingtoneService(int position, int ringtoneType) {
        // Checks run in this order, each ending with a long toast: external storage mounted, a
        // playlist present, the index accepted by isValidIndex, not a live stream, and telephony
        // present when the slot is the ringtone. An index of -1, as left by cleared pending state,
        // ends at the selected-item error if isValidIndex rejects it.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        final Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position)
                ? playlist.getItem(position)
                : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent =
                new Intent(this, SetRingtoneService.class);
        // The service gets the item, the playlist folder and the RingtoneManager type; its reply
        // broadcasts go to SetRingtoneReceiver.
        intent.putExtra("net.VeldaRix.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.VeldaRix.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.VeldaRix.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resourceId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so later comparisons against
        // no_track still see the intended text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // The blinker is stopped only when the time view exists, and the label is forced visible
        // so a blink phase never leaves it hidden.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service playing this list and a current track, the bar's maximum is the
            // track duration and progress comes from the service, with -1 shown as 0:00. The title
            // is taken from the service only when none is set or it reads no_track, so an error
            // message stays visible. Otherwise the bar is disabled, everything reads 0:00 and
            // no_track, and the rows are refreshed.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = FormatUtils.formatTime(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? FormatUtils.formatTime(duration) : "0:00");
                    // The progress loop is started only while playing; it then keeps rescheduling
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromTouch) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag in either case.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Plays one track: the local playlist's index moves first, and the track is fetched through
     * the adapter, so an index the adapter does not know does nothing. The service gets the
     * playlist and the index through a started intent. Clearing trackTitleView makes the next
     * setTrackTitle look the view up again. When not yet bound, the same intent binds so
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null
                ? adapter.getItem(index)
                : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setLoadPending(false);
            final Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("net.VeldaRix.quranmp3.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A local copy keeps every branch working on the same service reference.
        AudioService audioService = this.audioService;
        if (view != null) {
            switch (view.getId()) {
                // Play starts the service on the playlist's current index, or 0 when there is no
                // playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        final Intent intent =
                                new Intent(audioService.getPlayAction(), null, Audio501391.this,
                                        audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.VeldaRix.quranmp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.VeldaRix.quranmp3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        final Intent intent =
                                new Intent(audioService.getPauseAction(), null,
                                        Audio501391.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        final Intent intent =
                                new Intent(audioService.getStopAction(), null,
                                        Audio501391.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this list the step is sent to it; otherwise only the
                    // local playlist's index moves and the rows are redrawn, so the selection
                    // changes without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        final Intent intent =
                                new Intent(audioService.getPreviousAction(), null,
                                        Audio501391.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio501391.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        final Intent intent =
                                new Intent(audioService.getNextAction(), null,
                                        Audio501391.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio501391.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between the two shuffle modes and confirms with a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each
                    // step confirmed with a toast.
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored before anything is played.
        if (index < 0) return;
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the playlist index, which onContextItemSelected reads back through
     * getItemId. Track info is offered only when the item exists, and the ringtone entry only on
     * devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularService()) {
                menu.add(CONTEXT_RINGTONE_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // A menu item id of -1 carries no playlist index, so it goes straight to the base class.
        if (index != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case CACHE_CANCEL_GROUP: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                }
                // Streams a remote, non-live track after downloading it. A play intent for
                // AudioService, carrying the track index, playlist id, manager prefix, title and a
                // pending intent that reloads the playlist file, is wrapped in a PendingIntent
                // that the cache service fires when the download allows playback. Each pending
                // intent gets its own code from RequestCodeGenerator, since PendingIntents with
                // the same code and an equal intent would be matched as one.
                case CACHE_STREAM_GROUP: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isRemote()
                                && !trackItem.type.isLiveStream()) {
                            final int requestCode = RequestCodeGenerator.next();
                            final Playlist pl = playlist;
                            final String title = trackItem.title;
                            final Intent intent = new Intent("net.VeldaRix.quranmp3.audio.action.PLAY",
                                    null, Audio501391.this, AudioService.class);
                            intent.putExtra("net.VeldaRix.quranmp3.extra.TRACK_INDEX", index);
                            intent.putExtra("net.VeldaRix.quranmp3.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intent.putExtra("net.VeldaRix.quranmp3.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("net.VeldaRix.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio501391_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.VeldaRix.quranmp3.extra.TITLE", title);
                            }
                            Intent pmIntent = Audio501391_PlaylistManager.createLoadIntent(Audio501391.this, "Audio501391_playlist.json");
                            intent.putExtra("net.VeldaRix.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio501391.this, RequestCodeGenerator.next(), pmIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(
                                    Audio501391.this, requestCode,
                                    intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; without it the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(trackItem.url,
                                            false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent =
                                            new Intent("net.VeldaRix.quranmp3.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", trackItem.url);
                                    downloadIntent.putExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio501391.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CACHE_PLAY_GROUP:
                case CACHE_PLAY_STREAM_GROUP: {
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Downloads a remote, non-live track without playing it, directly when the cache
                // service is bound and by intent otherwise.
                case CACHE_PRECACHE_GROUP: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isRemote()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false);
                            } else {
                                final Intent intent =
                                        new Intent("net.VeldaRix.quranmp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", trackItem.url);
                                intent.putExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Deletes the track's cached file, directly or by a DELETE intent when the cache
                // service is not bound.
                case CACHE_PURGE_GROUP: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.url);
                            } else {
                                final Intent intent =
                                        new Intent("net.VeldaRix.quranmp3.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_RINGTONE_GROUP: {
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first because setting a sound needs it;
                        // when missing, the settings screen is shown and the storage permission
                        // step follows in onActivityResult.
                        if (canWriteSettings()) {
                            setSoundAfterPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case CONTEXT_NOTIFICATION_GROUP: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case CONTEXT_ALARM_GROUP: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case CONTEXT_SHARE_GROUP: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // The share text falls back to the activity name when the built
                                // text is empty.
                                String text = buildNowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityNames.getName(Audio501391.this, activityId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio501391.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio501391.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Resets the saved play position to 0. When the service plays this list and the
                // track is playable, the player also seeks to 0; otherwise only the cache's stored
                // progress is reset, and only if the cache service is bound.
                case CACHE_SET_POSITION_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean dataChanged = false;
                        boolean sameList = playlist.isSameTracks(audioService.getPlaylist())
                                && playlist.isPlayable(index);
                        if (sameList) {
                            audioService.startIndex = 0;
                            audioService.setLoadPending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
                            }
                            dataChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
                            dataChanged = true;
                        }
                        if (dataChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Pause and stop reach the service only when it plays this list and the chosen
                // track is playable.
                case CACHE_PAUSE_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameTracks(audioService.getPlaylist())
                                && playlist.isPlayable(index);
                        if (sameList) {
                            audioService.startIndex = 0;
                            audioService.setLoadPending(false);
                            final Intent intent =
                                    new Intent(audioService.getPauseAction(), null, Audio501391.this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CACHE_STOP_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameTracks(audioService.getPlaylist())
                                && playlist.isPlayable(index);
                        if (sameList) {
                            audioService.startIndex = 0;
                            audioService.setLoadPending(false);
                            final Intent intent =
                                    new Intent(audioService.getStopAction(), null, Audio501391.this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_TRACK_INFO_GROUP: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Storing the item before showDialog matters: onPrepareDialog reads
                            // trackInfoItem to choose and start the fetch.
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted and a request is pending,
        // the flow continues into the storage permission step; otherwise the pending pair is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound slots that setSoundAfterPermission used as request codes;
        // other codes go to the base class. The pending pair is cleared afterwards on every path.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon; otherwise the item is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed, and a deferred
        // animation request is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio501391.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // Share text: the service's now-playing text unless it is no_track, plus the url
                // when the item shows it; without a current track in the service, the playlist's
                // current item; failing both, the activity name. Example: title T and url U give
                // listening_to(T), a space, then U.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShowingUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityNames.getName(Audio501391.this, activityId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle and repeat entries return false so the base class also sees the
                // selection; the repeat entries do nothing when there is no playlist.
                retVal = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding so restoreListPosition in
                // updateAdapter returns to it when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                retVal = false;
                break;
            }
        }
        // Unhandled items, and those that set retVal false, go to the base class.
        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        bundle.putString(LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the stored value is not rewritten.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackArtist);
        bundle.putString(TRACK_INFO_YEAR, trackYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString(status_key, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only resource-built playlists are reloaded. A manager status of EXPANDED triggers a
        // fresh expansion, SAVED a load at most one day old, and any other status nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio501391_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio501391_activity_title);
        // The controls layout is inflated into the stub; NO_ID as inflated id lets the inflated
        // view keep its own id, which onToolbarSwatchReady looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityNames.getCurrentId(this);
        }
        boolean restoredInProgress;
        // A restore counts as in progress when the info dialog was showing or a fetch was pending;
        // either one makes the playlist load below use a zero maximum age.
        if (savedInstanceState != null) {
            restoredInProgress = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoredInProgress;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoredInProgress = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(status_key);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            restoredInProgress = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast reaches the receiver registered in onStart. The expandable flags are computed
        // only on a fresh start, since a restore brings them back from the bundle.
        if (!Audio501391_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.hasTrackResources(this,
                            R.array.Audio501391_track_types,
                            R.array.Audio501391_track_files);
            // Playlists built from track resources are loaded from the saved file, with
            // DAY_IN_MILLIS (24 h) as the max age. Other playlists are built directly from the
            // resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero maximum age is passed while a track-info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoredInProgress ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(null, null);
                builder.path = "Audio501391/playlist_0";
                Playlist.Builder resourceBuilder = builder.addTracksFromResources(this,
                        R.array.Audio501391_track_files,
                        R.array.Audio501391_track_titles,
                        R.array.Audio501391_track_descriptions,
                        R.array.Audio501391_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.hasTrackResources(this,
                                R.array.Audio501391_track_types,
                                R.array.Audio501391_track_files);
            }
            if (Audio501391_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the toolbar theme colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and clears the pending item so a later restore
                        // does not restart the fetch; when no task exists the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Starts the fetch each time the progress dialog is prepared. Live streams fetch
            // stream info unless the url matches the last failed one, in which case the dialog
            // opens with no stream info. Assets are opened under the playlist folder and read by
            // AssetInfoTask; other tracks go to RemoteInfoTask. Both of these report to
            // RemoteTrackInfoCallback.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.url)) {
                            trackInfoItem = item;
                            final StreamInfoTask.Callback callback =
                                    new StreamInfoCallback(item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else {
                            postTrackInfo(item, ShoutcastInfo.none());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoTask.Callback callback =
                                new RemoteTrackInfoCallback(item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.url;
                                // The playlist is still null while a restored screen waits for
                                // its manager; the url is then used as it is.
                                String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    uri = playlistFolder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its text is non-empty, and hides all three
                // otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading),
                            artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading),
                            albumLine = trackInfoView.findViewById(R.id.album_line);
                    text =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading),
                            yearLine = trackInfoView.findViewById(R.id.year_line);
                    text =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading),
                            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading),
                            descriptionLine =
                                    trackInfoView.findViewById(R.id.description_line);
                    text =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied after layout through post,
                                // since scrolling before the text is laid out would have nothing
                                // to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and the references dropped so no callback touches a
        // destroyed activity's dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        // Binds with the START action unless a bind is already done or underway;
        // onServiceConnected then syncs the playlist and UI.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            final Intent intent =
                    new Intent("net.VeldaRix.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.VeldaRix.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when none is held, pairing every registration with the
        // unregister in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.VeldaRix.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.VeldaRix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.VeldaRix.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.VeldaRix.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.VeldaRix.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.VeldaRix.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.VeldaRix.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.VeldaRix.quranmp3.Audio501391.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service has connected on a first start, so it may show the stopped state
        // until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the list position survives even when the activity is killed after
        // being paused.
        saveListPosition();
        configurationRetained = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resource-built playlists are saved unless the manager is already saving or expanding, in
        // which case it will write its own result.
        if (playlistExpandable
                && !Audio501391_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even while a bind is still in flight, and resets both flags so the next onStart
        // binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again, and the refresh
        // animation is stopped while the screen is hidden.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout that onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // A primary swatch of -1 leaves the controls background as it is; the secondary swatch
        // always goes through applyThemeColors, where -1 falls back to the theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondary);
    }

    /**
     * Receives file tag info for both asset and remote tracks and opens the info dialog with it.
     */
    private class RemoteTrackInfoCallback
            implements TrackInfoTask.Callback {
        AudioItem item;

        RemoteTrackInfoCallback(AudioItem item) {
            super();
            this.item = item;
        }

        /**
         * The dialog is filled from the file's tags. A missing or empty tag title falls back to
         * the playlist title, and a null info (the file could not be read) leaves artist, album
         * and year empty, so their sections stay hidden.
         */
        @Override
        public void onTrackInfoReady(AudioFileInfo info) {
            trackInfoTask = null;
            trackInfoItem = null;
            trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
            trackAlbum = info != null ? info.album : "";
            trackArtist = info != null ? info.artist : "";
            trackYear = info != null ? info.year : "";
            trackShoutcast = "";
            trackDescription = item.description;
            // The dialog work is posted through the handler because the callback may not run on
            // the UI thread.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Receives stream status info for live streams and hands it to postTrackInfo, remembering urls
     * that gave no info.
     */
    private class StreamInfoCallback
            implements StreamInfoTask.Callback {
        AudioItem item;

        StreamInfoCallback(AudioItem item) {
            super();
            this.item = item;
        }

        /**
         * A null info records this url in lastBadHtml. onPrepareDialog compares the next
         * request for the same url against it and, on a match, posts ShoutcastInfo.none() instead
         * of fetching again. lastBadHtml is saved in the bundle, so this holds across recreation.
         */
        @Override
        public void onStreamInfoReady(ShoutcastInfo info) {
            if (info == null) {
                lastBadHtml = item.url;
            }
            postTrackInfo(item, info);
        }
    }
}

/*
 * Tests the three playlist managers end to end. Each test builds the manager service, calls
 * onHandleIntent directly with the intents the screens send, and records the local broadcasts it
 * sends back. Every handled intent uses a fresh service instance, so the state later steps depend
 * on, the current playlist and the status, is set and read through the managers' static accessors.
 * After each intent the main looper is idled, which delivers the broadcasts queued by
 * LocalBroadcastManager into results before the test asserts on them. The last test binds
 * AudioService and checks that an expanded list reaches it and plays the track it was waiting for.
 */
package net.VeldaRix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the three playlist managers with the intents their screens send, handling each intent
 * on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each manager's actions are prefix + "action." + name, and its broadcasts are prefix +
     * "broadcast." + result. The two VeldaRix managers share EXTRA for their extras, while the
     * third manager's keys begin with PLAYER_EXTRA.
     */
    private static final String PODCAST = "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.";
    private static final String AUDIO = "net.VeldaRix.quranmp3.Audio501391.PlaylistManager.";
    private static final String EXTRA = "net.VeldaRix.quranmp3.PlaylistManager.extra.";
    private static final String PLAYER = "net.sampledev.quranmp3.Audioplayer_1600113470_16becb537a.PlaylistManager.";
    private static final String PLAYER_EXTRA = "net.sampledev.quranmp3.PlaylistManager.extra.";
    /**
     * These are the last parts of every broadcast action that listen subscribes to; a result not
     * in this list is never recorded.
     */
    private static final String[] RESULTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receivers fill this on the main looper, in the order the broadcasts are delivered.
     */
    private final List<String> results = new ArrayList<>();
    private HttpServer server;

    @After
    public void tearDown() {
        OpenScreens.closeAll();
        if (server != null) {
            server.stop(0);
        }
    }

    // Records "RESULT" or "RESULT:STATUS" for each broadcast of the manager with this prefix.
    private void listen(final String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String result : RESULTS) {
            filter.addAction(prefix + "broadcast." + result);
        }
        // An IntentFilter matches only if every category of the intent is also in the filter, so
        // this filter additionally accepts broadcasts that carry the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The third manager puts its status under PLAYER_EXTRA, so both keys are tried.
                if (status == null) status = intent.getStringExtra(PLAYER_EXTRA + "STATUS");
                // Cuts off the prefix and "broadcast.". For example, a PLAYLIST_NOT_LOADED
                // broadcast with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
                String action = intent.getAction().substring(prefix.length() + "broadcast.".length());
                results.add(status == null ? action : action + ":" + status);
            }
        }, filter);
    }

    private static Intent intent(String prefix, String action, Class<?> manager) {
        // This is an explicit intent: the manager class is the component, and the action carries
        // the manager's prefix.
        return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
    }

    // The EXPAND intent as the screens send it, with their four arrays and save-after-expanding.
    private static Intent expand(String prefix, String extra, Class<?> manager, String file, int... arrays) {
        // arrays must hold the ids of the files, titles, descriptions and track types arrays in
        // that order, as PODCAST_ARRAYS and AUDIO_ARRAYS do.
        return intent(prefix, "EXPAND", manager)
                .putExtra(extra + "FILES_RES_ID", arrays[0]).putExtra(extra + "TITLES_RES_ID", arrays[1])
                .putExtra(extra + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(extra + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(extra + "FILENAME", file).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist seed(String id, String folder) {
        // Only an id and a folder are set. The tests install this as the current playlist before
        // EXPAND so the manager has a list to expand.
        Playlist.Builder builder = new Playlist.Builder(id, null);
        builder.path = folder;
        return builder.build();
    }

    private void podcast(Intent intent) {
        // onHandleIntent runs synchronously on the test thread, so its work is finished when it
        // returns. The idle then delivers what it broadcast.
        Robolectric.buildService(Podcast36219_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void audio(Intent intent) {
        Robolectric.buildService(Audio501391_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void player(Intent intent) {
        Robolectric.buildService(Audioplayer_1600113470_16becb537a_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final int[] PODCAST_ARRAYS = {R.array.Podcast36219_track_files, R.array.Podcast36219_track_titles,
            R.array.Podcast36219_track_descriptions, R.array.Podcast36219_track_types};
    private static final int[] AUDIO_ARRAYS = {R.array.Audio501391_track_files, R.array.Audio501391_track_titles,
            R.array.Audio501391_track_descriptions, R.array.Audio501391_track_types};

    @Test
    public void podcastFirstStartExpandsFeedAndSavesThenLoadsFreshWithoutFetching() throws Exception {
        // The port is fixed at 8765 because the test expects the manager's feed fetch to land on
        // this server. The expand below yields the FEED's two episodes.
        server = PlaylistTest.serve(8765, 200, PlaylistTest.FEED);
        listen(PODCAST);
        String file = "Podcast36219_playlist.json";
        Intent load = intent(PODCAST, "LOAD", Podcast36219_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);

        // No saved file exists yet, so this first load reports PLAYLIST_NOT_LOADED with status
        // NOT_FOUND.
        podcast(load);
        Podcast36219_PlaylistManager.setCurrentPlaylist(seed(Podcast36219.class.getName(), "Podcast36219/podcast_playlist_2"));
        podcast(expand(PODCAST, EXTRA, Podcast36219_PlaylistManager.class, file, PODCAST_ARRAYS));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results);
        assertEquals(PlaylistStatus.SAVED, Podcast36219_PlaylistManager.getStatus(app));
        Playlist expanded = Podcast36219_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("http://media.quranmp3.test/ep/2.mp3", expanded.getItem(1).url);
        // SAVE_AFTER_EXPANDING has written the list to the file that the next load reads.
        assertTrue(app.getFileStreamPath(file).exists());

        // With the feed server stopped, the reload below can only succeed from the saved file.
        server.stop(0);
        server = null;
        results.clear();
        Podcast36219_PlaylistManager.setCurrentPlaylist(null);
        // The file is seconds old, well inside the 86400000 ms (24 hour) maximum age, so it loads
        // with status FRESH.
        podcast(load);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), results);
        assertEquals(PlaylistStatus.FRESH, Podcast36219_PlaylistManager.getStatus(app));
        assertTrue(Podcast36219_PlaylistManager.getCurrentPlaylist().isSameTracks(expanded));
    }

    @Test
    public void podcastFeedThatFailsReportsErrorExpanding() throws Exception {
        server = PlaylistTest.serve(8765, 500, "");
        listen(PODCAST);
        Podcast36219_PlaylistManager.setCurrentPlaylist(seed(Podcast36219.class.getName(), null));

        // The server answers 500, so expanding fails. The manager sends a single ERROR broadcast
        // with status ERROR_EXPANDING, and no PLAYLIST_EXPANDED or PLAYLIST_SAVED follows.
        podcast(expand(PODCAST, EXTRA, Podcast36219_PlaylistManager.class, "Podcast36219_playlist.json", PODCAST_ARRAYS));

        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), results);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast36219_PlaylistManager.getStatus(app));
    }

    @Test
    public void audioManagerExpandsSavesAndLoadsByItsIntents() throws Exception {
        // No server is started: the Audio501391 arrays expand into four tracks without fetching
        // anything.
        listen(AUDIO);
        String file = "Audio501391_playlist.json";
        Audio501391_PlaylistManager.setLoadedPlaylist(seed(Audio501391.class.getName(), "Audio501391/playlist_0"));
        audio(expand(AUDIO, EXTRA, Audio501391_PlaylistManager.class, file, AUDIO_ARRAYS));
        Playlist expanded = Audio501391_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());

        // The mode is changed on the held playlist after expanding. The SAVE below therefore
        // proves that it writes the manager's current list and that repeat mode survives a round
        // trip.
        expanded.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        audio(intent(AUDIO, "SAVE", Audio501391_PlaylistManager.class).putExtra(EXTRA + "FILENAME", file));
        Audio501391_PlaylistManager.setLoadedPlaylist(null);
        audio(Audio501391_PlaylistManager.createLoadIntent(app, file));
        Playlist loaded = Audio501391_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.isSameTracks(expanded));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(PlaylistStatus.FRESH, Audio501391_PlaylistManager.readStatus(app));

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age used below, so that
        // load reports STALE rather than FRESH.
        Thread.sleep(5);
        audio(Audio501391_PlaylistManager.createLoadIntent(app, file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        // The five broadcasts are PLAYLIST_EXPANDED and PLAYLIST_SAVED from the EXPAND with save,
        // PLAYLIST_SAVED from the SAVE intent, PLAYLIST_LOADED from the first load, and
        // PLAYLIST_NOT_LOADED:STALE from the aged load.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED:STALE"), results);
    }

    @Test
    public void audioplayerManagerLoadsExpandsAndSavesByItsOwnIntents() {
        listen(PLAYER);
        String file = "Audioplayer_playlist.json";
        Class<?> manager = Audioplayer_1600113470_16becb537a_PlaylistManager.class;
        // This manager's own buildLoadIntent is used, and with no file yet it produces the first
        // NOT_FOUND.
        player(Audioplayer_1600113470_16becb537a_PlaylistManager.buildLoadIntent(app, file));
        Audioplayer_1600113470_16becb537a_PlaylistManager.setCurrentPlaylist(seed("player", "Audio501391/playlist_0"));
        player(expand(PLAYER, PLAYER_EXTRA, manager, file, AUDIO_ARRAYS));
        Audioplayer_1600113470_16becb537a_PlaylistManager.setCurrentPlaylist(null);
        player(Audioplayer_1600113470_16becb537a_PlaylistManager.buildLoadIntent(app, file));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED"), results);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1600113470_16becb537a_PlaylistManager.readStatus(app));
        assertEquals(4, Audioplayer_1600113470_16becb537a_PlaylistManager.getCurrentPlaylist().size());
    }

    // A PLAY intent for a list the service does not hold yet, as sent after a download.
    private static void playWhenLoaded(AudioService service, String playlistId) {
        // onStartCommand is called directly with flags 0 and start id 1. It asks for track index 1
        // of a list id the service does not hold yet.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("net.VeldaRix.quranmp3.extra.PLAYLIST_ID", playlistId)
                .putExtra("net.VeldaRix.quranmp3.extra.TRACK_INDEX", 1), 0, 1);
    }

    @Test
    public void expandedPlaylistPlaysTheTrackTheAudioServiceWaitsFor() throws Exception {
        // Every source reports a 60000 ms duration and a 0 preparation delay, so ShadowMediaPlayer
        // can prepare whichever track is chosen.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = OpenScreens.bind(AudioService.class, "net.VeldaRix.quranmp3.audio.action.START");
        server = PlaylistTest.serve(8765, 200, PlaylistTest.FEED);

        // Each seeded id matches the id the service waits for. After this expand the service takes
        // item 1, which is Al-Imran because the FEED's item without an enclosure is dropped.
        playWhenLoaded(service, "podcast");
        Podcast36219_PlaylistManager.setCurrentPlaylist(seed("podcast", "Podcast36219/podcast_playlist_2"));
        podcast(expand(PODCAST, EXTRA, Podcast36219_PlaylistManager.class, "p.json", PODCAST_ARRAYS));
        assertEquals("Al-Imran", service.getCurrentItem().title);

        playWhenLoaded(service, "audio");
        Audio501391_PlaylistManager.setLoadedPlaylist(seed("audio", "Audio501391/playlist_0"));
        audio(expand(AUDIO, EXTRA, Audio501391_PlaylistManager.class, "a.json", AUDIO_ARRAYS));
        // Index 1 of the Audio501391 arrays is Al-Ikhlas.
        assertEquals("Al-Ikhlas", service.getCurrentItem().title);

        playWhenLoaded(service, "player");
        Audioplayer_1600113470_16becb537a_PlaylistManager.setCurrentPlaylist(seed("player", "Audio501391/playlist_0"));
        player(expand(PLAYER, PLAYER_EXTRA, Audioplayer_1600113470_16becb537a_PlaylistManager.class, "b.json", AUDIO_ARRAYS));
        // The third manager's list reaches the service as the four tracks from AUDIO_ARRAYS.
        assertEquals(4, service.getPlaylist().size());
    }
}

/*
 * Robolectric tests of the audio cache service. A loopback HTTP server serves the audio files, and
 * the tests drive the service, its worker services and the podcast screen by hand on the test
 * thread. setUp starts the server and registers a local receiver that records every cache
 * broadcast in order. runWorkers hands each started service intent to a worker and idles the main
 * looper so broadcasts are delivered. tearDown closes the screens, stops the server, unregisters
 * the receiver, destroys every service built and clears the registered cache map, in that order.
 */
package net.VeldaRix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the extra keys the cache service reads and sends, such as FROM_URI, FILE and
     * STATUS.
     */
    private static final String EXTRA = "net.VeldaRix.quranmp3.extra.";
    /**
     * Prefix of the cache broadcasts' actions; setUp registers the suffixes.
     */
    private static final String BROADCAST = "net.VeldaRix.quranmp3.AudioCache.broadcast.";

    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Every broadcast received, in order; only startService clears it, so await can also find a
     * broadcast sent before await was called.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    // the screens' audio service, and the download running in its own thread
    private AudioService audioService;
    /**
     * Set only by startSlowDownload; while it is set, runWorkers sends further downloader intents
     * to this instance instead of a new one.
     */
    private FileDownloader runningDownloader;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down by the slow handler once the first half of its body is flushed, so tests know
     * the download is mid-transfer.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds back the slow handler's second half until a test counts it down, or for at most 10
     * seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/001.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length matches the bytes written, so a complete download is exactly
            // 40000 bytes.
            exchange.sendResponseHeaders(200, 40000);
            exchange.getResponseBody().write(new byte[40000]);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 100000 bytes but sends only 50000 before blocking on release.
            exchange.sendResponseHeaders(200, 100000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[50000]);
            out.flush();
            firstPartSent.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[50000]);
            } catch (Exception e) {
            }
            exchange.close();
        });
        // A thread pool, so a blocked slow handler does not stop other requests from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://media.quranmp3.test:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Makes the connectivity service report a connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                "SAVED", "LOADED", "DELETED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // All of an intent's categories must appear in the filter, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Screens close first, before the services they may be bound to are destroyed.
        OpenScreens.closeAll();
        server.stop(0);
        // LocalBroadcastManager outlives the test: detach every receiver
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services) controller.destroy();
        // maps stay registered across tests in the same sandbox
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    // runs the started services one after the other, as the system would
    private void runWorkers() {
        // Delivers work already posted to the main thread before the first started intent is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Slow-download tests send the cancel to the downloader that is already running, using
            // start id 2 after the 1 it was started with.
            if (name.equals(FileDownloader.class.getName()) && runningDownloader != null) {
                runningDownloader.onStartCommand(intent, 0, 2);
            } else if (name.equals(FileDownloader.class.getName())) {
                // Other workers are built fresh and run onHandleIntent synchronously on the test
                // thread, so each finishes before the next intent is taken.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Podcast36219_PlaylistManager.class.getName())) {
                Robolectric.buildService(Podcast36219_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName()) && audioService != null) {
                audioService.onStartCommand(intent, 0, 1);
            }
            // Idling after each worker delivers the broadcasts it sent, since
            // LocalBroadcastManager posts them to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // waits for a broadcast sent from a background thread
    private Intent await(String action) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, before failing; each round
        // idles the looper so pending broadcasts reach the receiver.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(BROADCAST + action)) return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * The STATUS values broadcast for one URI, in the order they were sent.
     */
    private List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE")))
                list.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return list;
    }

    // a service started as the screens start it, with its cache file selected
    private AudioCacheService startService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        // runWorkers runs whatever workers the switch started; the list is then cleared so each
        // test sees only its own broadcasts.
        service.switchCache("audio_cache.dat");
        runWorkers();
        broadcasts.clear();
        return service;
    }

    private void request(AudioCacheService service, String action, String uri) {
        Intent intent = new Intent("net.VeldaRix.quranmp3.AudioCache.action." + action);
        // FROM_URI is set only when a URI is given, for actions that do not name a track.
        if (uri != null) intent.putExtra(EXTRA + "FROM_URI", uri);
        // onStartCommand is called directly, as the system would call it on startService;
        // runWorkers then runs the workers it started.
        service.onStartCommand(intent, 0, 1);
        runWorkers();
    }

    @Test
    public void download_isCachedSavedAndLoadedOnNextStart() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "/001.mp3";
        request(service, "DOWNLOAD", uri);

        // The statuses can be checked at once because runWorkers has already run the download
        // synchronously.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        await("DOWNLOADING");
        assertEquals(uri, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        // The file holds exactly the 40000 bytes the server declared and sent.
        assertEquals(40000, file.length());
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // a new process has no registered maps: the map comes from the saved file
        services.remove(0).destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService next = startService();
        // The reloaded entry keeps the DOWNLOADED state it was saved with, and its file is
        // reported ready.
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getStatus(uri));
        assertTrue(next.isReady(uri));
    }

    @Test
    public void cachedTrack_answersAlreadyInCache() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "/001.mp3";
        request(service, "DOWNLOAD", uri);
        // The second request finds the file from the first and answers without downloading again.
        request(service, "DOWNLOAD", uri);

        assertEquals(service.getFilePath(uri), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Answering from the cache moves the entry from DOWNLOADED to READY.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        // no download runs, so no download notification is left up
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void delete_removesFile() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "/001.mp3";
        request(service, "DOWNLOAD", uri);
        File file = new File(service.getFilePath(uri));
        request(service, "DELETE", uri);

        assertEquals(uri, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isReady(uri));
        // The entry stays in the map with state READY, while isReady turns false because the file
        // is gone.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
    }

    // starts the slow download on the downloader's own worker thread and waits for its first part
    private void startSlowDownload(AudioCacheService service, String uri) throws Exception {
        // The download intent is taken by hand rather than through runWorkers, so the downloader
        // stays reachable through runningDownloader.
        service.download(uri, false);
        Intent download = shadowOf(app).getNextStartedService();
        runningDownloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        runningDownloader.onStartCommand(download, 0, 1);
        // Waits until the first half has been sent, so a cancel arrives mid-transfer.
        assertTrue(firstPartSent.await(5, TimeUnit.SECONDS));
        await("DOWNLOADING");
    }

    private void awaitStatus(AudioCacheService service, String uri, CacheItem.CacheState state) throws InterruptedException {
        // Polls for about five seconds, idling the looper so posted status updates are applied.
        for (int i = 0; i < 100 && service.getStatus(uri) != state; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, service.getStatus(uri));
    }

    @Test
    public void cancel_stopsRunningDownload() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "/slow.mp3";
        startSlowDownload(service, uri);
        service.cancelDownload(uri);
        runWorkers();
        // Released only after the cancel was handed to the downloader, so the remaining bytes
        // arrive after cancellation was requested.
        release.countDown();

        awaitStatus(service, uri, CacheItem.CacheState.CANCELLED);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        // Cancelling leaves neither the final file nor the partial .tmp file.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getFilePath(uri) + ".tmp").exists());
    }

    @Test
    public void missingUrl_givesError() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "/missing.mp3";
        // No context serves this path, so the server answers with 404.
        request(service, "DOWNLOAD", uri);

        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    // the screen bound to the running services, listing two remote episodes
    private Podcast36219 podcastScreen(AudioCacheService service) throws Exception {
        // Every media source reports one minute and no preparation delay, so playback can start at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        services.add(controller);
        audioService = controller.get();
        // Registers each service's binder for the intent the screens bind with, so bindService
        // hands back these instances instead of new ones.
        for (Service bound : new Service[]{audioService, service}) {
            Intent intent = new Intent(bound == service ? "net.VeldaRix.quranmp3.AudioCache.action.START"
                    : "net.VeldaRix.quranmp3.audio.action.START", null, app, bound.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, bound.getClass()), bound.onBind(intent));
        }
        // Both episodes are remote: 001.mp3 downloads at once, while slow.mp3 stalls halfway.
        Playlist episodes = new Playlist.Builder("Podcast36219", "Quran recitations").addTracks(
                new String[]{base + "/001.mp3", base + "/slow.mp3"}, new String[]{"Episode one", "Episode two"},
                new String[]{"First", "Second"}, new String[]{"remote", "remote"}).build();
        // Saved to the file the screen loads its playlist from, before the screen starts.
        new Playlist.PlaylistStore(episodes).save(app, "Podcast36219_playlist.json");
        Podcast36219 screen = OpenScreens.start(Podcast36219.class, null);
        runWorkers();
        return screen;
    }

    private List<String> strings(int... ids) {
        List<String> list = new ArrayList<>();
        for (int id : ids) list.add(app.getString(id));
        return list;
    }

    private List<String> menu(Podcast36219 screen, int episode) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Each call builds a fresh menu for the episode's current state.
        screen.onCreateItemContextMenu(menu, episode);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) entries.add(menu.getItem(i).getTitle().toString());
        return entries;
    }

    private void choose(Podcast36219 screen, int episode, int entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, episode);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their text, not by id.
            if (app.getString(entry).contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                runWorkers();
                return;
            }
        }
        throw new AssertionError("no menu entry " + app.getString(entry));
    }

    private String cacheState(Podcast36219 screen, int row) {
        // Advances the clock by 100 ms so delayed list updates run before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Reads the visible child at that position, so the row must be on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.cache_state)).getText().toString();
    }

    @Test
    public void podcastMenu_downloadedEpisodePlaysFromFileOrIsDeleted() throws Exception {
        AudioCacheService service = startService();
        Podcast36219 screen = podcastScreen(service);
        String uri = base + "/001.mp3";
        // Before a download the only entry is streaming, and the row shows no cache state.
        assertEquals(strings(R.string.audio_context_menu_stream), menu(screen, 0));
        assertEquals("", cacheState(screen, 0));

        service.download(uri, false);
        runWorkers();
        assertEquals(app.getString(R.string.cache_state_downloaded), cacheState(screen, 0));
        assertEquals(strings(R.string.audio_context_menu_play, R.string.audio_context_menu_delete), menu(screen, 0));

        // Playing a downloaded episode uses the local file, so isStreaming is false.
        choose(screen, 0, R.string.audio_context_menu_play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertFalse(audioService.isStreaming());

        choose(screen, 0, R.string.audio_context_menu_delete);
        await("DELETED");
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // Once the file is deleted, the row's state is blank again.
        assertEquals("", cacheState(screen, 0));
    }

    @Test
    public void podcastLeftWhileAnOlderCacheSyncRuns_syncGoesOnWithoutCrash() throws Exception {
        List<Runnable> syncs = new ArrayList<>();
        // Async tasks are collected instead of run, so the test chooses when, and on which thread,
        // each sync runs.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
        AudioCacheService service = startService();
        ActivityController<Podcast36219> screen = OpenScreens.controller(podcastScreen(service));
        // left and opened again: both connections start a sync, and leaving cancels only the newer
        screen.stop().restart();
        runWorkers();
        List<Throwable> crashes = new ArrayList<>();
        // The second-to-last queued task is the older of the two syncs.
        Thread sync = new Thread(syncs.get(syncs.size() - 2));
        // Exceptions on the sync thread are collected so the test can assert there were none.
        sync.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // the older sync waits on the cache map while the screen is left again
        synchronized (AudioCacheService.getRegisteredMap("audio_cache.dat")) {
            sync.start();
            // Waits up to about two seconds for the sync thread to block on the map's monitor,
            // which is held here.
            for (int i = 0; i < 200 && sync.getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
            // The lock is released at the end of this block, letting the blocked sync resume after
            // the screen was left.
            screen.stop();
        }
        // The join is bounded, so a stuck sync ends the test instead of hanging it.
        sync.join(5000);
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void entriesKeptBeforeTheFirstCacheIsChosen_stayInIt() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        // a paused episode's position, kept before any screen chose the cache file
        service.setProgress(base + "/001.mp3", 5000);
        service.switchCache("audio_cache.dat");
        runWorkers();
        // The progress set before switchCache survives the switch to the named file.
        assertEquals(5000, service.getProgress(base + "/001.mp3"));
    }

    @Test
    public void podcastMenu_downloadingEpisodeIsCancelled() throws Exception {
        AudioCacheService service = startService();
        Podcast36219 screen = podcastScreen(service);
        String uri = base + "/slow.mp3";
        startSlowDownload(service, uri);
        // Row 1 is slow.mp3, which stays downloading while the server holds back its second half.
        assertEquals(app.getString(R.string.status_downloading), cacheState(screen, 1));
        assertEquals(strings(R.string.audio_context_menu_cancel_download), menu(screen, 1));

        choose(screen, 1, R.string.audio_context_menu_cancel_download);
        // Released only after the cancel entry was chosen.
        release.countDown();
        awaitStatus(service, uri, CacheItem.CacheState.CANCELLED);
        // After cancelling, the menu offers streaming again, as for an episode never downloaded.
        assertEquals(strings(R.string.audio_context_menu_stream), menu(screen, 1));
    }
}

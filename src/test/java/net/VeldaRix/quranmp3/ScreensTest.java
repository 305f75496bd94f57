package net.VeldaRix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Two items in a fixed order, so the tests expect a count of 2 and "Episode two" in row 1.
     * Only the first item has a pubDate, and both enclosures point at port 8765.
     */
    private static final String FEED = "<rss><channel><title>Quran recitations</title>"
            + "<item><title>Episode one</title><description>First recitation</description>"
            + "<pubDate>Fri, 05 Jan 2024 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://media.quranmp3.test:8765/audio/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode two</title><description>Second recitation</description>"
            + "<enclosure url=\"http://media.quranmp3.test:8765/audio/two.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private Application app;
    private HttpServer server;
    /**
     * The feed handler runs on the server's thread while the test reads the count on its own
     * thread, hence the atomic counter.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The screens bind these services; hand them the real services' binders.
        OpenScreens.bindServices();
        // Binding fails if a previous test left the port open, which is why tearDown stops the
        // server. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/podcast/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which must match exactly what is written next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        OpenScreens.closeAll();
        // A delay of 0 stops the server at once and frees the port for the next setUp.
        server.stop(0);
    }


    /** Opens the screen through its launcher entry. */
    private <T extends Activity> T launch(Class<T> screen) {
        // This is the MAIN/LAUNCHER query, limited to this package, so a screen missing its
        // launcher entry in the manifest fails here with the AssertionError below.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name);
                return OpenScreens.start(screen, intent);
            }
        }
        throw new AssertionError("no launcher entry for " + screen.getName());
    }

    /** Runs the podcast's playlist manager on what the screen asked of it, until it asks no more. */
    private void runPlaylistManager() {
        Intent intent;
        // Drains the queue of started-service intents and drops any intent for another service.
        // onHandleIntent runs synchronously on the test thread. Idling the main looper then
        // delivers what the manager posted to the screen. Any intent queued while one is being
        // handled is picked up on a later pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Podcast36219_PlaylistManager.class.getName())) {
                Robolectric.buildService(Podcast36219_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String rowTitle(RecyclerView list, int row) {
        // getChildAt counts the views laid out on screen, not adapter positions, which works here
        // only because the lists are short and at the top.
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void audioOpensWithTitleAndTracks() {
        Audio501391 screen = launch(Audio501391.class);
        assertEquals("Quran Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The four tracks come from the app's resources, not the feed.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Al-Fatiha", rowTitle(list, 0));
    }

    @Test
    public void podcastOpensWithTitleAndEpisodes() {
        Podcast36219 screen = launch(Podcast36219.class);
        // Without this step the podcast list stays empty.
        runPlaylistManager();
        assertEquals("Quran Podcast", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Episode two", rowTitle(list, 1));
    }

    @Test
    public void podcastStartedAgainLoadsItsSavedListAndRefreshFetchesTheFeedAgain() {
        launch(Podcast36219.class);
        runPlaylistManager();
        // The first launch fetches the feed once and writes the list to this file.
        assertTrue(app.getFileStreamPath("Podcast36219_playlist.json").exists());

        Podcast36219 again = launch(Podcast36219.class);
        runPlaylistManager();
        // loaded from the saved file: the feed is not fetched again
        assertEquals(1, feedRequests.get());
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // The refresh menu item makes the manager fetch the feed again. The second request and the
        // SAVED status check this.
        shadowOf(again).clickMenuItem(R.id.refresh);
        runPlaylistManager();
        assertEquals(PlaylistStatus.SAVED, Podcast36219_PlaylistManager.getStatus(app));
        assertEquals(2, feedRequests.get());
    }

    @Test
    public void tappingEpisodeOpensIt() {
        Podcast36219 screen = launch(Podcast36219.class);
        runPlaylistManager();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();

        // The click only records the intent. The test starts the episode screen itself with that
        // intent, so the screen shows whatever the intent's extras carry for row 1.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast36219_Episode.class.getName(), opened.getComponent().getClassName());
        Podcast36219_Episode episode = OpenScreens.start(Podcast36219_Episode.class, opened);
        assertEquals("Episode two", ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
        assertEquals("Second recitation", ((TextView) episode.findViewById(R.id.episode_description)).getText().toString());
    }

    @Test
    public void longPressOpensContextMenuWithHeader() {
        Audio501391 screen = launch(Audio501391.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // performLongClick returns true only if a listener handled it. The idle lets the context
        // menu dialog appear, and its header is row 1's name.
        assertTrue(list.getChildAt(1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Al-Ikhlas", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}

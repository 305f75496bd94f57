/*
 * Tests Playlist on its own in three ways: building it from a screen's four resource arrays,
 * saving and reloading it through PlaylistStore, and expanding a podcast feed fetched from a local
 * HttpServer. serve is shared with PlaylistManagerTest, which passes a fixed port, while expand
 * here binds any free port and builds the feed URL from it. A Builder whose only track is a
 * podcast feed URL fetches and parses the feed during build. build returns the episodes as tracks,
 * or null when fetching or parsing fails.
 */
package net.VeldaRix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The feed has three items, and the middle one has no enclosure, so expanding yields two
     * episodes. The pubDates use GMT and +0000, so both zone forms must parse. The first
     * description is CDATA, so its markup must come through as plain text.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Recitations</title>"
            + "<item><title>Al-Baqara</title><description><![CDATA[Part <b>one</b>]]></description>"
            + "<pubDate>Mon, 06 May 2019 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://media.quranmp3.test/ep/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Al-Imran</title><description>Part two</description>"
            + "<pubDate>Tue, 07 May 2019 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://media.quranmp3.test/ep/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves body with status code at /podcast/feed.xml on 127.0.0.1 (port 0: any free port).
     */
    static HttpServer serve(int port, final int code, final String body) throws Exception {
        // A backlog of 0 leaves the queue length to the system default. A port of 0 binds any free
        // port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/podcast/feed.xml", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The exact byte length is sent. An empty body therefore goes out with length 0, which
            // HttpServer treats as a chunked response that ends when the exchange is closed.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private Playlist expand(int code, String body) throws Exception {
        server = serve(0, code, body);
        // The port comes from the server because serve was given 0.
        String url = "http://media.quranmp3.test:" + server.getAddress().getPort() + "/podcast/feed.xml";
        return new Playlist.Builder("p", "Podcast").addTracks(new String[]{url},
                new String[]{"Quran recitations"}, new String[]{"Weekly"}, new String[]{"podcast"}).build();
    }

    @Test
    public void screenArraysBecomePlaylistInOrder() {
        Playlist playlist = new Playlist.Builder(null, null).addTracksFromResources(app,
                R.array.Audio501391_track_files, R.array.Audio501391_track_titles,
                R.array.Audio501391_track_descriptions, R.array.Audio501391_track_types).build();

        // The tracks follow the order of the arrays: two asset tracks, a remote track that is not
        // live, then a live stream.
        assertEquals(4, playlist.size());
        assertEquals("al_fatiha.wav", playlist.getItem(0).url);
        assertEquals("Al-Ikhlas", playlist.getItem(1).title);
        assertTrue(playlist.getItem(0).isAsset() && playlist.getItem(1).isAsset());
        assertTrue(playlist.getItem(2).isRemote() && !playlist.getItem(2).type.isLiveStream());
        assertEquals("Mankind", playlist.getItem(2).description);
        assertTrue(playlist.getItem(3).type.isLiveStream());
        // The same check returns false for the Audio501391 types and files arrays but true for the
        // Podcast36219 ones.
        assertFalse(Playlist.hasTrackResources(app, R.array.Audio501391_track_types, R.array.Audio501391_track_files));
        assertTrue(Playlist.hasTrackResources(app, R.array.Podcast36219_track_types, R.array.Podcast36219_track_files));
    }

    @Test
    public void savedPlaylistLoadsWithSameTracksModesAndMetadata() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("id-1", "Title").addTracksFromResources(app,
                R.array.Audio501391_track_files, R.array.Audio501391_track_titles,
                R.array.Audio501391_track_descriptions, R.array.Audio501391_track_types);
        builder.path = "Audio501391/playlist_0";
        builder.author = "Author";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.extras.put("k", "v");
        Playlist saved = builder.build();
        // The date is set after build to show that fields set on a track are also written.
        saved.getItem(2).date = "2019";
        saved.setCurrentIndex(2);
        new Playlist.PlaylistStore(saved).save(app, "t.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "t.json");
        Playlist loaded = store.getPlaylist(app);
        assertFalse(store.hasFailed());
        // savedTime is compared against System.currentTimeMillis, so a save made just now is less
        // than a minute old.
        assertTrue(System.currentTimeMillis() - store.savedTime < 60000);
        assertTrue(loaded.isSameTracks(saved));
        assertEquals("2019", loaded.getItem(2).date);
        assertEquals("id-1", loaded.id);
        assertEquals("Title", loaded.title);
        assertEquals("Audio501391/playlist_0", loaded.folder);
        assertEquals("Author", loaded.author);
        // The description is never set on the builder, so it is still null after loading.
        assertNull(loaded.description);
        assertEquals("v", loaded.extras.get("k"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        try {
            // For a missing file, load must throw FileNotFoundException; the test fails if it
            // returns normally.
            new Playlist.PlaylistStore().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void feedExpandsIntoEpisodes() throws Exception {
        Playlist playlist = expand(200, FEED);

        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("http://media.quranmp3.test/ep/1.mp3", first.url);
        assertEquals("Al-Baqara", first.title);
        assertEquals("Part <b>one</b>", first.description);
        // This value and the second item's 1557223200000 differ by exactly 86400000 ms, matching
        // pubDates one day apart at the same hour in the two zone forms.
        assertEquals(1557136800000L, DateParser.parse(first.date).getTime());
        assertTrue(first.isRemote() && !first.type.isLiveStream());
        assertEquals("http://media.quranmp3.test/ep/2.mp3", playlist.getItem(1).url);
        assertEquals(1557223200000L, DateParser.parse(playlist.getItem(1).date).getTime());
    }

    @Test
    public void feedThatCannotBeFetchedOrParsedBuildsNothing() throws Exception {
        // A 404 status fails the fetch, so build returns null.
        assertNull(expand(404, "gone"));
        // expand stores each new server in the same field, so the first server is stopped here;
        // tearDown stops only the last one.
        server.stop(0);
        // The item is never closed, which makes the XML malformed, so parsing fails and build
        // returns null.
        assertNull(expand(200, "<rss><item></rss>"));
    }
}

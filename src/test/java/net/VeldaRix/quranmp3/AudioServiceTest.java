/*
 * Robolectric tests of playback through the audio screen and the podcast screen, with both
 * services bound as the screens bind them. The shadow media player makes every source one minute
 * long, so advancing the main looper's clock with play() plays the track. run() delivers the
 * service intents the screens started. Tests act through views, menus and the seek bar's listener,
 * then check both the service's state and what the screen shows.
 */
package net.VeldaRix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * URL of the first podcast episode, as saved by savePodcast and expected as the streamed item.
     */
    private static final String EPISODE = "http://media.quranmp3.test:8765/audio/one.mp3";

    private Application app;
    private AudioService service;
    private AudioCacheService cacheService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The decoder: every source is a minute long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Bound with the same actions the screens use, so the tests and the screens share these
        // instances.
        service = OpenScreens.bind(AudioService.class, "net.VeldaRix.quranmp3.audio.action.START");
        cacheService = OpenScreens.bind(AudioCacheService.class, "net.VeldaRix.quranmp3.AudioCache.action.START");
    }


    /** Hands the services the screens started their intents, as the system would. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Only AudioService and playlist-manager intents are handled; any other started intent is
        // dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Podcast36219_PlaylistManager.class.getName())) {
                // The playlist manager runs synchronously on the test thread.
                Robolectric.buildService(Podcast36219_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void play(long millis) {
        // Advancing the looper's clock moves the shadow player's position by the same amount of
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Audio501391 audioScreen() {
        Audio501391 screen = OpenScreens.start(Audio501391.class, null);
        run();
        return screen;
    }

    private Audio501391 playRow(int row) {
        Audio501391 screen = audioScreen();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        run();
        return screen;
    }

    @After
    public void tearDown() {
        OpenScreens.closeAll();
    }

    @Test
    public void tappingRowPlaysItsAsset() {
        Audio501391 screen = playRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Al-Fatiha", service.getCurrentItem().title);
        // Row 0 plays a bundled asset, not a network stream.
        assertFalse(service.isStreaming());
        assertEquals("Al-Fatiha", text(screen, R.id.track_title));
        // The one-minute duration set in setUp shows as 1:00.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        Audio501391 screen = playRow(1);
        // Five seconds of playback before pausing, so resuming must start at 5000 ms or later.
        play(5000);
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Al-Ikhlas", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() >= 5000);
    }

    @Test
    public void stopFromMenuStopsAndBlanksTitle() {
        Audio501391 screen = playRow(0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // A stopped service reports its position as -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTrack() {
        Audio501391 screen = playRow(0);
        click(screen, R.id.next);
        assertEquals("Al-Ikhlas", service.getCurrentItem().title);
        assertEquals("Al-Ikhlas", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Al-Fatiha", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void draggingSeekBarSeeks() {
        Audio501391 screen = playRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; 30000 ms shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleCycleAndAreKept() {
        Audio501391 screen = playRow(0);
        SharedPreferences prefs = app.getSharedPreferences("net.VeldaRix.quranmp3.AudioActivity", 0);
        // Clicks cycle through ONE_TRACK, ALL_TRACKS and OFF; each mode is both saved to
        // preferences and set as the service's default.
        String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (String mode : cycle) {
            click(screen, R.id.indicator_repeat);
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
            assertEquals(mode, service.getDefaultRepeatMode().name());
        }
        click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getDefaultShuffleMode());
        click(screen, R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    private static Bitmap draw(View view) {
        // A bitmap the size of the laid-out view, drawn through a canvas.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Native graphics mode makes drawing produce real pixels, so two renderings can be compared.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shuffleIndicatorDrawsOnAndOffApart() {
        Audio501391 screen = audioScreen();
        View indicator = screen.findViewById(R.id.indicator_shuffle);
        Bitmap off = draw(indicator);
        click(screen, R.id.indicator_shuffle);
        // The drawn pixels must differ once shuffle is turned on.
        assertFalse(draw(indicator).sameAs(off));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Audio501391 screen = playRow(1);
        click(screen, R.id.indicator_repeat); // ONE_TRACK
        // 61 seconds passes the one-minute length, so with ONE_TRACK the same track plays again.
        play(61000);
        assertEquals("Al-Ikhlas", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(screen, R.id.indicator_repeat); // ALL_TRACKS
        click(screen, R.id.indicator_repeat); // OFF
        // With OFF, the end of Al-Ikhlas moves on to An-Nas in the third row, whose source is
        // remote and so streams.
        play(61000);
        assertEquals("An-Nas", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
    }

    @Test
    public void unplayableSourceShowsErrorAsTitle() throws Exception {
        // Setting the data source to An-Nas's URL throws IOException, so row 2 cannot play.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.quranmp3.test:8765/audio/an_nas.mp3"),
                new IOException("unreachable"));
        Audio501391 screen = playRow(2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The error text replaces the title, and the play button shows again.
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The podcast's playlist as its manager saved it. */
    private Playlist savePodcast() throws IOException {
        // Both episodes are remote, so either one streams.
        Playlist.Builder builder = new Playlist.Builder("Podcast36219", "Quran recitations");
        Playlist episodes = builder.addTracks(new String[]{EPISODE, "http://media.quranmp3.test:8765/audio/two.mp3"},
                new String[]{"Episode one", "Episode two"}, new String[]{"First", "Second"},
                new String[]{"remote", "remote"}).build();
        // Saved under the file name the podcast screen loads.
        new Playlist.PlaylistStore(episodes).save(app, "Podcast36219_playlist.json");
        return episodes;
    }

    private Podcast36219 podcastScreen() throws IOException {
        savePodcast();
        Podcast36219 screen = OpenScreens.start(Podcast36219.class, null);
        run();
        return screen;
    }

    /** Opens the episode's context menu and picks the entry with that text. */
    private void choose(Podcast36219 screen, int episode, int entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The menu reflects the episode's current state, so it is rebuilt for each choice.
        screen.onCreateItemContextMenu(menu, episode);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (app.getString(entry).contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                run();
                return;
            }
        }
        throw new AssertionError("no menu entry " + app.getString(entry));
    }

    @Test
    public void streamingEpisodeFromContextMenu() throws Exception {
        Podcast36219 screen = podcastScreen();
        choose(screen, 0, R.string.audio_context_menu_stream);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(EPISODE, service.getCurrentItem().url);
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseRewindAndStopFromContextMenu() throws Exception {
        Podcast36219 screen = podcastScreen();
        choose(screen, 0, R.string.audio_context_menu_stream);
        play(5000);
        choose(screen, 0, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // The paused position is kept in the cache as the episode's progress.
        assertTrue(cacheService.getProgress(EPISODE) >= 5000);
        // The saved progress equals the exact paused position.
        assertEquals(service.getCurrentPosition(), cacheService.getProgress(EPISODE));
        choose(screen, 0, R.string.audio_context_menu_rewind);
        // Rewind moves to the start without stopping playback.
        assertEquals(0, service.getCurrentPosition());
        choose(screen, 0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void playIntentWaitsForItsPlaylistToLoad() throws Exception {
        // As sent after a download, to a service that holds no playlist: the manager loads it.
        Podcast36219.createServicePendingIntent(app, savePodcast(), 1, "Episode two", 1).send();
        // run() handles both the playlist manager's load and the service's start before the
        // checks.
        run();
        assertEquals("Episode two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void badTrackIndexShowsErrorNotCrash() {
        Audio501391 screen = playRow(0);
        // Track index 99 is past the end of the playlist.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("net.VeldaRix.quranmp3.extra.TRACK_INDEX", 99));
        run();
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), text(screen, R.id.track_title));
        // The current item is left as it was.
        assertEquals("Al-Fatiha", service.getCurrentItem().title);
    }
}

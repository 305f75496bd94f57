package net.VeldaRix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    // Rows of Audio501391 (res/values/arrays.xml): 0 = asset Al-Fatiha, 3 = live stream Quran Radio.
    private static final int ASSET_ROW = 0, LIVE_ROW = 3;
    // Context menu groups of Audio501391.
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

    private Application app;
    private HttpServer server;
    /**
     * JUnit creates a new instance for each test, so this is null, and the page answers 404,
     * unless a test sets it.
     */
    private String statusPage;
    private Audio501391 screen;

    /** Stands in for the platform MediaStore: keeps the inserted row and answers its MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A static field, so it is shared across tests. getType depends on an insert having
         * happened earlier in the same test.
         */
        static ContentValues row;
        @Override public boolean onCreate() { return true; }
        /**
         * The fixed id 1 is why setAsSoundSetsThatDefault expects the default URI to end in "/1".
         */
        @Override public Uri insert(Uri uri, ContentValues values) { row = values; return ContentUris.withAppendedId(uri, 1); }
        @Override public String getType(Uri uri) { return row.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage == null ? new byte[0] : statusPage.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, a length of -1 means no body, so the 404 answer carries nothing.
            // Writing the empty array afterwards adds no bytes.
            exchange.sendResponseHeaders(statusPage == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        OpenScreens.bindServices();
        screen = OpenScreens.start(Audio501391.class, null);
    }

    @After
    public void tearDown() {
        OpenScreens.closeAll();
        server.stop(0);
    }


    private void contextMenu(int group, int row) {
        // The row index goes in as the item id, and the action is picked by the group id.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Runs the main-thread work the action posted, such as toasts and dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the background lookup, then returns the track info dialog's text of a view. */
    private String trackInfoText(int id) throws InterruptedException {
        // Polls for up to 200 × 25 ms = 5 s until the latest dialog is a support AlertDialog. The
        // progress dialog shown meanwhile is a different type, so it does not end the wait. Each
        // pass idles the main looper so results posted from the background thread reach the
        // screen. Later calls return at once because the dialog is already there.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAssetTags() throws Exception {
        // Maps every file descriptor to the key "asset", so the shadow retriever finds the tags
        // registered below for the asset row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Surat Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        contextMenu(TRACK_INFO, ASSET_ROW);
        assertEquals("Surat Al-Fatiha", trackInfoText(R.id.title_text));
        assertEquals("Reciter", trackInfoText(R.id.artist_text));
        assertEquals("Juz Amma", trackInfoText(R.id.album_text));
        assertEquals("2020", trackInfoText(R.id.year_text));
    }

    @Test
    public void trackInfoStillLoadingSurvivesRotationWhileTheListLoads() throws Exception {
        // An executor that drops every task, so the first lookup never finishes, and the dialog
        // checked below must come from the rebuilt screen.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(TRACK_INFO, ASSET_ROW);
        // the playlist manager is loading the list when the screen is built again
        app.getSharedPreferences("net.VeldaRix.quranmp3.Audio501391.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Destroys and rebuilds the activity while the preferences above say the list is still
        // loading.
        screen = OpenScreens.controller(screen).recreate().get();
        // the platform restores the progress dialog (DIALOG_GETTING_TRACK_INFO) and prepares it again
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        // No tags are registered in this test, so the expected title is the row's name.
        assertEquals("Al-Fatiha", trackInfoText(R.id.title_text));
    }

    @Test
    public void trackInfoShowsLiveStreamStatus() throws Exception {
        // Fields traced through the expected text: 12 and 9 fill the current-listeners line, 30
        // the peak, 100 the maximum and 128 the bitrate. The text after the sixth comma, including
        // its own comma, is the song title.
        statusPage = "<html><body>12,1,30,100,9,128,Surah Yasin, recited</body></html>";
        contextMenu(TRACK_INFO, LIVE_ROW);
        // The expected text joins lines with the platform separator, and a blank line separates
        // the stream name from the song.
        String eol = System.getProperty("line.separator");
        assertEquals("Quran Radio" + eol + eol + "Surah Yasin, recited", trackInfoText(R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + eol
                + app.getString(R.string.metadata_current_listeners, 12, 9) + eol
                + app.getString(R.string.metadata_peak_listeners, 30) + eol
                + app.getString(R.string.metadata_max_listeners, 100) + eol
                + app.getString(R.string.metadata_bitrate, 128), trackInfoText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOpensWhenStatusPageFails() throws Exception {
        // statusPage stays null, so the page answers 404, and the dialog still opens with the name
        // and an empty status text.
        contextMenu(TRACK_INFO, LIVE_ROW);
        assertEquals("Quran Radio", trackInfoText(R.id.title_text));
        assertEquals("", trackInfoText(R.id.shoutcast_text));
    }

    @Test
    public void setAsSoundSetsThatDefault() {
        // Mounted storage and both permissions are set so the action goes on to start
        // SetRingtoneService instead of stopping early.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // Registered under the "media" authority so the service's MediaStore insert lands in
        // MediaProvider.row.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET));
        // Each pair is a menu group and the RingtoneManager type whose default it must change.
        int[][] cases = {{RINGTONE, RingtoneManager.TYPE_RINGTONE}, {NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION},
                {ALARM, RingtoneManager.TYPE_ALARM}};
        for (int[] c : cases) {
            // Cleared so that a case which inserts nothing fails on a null row instead of passing
            // on the previous case's row.
            MediaProvider.row = null;
            contextMenu(c[0], ASSET_ROW);
            Intent intent = nextStarted(SetRingtoneService.class);
            // Robolectric does not run the started service, so the test builds it and calls
            // onHandleIntent directly, then idles to deliver the local broadcast.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Al-Fatiha", MediaProvider.row.getAsString(MediaStore.MediaColumns.TITLE));
            // Expected: the content URI for the inserted file path plus the "/1" that
            // MediaProvider.insert appends.
            assertEquals(MediaStore.Audio.Media.getContentUriForPath(MediaProvider.row.getAsString(MediaStore.MediaColumns.DATA)) + "/1",
                    RingtoneManager.getActualDefaultRingtoneUri(app, c[1]).toString());
        }
        // One RINGTONE_SET local broadcast per case.
        assertEquals(3, broadcasts.size());
    }

    /**
     * Consumes queued service intents until one matches and discards the others. Returns null once
     * the queue is empty.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void liveStreamCannotBeSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // The live row is refused with a toast, and no service intent is queued.
        contextMenu(NOTIFICATION, LIVE_ROW);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(SetRingtoneService.class));
    }

    @Test
    public void shareSendsNowPlayingText() {
        contextMenu(SHARE, ASSET_ROW);
        // The send is only recorded, so the test reads its action and the EXTRA_TEXT.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Al-Fatiha"), intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

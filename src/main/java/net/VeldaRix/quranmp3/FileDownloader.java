/*
 * Requests queue up and are handled one at a time on the IntentService's single worker thread,
 * while cancel requests are recorded at once on the main thread. A download request first passes a
 * cancel check, then opens an HTTP GET, rejects non-200 replies and unwanted content types, and
 * streams into the temporary file while checking for cancellation and sending throttled progress.
 * The cancelRequests map is the only state the two threads share, which is why it is a concurrent
 * map. Every outcome ends in exactly one final broadcast.
 */
package net.VeldaRix.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other. The data goes to TO_PATH + ".tmp"
 * first and is renamed when complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR, each with the request's extras. A CANCEL request for a URI stops its download when
 * it was requested (TIMESTAMP) no later than the cancel.
 */
public class FileDownloader extends IntentService {

    // time of the last cancel request of each URI
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    // called on the main thread, so a cancel reaches the download running in the worker
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "net.VeldaRix.quranmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
            if (uri != null)
                cancelRequests.put(uri, intent.getLongExtra("net.VeldaRix.quranmp3.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancels also go on to the IntentService queue; onHandleIntent returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelRequests.get(uri);
        // A cancel stops only requests made at or before it: a cancel at 1000 stops requests
        // stamped 900 or 1000 but not one stamped 1100, so asking again after a cancel works.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent newBroadcast(Intent intent, String action) {
        Intent intentOut = new Intent(action);
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can tell which download a broadcast
        // belongs to.
        intentOut.putExtras(intent);
        return intentOut;
    }

    private void send(Intent intentOut) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentOut);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // cancel requests are taken in onStartCommand
        if ("net.VeldaRix.quranmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        String from_uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
        String to_path = intent.getStringExtra("net.VeldaRix.quranmp3.extra.TO_PATH");
        // A request without TIMESTAMP counts as time 0, so any recorded cancel for its URI stops
        // it.
        long timestamp = intent.getLongExtra("net.VeldaRix.quranmp3.extra.TIMESTAMP", 0);

        if (isCancelled(from_uri, timestamp)) {
            // Once a cancel has stopped a request its entry is dropped, so further queued requests
            // for the same URI are no longer checked against it.
            cancelRequests.remove(from_uri);
            send(newBroadcast(intent, "net.VeldaRix.quranmp3.FileDownloader.broadcast.CANCELLED"));
            return;
        }

        send(newBroadcast(intent, "net.VeldaRix.quranmp3.FileDownloader.broadcast.DOWNLOADING"));

        File tempFile = new File(to_path + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            connection.setRequestMethod("GET");
            String accept = intent.getStringExtra("net.VeldaRix.quranmp3.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            // Any status other than 200, for example 206 or 404, becomes an IOException and so an
            // ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(from_uri + ": " + code + " " + connection.getResponseMessage());

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.VeldaRix.quranmp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String type : unacceptable) {
                    // A prefix match on the lowercased header: an entry "text/" rejects
                    // "text/html; charset=utf-8". Entries must be lowercase to match at all.
                    if (contentType.toLowerCase(Locale.US).startsWith(type))
                        throw new IOException(from_uri + ": unacceptable content type " + contentType);
                }
            }

            // The value is -1 when the server sends no length, and it goes out unchanged in
            // TOTAL_BYTES, so receivers must handle an unknown total.
            long total_bytes = connection.getContentLength();
            // The result is not checked; if the folders cannot be made, opening the stream throws
            // and an ERROR is sent.
            tempFile.getParentFile().mkdirs();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[16384];
                long progress_bytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel takes effect within one read of up to
                    // 16384 bytes.
                    if (isCancelled(from_uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress_bytes += count;

                    // at most two progress broadcasts a second
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends a broadcast.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = newBroadcast(intent, "net.VeldaRix.quranmp3.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("net.VeldaRix.quranmp3.extra.PROGRESS_BYTES", progress_bytes);
                        progress.putExtra("net.VeldaRix.quranmp3.extra.TOTAL_BYTES", total_bytes);
                        send(progress);
                    }
                }
            } finally {
                // Closed in finally so the file handle is released on every path before the temp
                // file is deleted or renamed.
                out.close();
                in.close();
            }

            if (cancelled) {
                // A cancelled download deletes its partial data and leaves any file already at
                // to_path untouched.
                tempFile.delete();
                cancelRequests.remove(from_uri);
                send(newBroadcast(intent, "net.VeldaRix.quranmp3.FileDownloader.broadcast.CANCELLED"));
                return;
            }

            File file = new File(to_path);
            // The existing target is deleted before the rename, so if the rename then fails the
            // old file is already gone and an ERROR is sent.
            file.delete();
            if (!tempFile.renameTo(file)) throw new IOException("unable to write " + to_path);

            send(newBroadcast(intent, "net.VeldaRix.quranmp3.FileDownloader.broadcast.DOWNLOADED"));

        } catch (IOException e) {
            // Every I/O failure, including the status and content type checks above, discards the
            // partial temp file. The message falls back to toString when the exception has none.
            tempFile.delete();
            Intent error = newBroadcast(intent, "net.VeldaRix.quranmp3.FileDownloader.broadcast.ERROR");
            error.putExtra("net.VeldaRix.quranmp3.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        } finally {
            // Runs on every path, including the early return after a cancel inside the try.
            if (connection != null) connection.disconnect();
        }
    }
}

/*
 * Fetches a live stream's status page on a background thread, splits its one-line body into seven
 * fields and hands the parsed ShoutcastInfo, or null, to the callback on the main thread.
 * doInBackground takes the stream URL as its first parameter and builds the page URL from that
 * URL's protocol, host and port. Every failure along the way ends in null rather than an
 * exception.
 */
package net.VeldaRix.quranmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live Shoutcast stream's status page, "/7.html" on the stream's host and port. Its body
 * holds one line "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,
 * bitrate,songTitle"; the song title may itself hold commas. The callback gets null when the page
 * can't be fetched or read.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Callback {
        void onStreamInfoReady(ShoutcastInfo info);
    }

    private final Callback callback;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // Declared outside the try so the finally block can disconnect it; it stays null when the
        // URL is malformed, and then nothing is disconnected.
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // Only protocol, host and port are kept, so any path or query of the stream URL is
            // dropped; a URL without a port gives -1 here, which means the protocol's default
            // port.
            URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // A connect or read that stalls past 15 seconds throws an IOException (a socket
            // timeout), so the result is null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast serves the stream itself, not the page, to clients that aren't browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                // Reads until end of stream, so the whole page is buffered before parsing.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed in its own finally so the stream is released even when a read fails.
                in.close();
            }
            String html = out.toString("UTF-8");
            // The lowercase copy is used only to find the tags whatever their case; the fields are
            // cut from the original text, so the title keeps its case.
            String lower = html.toLowerCase();
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>");
            // Missing tags, or a closing tag before the opening one, mean the page is not the
            // expected one.
            if (start < 0 || end < start) {
                return null;
            }
            // The limit of 7 stops splitting after the sixth comma, so a title with commas stays
            // whole: "3,1,9,50,7,128,Al-Fatiha, part 1" gives values[6] = "Al-Fatiha, part 1".
            String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
            if (values.length < 7) {
                return null;
            }
            // Each number is trimmed before parsing; a field that is not an integer throws
            // NumberFormatException, caught below, so one bad field discards the whole result.
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                    values[6].trim());
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, and frees the connection.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Runs on the main thread and passes null through unchanged, so the callback must handle
        // null.
        callback.onStreamInfoReady(info);
    }
}

/*
 * Holds an ordered list of AudioItem tracks with screen metadata and playback settings, and moves
 * a current index through them in either list order or a stored shuffle order. Builder assembles
 * the track list from parallel string arrays and fetches and parses RSS feeds for podcast entries;
 * another thread can cancel it through its state. PlaylistStore turns a playlist and its save time
 * into JSON in an app-private file and back. advance and previous both work on a play order array
 * of track indexes, made fresh for sequential play and kept between calls while shuffling.
 */
package net.VeldaRix.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of a screen, with the current index, the shuffle and repeat modes and the player
 * state the screens keep on it. Built by {@link Builder}, saved and loaded by
 * {@link PlaylistStore}.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    // The playlist is loaded by the screen without asking the user.
    public enum LoadMode {AUTOMATIC}

    // The tracks keep the order of the screen's arrays and of the feed.
    public enum Ordering {MANUAL}

    // MANUAL is a next request from the user; COMPLETED is the end of the current track.
    public enum AdvanceReason {MANUAL, COMPLETED}

    // The track type that stands for a podcast feed, expanded into its episodes.
    private static final String TYPE_PODCAST = "podcast";

    public String id;
    public String title;
    public String description;
    // Asset tracks are read from assets/<folder>/<url>.
    public String folder;
    public String language;
    public String category;
    public int version;
    public String author;
    public String imageUrl;
    /**
     * Values are strings only; PlaylistStore writes them as one JSON object and reads them back
     * with getString.
     */
    public Map<String, String> extras = new HashMap<String, String>();
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public Ordering ordering = Ordering.MANUAL;
    public String detailActivityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistStore, so a loaded playlist always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 for an empty list. setCurrentIndex does not check the range, so any value can be stored
     * and getItem then returns null.
     */
    private int currentIndex;
    // The play order while shuffling: track indexes, the current track first.
    private int[] shuffleOrder;

    /**
     * Keeps the given list itself, not a copy; Builder and fromJson both pass a new list that
     * nothing else refers to.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when the screen's arrays hold a podcast feed, which the playlist manager must expand
     * into episodes.
     */
    public static boolean hasTrackResources(Context context, int typesResId, int filesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            // i < files.length guards arrays of different lengths, and an empty file entry does
            // not count as a feed.
            if (TYPE_PODCAST.equals(types[i]) && i < files.length && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Track comparisons are strict: isSameTracks compares every track in order.
     */
    public static boolean isStrictComparison() {
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any index out of range, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUrl(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index) {
        final String url = getTrackUrl(index);
        // An out-of-range index or a track with a null or empty URL is not playable.
        return url != null && url.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even in an empty playlist where currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching follows AudioItem.isSameTrack; with duplicates the first matching index
            // wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing, not even a track whose URL is null; the first equal URL
            // wins.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same tracks in the same order; false for null.
     */
    public boolean isSameTracks(Playlist other) {
        // The size check comes first, so lists of different lengths are rejected without comparing
        // any tracks.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The very same playlist object.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Reference equality: two playlists loaded from the same file are not the same playlist.
        return this == other;
    }

    /**
     * True when every track of other is also in this playlist.
     */
    public boolean containsTracks(Playlist other) {
        if (other == null) {
            return false;
        }
        // Order and duplicates are ignored: with this playlist as [A, B, C], other as [C, A] gives
        // true, because each track only has to match some track here.
        for (AudioItem item : other.items) {
            if (indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order, starting with the current track. The tracks themselves keep
     * their places, so the list a screen shows does not change.
     */
    public void shuffle() {
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // Example: with 4 tracks and currentIndex 2, the list first holds 0, 1 and 3, is
            // shuffled, and then 2 is put in front.
            if (i != currentIndex) {
                order.add(i);
            }
        }
        // A new Random on every call, so each shuffle gives an independent order.
        Collections.shuffle(order, new Random());
        // With an invalid current index such as -1, every index is shuffled and none is forced
        // first.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end the playlist starts again when it
     * repeats all tracks or the user asked for the next track; otherwise it stays and returns
     * false.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty playlist returns false and leaves currentIndex unchanged.
        if (items.isEmpty()) {
            return false;
        }
        final int[] order = playOrder();
        // positionOf gives -1 when the current index is not in the order, for example -1, so
        // position + 1 is 0 and advance moves to the first track in play order.
        final int position = positionOf(order, currentIndex);
        // Example: sequential play of 3 tracks at index 2 gives position 2, and 3 is not below 3,
        // so the end-of-list rule below decides.
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        // Only ALL_TRACKS or a MANUAL request wraps to the first track; with COMPLETED, every
        // other repeat mode stops at the last track and returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final int[] order = playOrder();
        final int position = positionOf(order, currentIndex);
        // Position 0 wraps to the last track, and so does -1 (current track not found), because -1
        // > 0 is false. A non-empty playlist always returns true.
        currentIndex = position > 0 ? order[position - 1] : order[order.length - 1];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // This is where the first switch to SHUFFLE gets its order; an order of the right
            // length is kept even if the tracks behind it changed.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A new identity order, for example [0, 1, 2] for three tracks, on every call.
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // -1 when the index is absent; advance and previous both count on this value.
        return -1;
    }

    /**
     * Builds a playlist from the screens' four parallel arrays (files, titles, descriptions,
     * types). A "podcast" entry is a feed URL: its episodes are fetched and added as remote
     * tracks. The build can be cancelled from another thread.
     */
    public static class Builder {
        public String playlistId;
        public String title;
        public String description;
        // Becomes the playlist's folder.
        public String path;
        public String language;
        public String category;
        public int version;
        public String author;
        public String imageUrl;
        public Map<String, String> extras = new HashMap<String, String>();
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public Ordering ordering = Ordering.MANUAL;
        public String detailActivityClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because the loops here read it while cancel may write it from another thread.
         */
        private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;

        public Builder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public Builder addTracksFromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry, in order. A feed that can't be fetched or read fails the
         * builder, and build() then returns null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once finished, failed or cancelled, further calls add nothing, so a builder that is
            // done cannot be reused.
            if (state != PlaylistStore.LoaderState.PENDING && state != PlaylistStore.LoaderState.RUNNING) {
                return this;
            }
            state = PlaylistStore.LoaderState.RUNNING;
            // Cancellation is checked before each entry, and tracks already added stay. The loop
            // runs over files' length, so the other three arrays must be at least as long.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (TYPE_PODCAST.equals(types[i])) {
                    try {
                        addFeed(files[i], titles[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // The first failing feed stops all remaining entries; tracks already added
                        // are kept, but build then returns null.
                        fail();
                        return this;
                    }
                } else {
                    // The type text is uppercased to an AudioItem.Type name, for example "remote"
                    // gives REMOTE; an unknown name makes valueOf throw IllegalArgumentException
                    // out of addTracks.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US))));
                }
            }
            return this;
        }

        /**
         * Fetches the RSS feed and adds each item that has an enclosure as a remote track; the
         * feed entry's title becomes the episodes' album.
         */
        private void addFeed(String feedUrl, String feedTitle) throws IOException, XmlPullParserException {
            // For an HTTP error status, getInputStream throws an IOException, which fails the
            // builder through addTracks.
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                final InputStream in = connection.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType();
                     event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        final String name = parser.getName();
                        // Tags before the first item, such as the channel's own title, are skipped
                        // because episode is still null.
                        if ("item".equals(name)) {
                            episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                            episode.album = feedTitle;
                        } else if (episode != null) {
                            if ("enclosure".equals(name)) {
                                // A missing url attribute leaves the URL null, and the episode is
                                // then dropped when its item ends.
                                episode.url = parser.getAttributeValue(null, "url");
                            } else if ("title".equals(name)) {
                                // nextText reads the element's text and leaves the parser on its
                                // END_TAG, so the loop's next() carries on after the element.
                                episode.title = parser.nextText();
                            } else if ("description".equals(name)) {
                                episode.description = parser.nextText();
                            } else if ("pubDate".equals(name)) {
                                episode.date = parser.nextText();
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // Only items that carry a non-empty enclosure URL become tracks.
                        if (episode.url != null && episode.url.length() > 0) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * A cancel is never turned into a failure. The lock is shared with cancel and build, so no
         * change can slip in between the check and the write.
         */
        private synchronized void fail() {
            if (state != PlaylistStore.LoaderState.CANCELLED) {
                state = PlaylistStore.LoaderState.FAILED;
            }
        }

        /**
         * The playlist, or null when a feed failed or the build was cancelled.
         */
        public Playlist build() {
            synchronized (this) {
                // A second build after FINISHED passes this check too and returns another new
                // playlist.
                if (state == PlaylistStore.LoaderState.FAILED || state == PlaylistStore.LoaderState.CANCELLED) {
                    return null;
                }
                // After this point cancel and fail no longer change the state.
                state = PlaylistStore.LoaderState.FINISHED;
            }
            // The track list is copied, but extras is handed over as the same map, so changes to
            // the builder's extras afterwards also show in the playlist.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.folder = path;
            playlist.language = language;
            playlist.category = category;
            playlist.version = version;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.extras = extras;
            playlist.loadMode = loadMode;
            playlist.ordering = ordering;
            playlist.detailActivityClassName = detailActivityClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public synchronized void cancel() {
            // Only a pending or running build can be cancelled; the running loops stop at their
            // next check.
            if (state == PlaylistStore.LoaderState.PENDING || state == PlaylistStore.LoaderState.RUNNING) {
                state = PlaylistStore.LoaderState.CANCELLED;
            }
        }

        public boolean isPending() {
            return state == PlaylistStore.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoaderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files folder, with the time it was saved,
     * and loads it back.
     */
    public static class PlaylistStore {

        public enum LoaderState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        // Set to CANCELLED by the playlist managers from another thread.
        public volatile LoaderState state = LoaderState.PENDING;
        // When the loaded file was saved, in milliseconds since the epoch.
        public long savedTime;

        /**
         * Set by the constructor or by a successful load; load leaves it unchanged when cancelled
         * or failed.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * The playlist read by load, or the one given to save.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is not a saved playlist leaves
         * the store FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Stays CANCELLED if a cancel came first. An IOException from opening or reading the
            // file leaves the state RUNNING.
            setState(LoaderState.RUNNING);
            final String text;
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // A cancel stops reading at once; the partial text is never parsed, because of the
                // check below.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded as UTF-8 to match the bytes save writes.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            // The state stays CANCELLED, and the playlist and savedTime keep their old values.
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text);
                savedTime = json.getLong("savedTime");
                playlist = fromJson(json.getJSONObject("playlist"));
                setState(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(LoaderState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            final String text;
            try {
                // savedTime is updated before serializing, so it changes even when the write below
                // fails.
                savedTime = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put("savedTime", savedTime);
                json.put("playlist", toJson(playlist));
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // An IOException while opening or writing the file leaves the state RUNNING.
            setState(LoaderState.FINISHED);
        }

        // A cancel from another thread is kept.
        private synchronized void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("folder", playlist.folder);
            json.put("language", playlist.language);
            json.put("category", playlist.category);
            json.put("version", playlist.version);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            // extras are written as a nested object, which fromJson requires on load.
            json.put("extras", new JSONObject(playlist.extras));
            json.put("loadMode", playlist.loadMode.name());
            json.put("ordering", playlist.ordering.name());
            json.put("detailActivityClassName", playlist.detailActivityClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The shuffle order is not saved, so a loaded shuffled playlist makes a new order on
            // its first move.
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("date", item.date);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray tracks = json.getJSONArray("tracks");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(optString(track, "url"), optString(track, "title"),
                        optString(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = optString(track, "artist");
                item.album = optString(track, "album");
                item.date = optString(track, "date");
                items.add(item);
            }
            final Playlist playlist = new Playlist(items);
            playlist.id = optString(json, "id");
            playlist.title = optString(json, "title");
            playlist.description = optString(json, "description");
            playlist.folder = optString(json, "folder");
            playlist.language = optString(json, "language");
            playlist.category = optString(json, "category");
            // version, extras and the four enum names are required; a file that lacks any of them
            // fails the load.
            playlist.version = json.getInt("version");
            playlist.author = optString(json, "author");
            playlist.imageUrl = optString(json, "imageUrl");
            final JSONObject extras = json.getJSONObject("extras");
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                playlist.extras.put(key, extras.getString(key));
            }
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            playlist.ordering = Ordering.valueOf(json.getString("ordering"));
            playlist.detailActivityClassName = optString(json, "detailActivityClassName");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Restored without a range check; an index beyond the tracks makes getCurrentItem
            // return null.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        // JSONObject.put drops null values, so an absent key reads back as null.
        private static String optString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}

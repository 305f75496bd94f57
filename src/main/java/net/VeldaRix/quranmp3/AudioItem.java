/*
 * A value object for one playlist track. Its type decides how AudioService opens the track (asset,
 * file path or URL) and whether it counts as remote. Tracks are compared by type and url only,
 * never by titles or tags. The Parcel code writes and reads the same seven fields in the same
 * order, sending the type by its enum name.
 */
package net.VeldaRix.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in bundles and intent extras, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named as in the screens' track type arrays ("asset", "local",
     * "remote", "stream").
     */
    public enum Type {
        ASSET,
        LOCAL,
        REMOTE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance; its fields are public and mutable, so a change made through one caller
     * of empty() shows in all of them.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String artist;
    public String album;
    // A year or a feed's pubDate, as written; DateParser.parse reads it.
    public String date;
    // An asset file name (under the playlist folder), a file path or an http(s) URL.
    public String url;
    public String description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that is no track, of no kind; it matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL;
    }

    /**
     * A remote file or a live stream, both fetched over http(s).
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /**
     * Remote tracks show their URL next to the title, so a shared text carries an address that
     * others can open. Asset and local paths mean nothing outside this device.
     */
    public boolean isShowingUri() {
        return isRemote();
    }

    public boolean isSameTrack(AudioItem other) {
        // Titles and tags are ignored, and an asset and a remote item with the same url are
        // different tracks.
        return other != null && type == other.type && TextUtils.equals(url, other.url);
    }

    /**
     * Null-safe: two nulls are the same track, a null and an item are not.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel exactly: url, title, description, type, artist,
        // album, date.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // A null type is written as a null string and read back as null.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill url, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            final String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a Type constant.
            item.type = type != null ? Type.valueOf(type) : null;
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

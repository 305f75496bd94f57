/*
 * Holds the counts and the song title in final fields set once in the constructor, so an instance
 * never changes after it is made. The title is read through getSongTitle.
 */
package net.VeldaRix.quranmp3;

/**
 * Status of a Shoutcast stream, as its status page reports it. A streamStatus of 0 means the
 * stream is offline. none() is one shared instance that the screens compare by reference to mean
 * "no stream info".
 */
public class ShoutcastInfo {
    /**
     * Every count is zero, so none() also reads as offline. A separately built all-zero instance
     * is not none(), because the check is by reference.
     */
    private static final ShoutcastInfo NONE = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

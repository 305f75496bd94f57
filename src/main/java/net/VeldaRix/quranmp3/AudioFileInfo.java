/*
 * Holds the four text tags read from an audio file. All fields are final and set once, and year
 * stays text exactly as the tag gives it.
 */
package net.VeldaRix.quranmp3;

/**
 * Tags of an audio file. Any of them may be null when the file has no such tag.
 */
public class AudioFileInfo {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    public AudioFileInfo(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}

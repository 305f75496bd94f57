/*
 * The three ways an episode can be started by default.
 */
package net.VeldaRix.quranmp3;

/**
 * How a podcast episode is played by default; the names are the values of the
 * DEFAULT_PLAY_MODE list preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD,
    DOWNLOAD_AND_PLAY
}

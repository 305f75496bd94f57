/*
 * Values group by phase: loading, expanding and saving each have an in-progress value, an error
 * value and more.
 */
package net.VeldaRix.quranmp3;

/**
 * The state of a playlist manager's last load, expand or save, as kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

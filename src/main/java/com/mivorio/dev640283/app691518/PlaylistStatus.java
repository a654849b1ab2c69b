package com.mivorio.dev640283.app691518;

/**
 * What a playlist manager is doing or last did. Each manager keeps it in its shared preferences
 * and sends its name with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The names are stored and broadcast, so renaming a constant changes those values.
     */
    UNKNOWN, LOADING, CANCELLED_LOADING, ERROR_LOADING, EXPANDING, CANCELLED_EXPANDING, EXPANDED,
    ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING, STALE, FRESH, NOT_FOUND
}

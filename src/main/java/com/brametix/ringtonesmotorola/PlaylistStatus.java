package com.brametix.ringtonesmotorola;

/**
 * The state of a screen's PlaylistManager, kept by name in its SharedPreferences under "STATUS"
 * and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Values are kept by name, so renaming one changes what the stored preferences hold.
     */
    UNKNOWN,
    LOADING,
    /** Loaded from a file no older than the requested maximum age. */
    FRESH,
    /** The file is older than the requested maximum age, so it was not loaded. */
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

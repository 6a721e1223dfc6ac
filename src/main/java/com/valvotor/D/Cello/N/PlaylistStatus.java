package com.valvotor.D.Cello.N;

/**
 * Status of the PlaylistManager. The manager stores it by name in shared preferences, so renaming
 * a value breaks reading a status that was already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded and not older than the allowed age. */
    FRESH,
    /** Loaded but older than the allowed age, or saved in the future. */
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

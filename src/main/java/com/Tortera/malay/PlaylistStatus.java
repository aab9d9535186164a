/*
 * Names every state a playlist can be in while it is loaded, expanded and saved; each stage has a
 * running state followed by its possible outcomes.
 */
package com.Tortera.malay;

/**
 * The playlist managers' progress through LOAD, EXPAND and SAVE. The names are stored in shared
 * preferences and read back with valueOf, so they must not be renamed.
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

package com.mivorio.dev27966.app215859;

/** Where a playlist manager's job stands; stored in preferences and broadcast by name(). */
enum PlaylistStatus {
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
    ERROR_SAVING;

    /** LOADING, EXPANDING or SAVING: a job under way, true only while a manager runs it. */
    boolean isInProgress() {
        return this == LOADING || this == EXPANDING || this == SAVING;
    }
}

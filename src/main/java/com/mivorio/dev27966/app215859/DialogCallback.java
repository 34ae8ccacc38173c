package com.mivorio.dev27966.app215859;

/**
 * Receives the tags for the track info dialog. info may be null.
 */
interface DialogCallback {
    void onTrackInfoReady(TrackInfo info);
}

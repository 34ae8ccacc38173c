package com.mivorio.dev27966.app215859;

/**
 * Tags shown in the track info dialog.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}

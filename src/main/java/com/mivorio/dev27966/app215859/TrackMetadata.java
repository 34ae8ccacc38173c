package com.mivorio.dev27966.app215859;

/**
 * One SHOUTcast status line (current listeners, stream status, peak, max, unique listeners,
 * bitrate, song title), or the tags of an asset. empty() is a single instance and stands for
 * "no metadata"; callers compare it with ==.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}

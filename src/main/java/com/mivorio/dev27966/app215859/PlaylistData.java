package com.mivorio.dev27966.app215859;

/**
 * What a Playlist and the Playlist.PlaylistExpander that builds it both carry: the id, name, modes
 * and position, and the details the playlist managers copy over when they expand a list.
 */
abstract class PlaylistData {
    String id;
    String name;
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** Position in the current track, in ms. */
    int currentPosition;
    Playlist.PlaylistSource source;
    String description;
    String imageUrl;
    String author;
    String link;
    String album;
    String info;
    int version;
    int options;
    int flags;
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    /** Copies all of the above onto another. */
    void copyTo(PlaylistData other) {
        other.id = id;
        other.name = name;
        other.shuffleMode = shuffleMode;
        other.repeatMode = repeatMode;
        other.currentPosition = currentPosition;
        other.source = source;
        other.description = description;
        other.imageUrl = imageUrl;
        other.author = author;
        other.link = link;
        other.album = album;
        other.info = info;
        other.version = version;
        other.options = options;
        other.flags = flags;
        other.files = files;
        other.titles = titles;
        other.descriptions = descriptions;
        other.trackTypes = trackTypes;
    }
}

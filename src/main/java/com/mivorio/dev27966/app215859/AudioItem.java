/*
 * Holds one playlist track and can be written to and rebuilt from a Parcel. The constructor sets
 * uri, title, description and type; artist, album and year are set afterwards. Two items count as
 * the same when uri and title match, while the shared EMPTY item never matches any item.
 */
package com.mivorio.dev27966.app215859;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. */
class AudioItem implements Parcelable {
    /** The kinds of entry in a screen's track_types array: stream, asset, remote, feed. */
    enum TrackType {
        STREAM,
        ASSET,
        REMOTE,
        FEED;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type for a token of the track_types arrays. */
        static TrackType fromToken(String token) {
            // Locale.US keeps the upper-casing independent of the device language, so "asset"
            // gives ASSET. A token with no matching constant makes valueOf throw
            // IllegalArgumentException.
            return valueOf(token.toUpperCase(Locale.US));
        }
    }

    /**
     * Its uri is null, so hasShareableUri and isDownloadable are false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

    String title;
    String artist;
    String album;
    String year;
    String uri;
    String description;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The sentinel for "no item". */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem item1, AudioItem item2) {
        if (item1 == null || item2 == null) {
            // Two nulls count as the same; a null and a non-null item do not.
            return item1 == item2;
        }
        // areSame(EMPTY, EMPTY) is false, because isSameAs rejects EMPTY on either side.
        return item1.isSameAs(item2);
    }

    boolean isSameAs(AudioItem other) {
        if (other == null || other == EMPTY || this == EMPTY) {
            return false;
        }
        return equal(uri, other.uri) && equal(title, other.title);
    }

    boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** An asset track is opened as the playlist folder + "/" + uri. */
    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return type == TrackType.REMOTE && hasShareableUri();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the fields back in exactly this order, so the two must change
        // together.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String uri = in.readString();
            String description = in.readString();
            String type = in.readString();
            // The type comes back from the name that writeToParcel wrote with type.name().
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(type));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

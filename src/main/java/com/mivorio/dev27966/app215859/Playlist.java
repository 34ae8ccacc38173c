package com.mivorio.dev27966.app215859;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, the shuffle and repeat modes and the asset folder its
 * asset tracks live in. Built by PlaylistExpander, saved and loaded by PlaylistLoader.
 */
class Playlist extends PlaylistData {
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum AdvanceReason {
        MANUAL
    }

    enum PlaylistSource {
        AUTOMATIC
    }

    /** Asset sub-folder of the asset tracks (PlaylistExpander.path). */
    String folder;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int index = -1;

    private Playlist() {
    }

    int size() {
        return items.size();
    }

    /** Null for an index outside the list. */
    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    int currentIndex() {
        return index;
    }

    /** An invalid index is ignored. */
    void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            index = i;
        }
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    boolean isCurrentIndex(int i) {
        return i == currentIndex();
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex());
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: the same id. */
    boolean matches(Playlist other) {
        return other != null && id.equals(other.id);
    }

    boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a new random order; the current track stays current. */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            index = items.indexOf(current);
        }
    }

    /** Moves the cursor back one track; before the first it wraps on ALL_TRACKS, else stays. */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        int i = index - 1;
        if (i < 0) {
            i = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        index = i;
    }

    /**
     * Moves the cursor on one track. Past the last it wraps on ALL_TRACKS and otherwise stays on
     * the last track. A MANUAL advance (the only reason) ignores ONE_TRACK.
     */
    void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        int i = index + 1;
        if (i >= items.size()) {
            i = repeatMode == RepeatMode.ALL_TRACKS ? 0 : items.size() - 1;
        }
        index = i;
    }

    /** True when a track type needs network expansion (a feed entry is listed). */
    static boolean isExpandable(Context context, int typesArray, int filesArray) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArray);
        String[] files = res.getStringArray(filesArray);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before a service/list merge; nothing depends on it. */
    static void prepareForMerge() {
    }

    /**
     * Builds a Playlist: from a screen's four parallel string-arrays (fromResources, no network)
     * or, on a manager's worker thread, with each feed entry replaced by its episodes (expand).
     */
    static class PlaylistExpander extends PlaylistData {
        private enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED
        }

        /** The asset folder; becomes the playlist's folder. */
        String path;
        int currentIndex = -1;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel string-arrays as they are; feeds are not fetched. */
        PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descriptionArray = res.getStringArray(descriptions);
            String[] typeArray = res.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(fileArray[i], titleArray[i], descriptionArray[i],
                        AudioItem.TrackType.fromToken(typeArray[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, each feed entry replaced by the episodes of
         * that podcast feed. Blocks on the network; stops when cancelled. A feed that cannot be
         * read fails the expansion (build then returns null).
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                state = State.DONE;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
            return this;
        }

        /** Adds each item of an RSS feed that has an enclosure: its url, title and description. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String title = null;
                String url = null;
                String description = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            title = null;
                            url = null;
                            description = null;
                        } else if ("title".equals(tag)) {
                            title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && url != null) {
                        items.add(new AudioItem(url, title, description, AudioItem.TrackType.REMOTE));
                    }
                    event = parser.next();
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist; null when expand failed. Without tracks it is a track-less shell. */
        Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            copyTo(playlist);
            playlist.folder = path;
            playlist.items.addAll(items);
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        /** Called from the main thread; the running expand stops at its next step. */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }

    /** Saves and loads a playlist as JSON in the app's private files, with its save time. */
    static class PlaylistLoader {
        enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** The main thread sets CANCELLED to drop a load; load keeps it. */
        volatile LoadState state = LoadState.PENDING;
        /** Save time in ms, as stored in the file. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. FileNotFoundException when there is none, other IOExceptions when it
         * cannot be read; a file that is not a saved playlist leaves the state FAILED. A cancelled
         * loader stays CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    DownloadHelper.copy(in, bytes);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                setState(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                setState(LoadState.FAILED);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        private void setState(LoadState next) {
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        /** The loaded playlist, null before a successful load. */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex());
            json.put("currentPosition", playlist.currentPosition);
            if (playlist.source != null) {
                json.put("source", playlist.source.name());
            }
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("album", playlist.album);
            json.put("info", playlist.info);
            json.put("version", playlist.version);
            json.put("options", playlist.options);
            json.put("flags", playlist.flags);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentPosition = json.getInt("currentPosition");
            String source = json.optString("source", null);
            playlist.source = source == null ? null : PlaylistSource.valueOf(source);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            playlist.album = json.optString("album", null);
            playlist.info = json.optString("info", null);
            playlist.version = json.getInt("version");
            playlist.options = json.getInt("options");
            playlist.flags = json.getInt("flags");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}

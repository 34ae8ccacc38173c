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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, the shuffle and repeat modes and the asset folder its
 * asset tracks live in. Built by PlaylistExpander, saved and loaded by PlaylistLoader.
 */
class Playlist {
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

    /** Type token of an entry that is replaced by the episodes of a podcast feed. */
    static final String TYPE_FEED = "feed";

    String id;
    String name;
    /** Asset sub-folder of the asset tracks (PlaylistExpander.path). */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Position in the current track, in ms. */
    int currentPosition;
    PlaylistSource source;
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
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: the same id. */
    boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        return id == null ? other.id == null : id.equals(other.id);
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
     * the last track. A MANUAL advance ignores ONE_TRACK.
     */
    void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(index)) {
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
            if (TYPE_FEED.equalsIgnoreCase(types[i].trim())) {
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
    static class PlaylistExpander {
        private enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED
        }

        String path;
        String id;
        String name;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex = -1;
        int currentPosition;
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
                items.add(new AudioItem(fileArray[i], at(titleArray, i), at(descriptionArray, i),
                        AudioItem.TrackType.fromToken(at(typeArray, i))));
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
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(at(types, i));
                    if (type == AudioItem.TrackType.FEED) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                state = State.DONE;
            } catch (IOException e) {
                e.printStackTrace();
                state = State.FAILED;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
            return this;
        }

        /** Reads an RSS feed: each item's title, enclosure url and description. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String title = null;
                String url = null;
                String text = null;
                boolean inItem = false;
                StringBuilder description = new StringBuilder();
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = null;
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = null;
                            url = null;
                            description.setLength(0);
                        } else if (inItem && "enclosure".equals(tag)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                        text = text == null ? parser.getText() : text + parser.getText();
                    } else if (event == XmlPullParser.END_TAG && inItem) {
                        if ("title".equals(tag)) {
                            title = text == null ? null : text.trim();
                        } else if ("description".equals(tag) && text != null) {
                            description.append(text.trim());
                        } else if ("item".equals(tag)) {
                            inItem = false;
                            if (url != null) {
                                items.add(new AudioItem(url, title, description.toString(), AudioItem.TrackType.REMOTE));
                            }
                        }
                        text = null;
                    }
                    event = parser.next();
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /** The playlist; null when expand failed. Without tracks it is a track-less shell. */
        Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.folder = path;
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.currentPosition = currentPosition;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.album = album;
            playlist.info = info;
            playlist.version = version;
            playlist.options = options;
            playlist.flags = flags;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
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

        /** The main thread sets CANCELLED to stop a load. */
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
         * cannot be read; a file that is not a saved playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            try {
                FileInputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
                return;
            }
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                String text;
                try {
                    JSONObject json = new JSONObject();
                    json.put("timestamp", timestamp);
                    json.put("playlist", toJson(playlist));
                    text = json.toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            state = LoadState.DONE;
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
                track.put("type", item.type == null ? null : item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.folder = string(json, "folder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentPosition = json.optInt("currentPosition");
            String source = string(json, "source");
            playlist.source = source == null ? null : PlaylistSource.valueOf(source);
            playlist.description = string(json, "description");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.author = string(json, "author");
            playlist.link = string(json, "link");
            playlist.album = string(json, "album");
            playlist.info = string(json, "info");
            playlist.version = json.optInt("version");
            playlist.options = json.optInt("options");
            playlist.flags = json.optInt("flags");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String type = string(track, "type");
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"), string(track, "description"),
                        type == null ? null : AudioItem.TrackType.valueOf(type));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}

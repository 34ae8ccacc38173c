/*
 * Exercises the ringtone service end to end under Robolectric by sending it the same three extras
 * the screens use and then checking the results. Each test checks the copied file in the public
 * media folder, the row written to a MediaStore fake, the system default for the chosen type, and
 * the one local broadcast that reports success or error. The fake provider and a local broadcast
 * receiver are installed in the setup method before each test. The asset and error cases use no
 * network; the remote case serves a file from a local HTTP server.
 */
package com.mivorio.dev27966.app215859;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Audio21031/playlist_215859_27966_21031";

    /**
     * MediaStore as a targetSdk 28 app sees it (legacy storage: rows name their file in _data).
     * Robolectric's own FakeMediaProvider follows scoped storage, which this app does not use.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Each inserted value set is kept in order, so a test can read back exactly what the
         * service wrote.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private LegacyMediaStore mediaStore;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY sends the service's MediaStore inserts into this
        // fake instead of Robolectric's own provider.
        mediaStore = Robolectric.buildContentProvider(LegacyMediaStore.class).create(MediaStore.AUTHORITY).get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Intent-filter matching requires each category of the intent to be in the filter, so this
        // admits broadcasts tagged with the default category; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The extras as the screens put them. */
    private void handle(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread, so it is finished when
        // the call returns.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the receiver only records
        // broadcasts after this idle.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        // Precondition: no ringtone default is set, so the later check proves the service set it.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        handle(new AudioItem("chime_b.ogg", "Chime B", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime_b.ogg");
        assertTrue(copy.isFile());
        try (InputStream asset = context.getAssets().open(FOLDER + "/chime_b.ogg")) {
            // Size check only: the copy must hold as many bytes as the asset stream reports
            // available.
            assertEquals(asset.available(), copy.length());
        }
        assertEquals(1, mediaStore.rows.size());
        ContentValues row = mediaStore.rows.get(0);
        // With legacy storage, the row names its file by absolute path in the DATA column.
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // Only the requested type is changed; the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0).getAction());
    }

    @Test
    public void remoteTrackNotDownloadedIsReadFromItsAddress() throws Exception {
        File served = new File("stubs/server/audio/remote_32.ogg");
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, served.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(served.toPath(), out);
            }
        });
        server.start();
        try {
            handle(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/audio/remote_32.ogg",
                    "Remote Tone 32", null, AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // Stopping in finally ends the server even when handle throws.
            server.stop(0);
        }

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "remote_32.ogg");
        // The downloaded copy must match the served file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(served.toPath()), Files.readAllBytes(copy.toPath())));
        assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0).getAction());
    }

    @Test
    public void trackWithoutFileEndsInError() {
        // No asset with this name exists under FOLDER, so there is nothing to copy.
        handle(new AudioItem("no_such_chime.ogg", "Missing", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);

        // On failure, no default is set, no MediaStore row is written, and exactly one ERROR
        // broadcast is sent.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertTrue(mediaStore.rows.isEmpty());
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
    }
}

/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent runs a
 * fixed chain: copyToExternalStorage (which reads through openTrack), then addToMediaStore, then
 * setting the default sound. Any exception anywhere in the chain turns the result into ERROR, so
 * RINGTONE_SET goes out only after all three steps succeed.
 */
package com.mivorio.dev27966.app215859;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager
 * TYPE_*). The track is copied from the assets (AUDIO_FOLDER + "/" + uri), from the cache file
 * of a downloaded remote track or, not downloaded, from its address, to public external storage,
 * entered in MediaStore and made the default. Ends with the local broadcast RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * These strings serve both as extra keys of the request and as actions of the result
     * broadcasts.
     */
    static final String AUDIO_ITEM = "com.mivorio.dev27966.app215859.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev27966.app215859.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev27966.app215859.SetRingtoneService.ERROR";
    /** The cache file every screen switches AudioCacheService to. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // If the type extra is absent, the request is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copyToExternalStorage(item, folder, type);
            Uri uri = addToMediaStore(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent(ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        // Falls back to reading the track's address directly when no cache map is found or the
        // track is not cached.
        AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILE);
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private File copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type value other than notification or alarm is stored in the Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
            case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; break;
            default: directory = Environment.DIRECTORY_RINGTONES; break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The file is named after the last path segment of the track's uri. A file of that name
        // that already exists is overwritten, because FileOutputStream truncates it.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // The track is opened before the output file is created, so a track that cannot be opened
        // leaves no new file behind. The nested finally blocks close both streams even when the
        // copy fails.
        InputStream in = openTrack(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                DownloadHelper.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of the three flags is true. For any other type
        // value none is set, even though the file was placed in Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null result is turned into an exception so that the caller broadcasts ERROR instead of
        // setting a null default.
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }
}

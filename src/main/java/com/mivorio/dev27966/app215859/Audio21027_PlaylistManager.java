/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager broadcast. Progress is recorded as a
 * PlaylistStatus, both in the instance and in shared preferences, and other components poll it
 * through the static getStatus helpers. The loaded or expanded playlist sits in the static
 * currentPlaylist, which EXPAND and SAVE read. A load or a setCurrentPlaylist call must therefore
 * come before those actions. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running loader or expander, and the worker checks those flags after each step.
 */
package com.mivorio.dev27966.app215859;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio21027_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager.action.CANCEL";

    // Results broadcast
    public static final String BROADCAST_ERROR = "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app215859.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app215859.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev27966.app215859.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app215859.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app215859.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app215859.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app215859.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app215859.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This instance copy supplies EXTRA_STATUS in broadcasts. It is volatile because the worker
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, on the main thread, and it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The running loader and expander are kept in these fields so that onStartCommand and
     * onDestroy can flag them from the main thread while the worker is busy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * True while a manager instance exists. A status left at LOADING, EXPANDING or SAVING with no
     * manager running (a failed load, a process death) would block every later load.
     */
    private static volatile boolean alive;
    /**
     * This is static, so the playlist outlives the service instance. A successful load, a
     * successful expansion or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * This is set in onCreate, before any intent is handled, and every broadcast sends through it.
     */
    private LocalBroadcastManager lbm;

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * age > 0. Without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio21027_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio21027_PlaylistManager() {
        super("Audio21027_PlaylistManager");
    }

    /**
     * Returns a playlist only when the read succeeded, was not cancelled and is fresh enough. In
     * that case AudioService is also notified before the playlist is returned. Every other path
     * returns null and leaves the outcome in the status.
     */
    private Playlist loadPlaylist(String filename, long age) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long loadStartedAt = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled read leaves playlist null and the status unchanged; a failed one
                // sets ERROR_LOADING.
                if (!playlistLoader.isCancelled()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
                        // A timestamp later than the start of the load gives a negative age, which
                        // also counts as stale. Example: with an age limit of 86400000 and a
                        // timestamp two days old, ageOfList is 172800000, which is over the limit,
                        // so the result is STALE and null.
                        long ageOfList = loadStartedAt - playlistLoader.timestamp;
                        if (age > 0 && (ageOfList < 0 || ageOfList > age)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistLoader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of PLAYLIST_NOT_LOADED can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private static final String PREF_NAME = "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager";

    /**
     * Reads the persisted status and gives UNKNOWN when none has been stored. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        if (!alive && status.isInProgress()) {
            status = PlaylistStatus.UNKNOWN;
        }

        return status;
    }

    /**
     * commit writes synchronously, so the new status is on disk before the broadcast that follows.
     * A receiver that polls getStatus after a broadcast therefore sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * This and the two helpers below read the status through getStatus. A leftover in-progress
     * status from an instance that is gone becomes UNKNOWN, so they return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean flag = true;
        PlaylistStatus s = getStatus(context);
        if (s != PlaylistStatus.LOADING && s != PlaylistStatus.EXPANDING)
            flag = false;

        return flag;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean flag = true;
        PlaylistStatus s = getStatus(context);
        if (s != PlaylistStatus.EXPANDING)
            flag = false;

        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean flag = true;
        PlaylistStatus s = getStatus(context);
        if (s != PlaylistStatus.SAVING && s != PlaylistStatus.EXPANDING)
            flag = false;

        return flag;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The broadcast carries the instance status, so a receiver can tell which failure happened.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        lbm.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without any write
     * being attempted. Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING with an
     * error broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // This replaces the loader field, so a cancel from onStartCommand during the save
                // marks this save loader.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null){
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        lbm.sendBroadcast(resultIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lbm = LocalBroadcastManager.getInstance(this);
        // From here until onDestroy, getStatus reports in-progress statuses as they are stored.
        alive = true;
    }
    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // mark a write in progress as cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        // This is cleared after the workers are flagged, so later getStatus calls turn any
        // LOADING, EXPANDING or SAVING status this instance left behind into UNKNOWN.
        alive = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so even a bad request briefly
                // shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long ageInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, ageInMilliSecs);
                // Cancellation is checked after the load returns, and it covers both the instance
                // flag and the flags set on the loader or expander. A cancelled load sends an
                // error broadcast and never touches currentPlaylist.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so receivers can read
                    // it through getCurrentPlaylist as soon as they get PLAYLIST_LOADED.
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    lbm.sendBroadcast(resultIntent);
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // tells receivers why no playlist came back.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    lbm.sendBroadcast(resultIntent);
                }

                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist modifiedPlaylist = null;
                // Expansion always starts from the static currentPlaylist. Without an earlier load
                // or setCurrentPlaylist call, it fails with ERROR_EXPANDING.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String originalPlaylistId =  originalPlaylist.id;
                // All four array ids are needed. A missing extra gives the id 0, which
                // Resources.getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. In that case, if the save flag is set,
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The original's current index, repeat and shuffle modes, position and
                            // folder are copied onto the expander before expand and build run.
                            playlistExpander.currentIndex = originalPlaylist.currentIndex();
                            playlistExpander.repeatMode = originalPlaylist.repeatMode;
                            playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                            playlistExpander.currentPosition = originalPlaylist.currentPosition;
                            playlistExpander.path = originalPlaylist.folder;
                            modifiedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expansion throws away its result, so currentPlaylist still holds the
                // original.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (modifiedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(modifiedPlaylist);
                    if (modifiedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers of
                        // PLAYLIST_EXPANDED read the expanded playlist.
                        currentPlaylist = modifiedPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, modifiedPlaylist.id);
                        lbm.sendBroadcast(resultIntent);
                    }
                    // The save runs only after the EXPANDED broadcast. The status then moves on to
                    // SAVING, and after that to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(modifiedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid. When they are not,
                // this value is replaced by ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect while a
     * request is still running on the worker. super.onStartCommand still queues the CANCEL intent,
     * and its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which clears alive.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The prefix matches the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys, which have
     * no Audio21027 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app215859.Audio21027.PlaylistManager.";
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a saved playlist file, judges it
 * FRESH or STALE by its age, and publishes a fresh one as the shared current playlist. An expand
 * rebuilds that current playlist from four string-array resources and can save the result, while a
 * save writes the current playlist to a file. Each step's status is written to SharedPreferences
 * so other components can poll it, and a cancel intent stops work from the main thread.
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

/**
 * Requests are queued and handled in arrival order, except cancel, which onStartCommand handles on
 * the main thread before queueing.
 */
public class Audio21033_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with getActionPrefix(); the extra keys below use a
     * shorter prefix and do not.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev27966.app215859.Audio21033.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev27966.app215859.Audio21033.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev27966.app215859.Audio21033.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev27966.app215859.Audio21033.PlaylistManager.action.SAVE";

    private static final String ACTION_ERROR = "com.mivorio.dev27966.app215859.Audio21033.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app215859.Audio21033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev27966.app215859.Audio21033.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app215859.Audio21033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev27966.app215859.Audio21033.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app215859.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app215859.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app215859.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app215859.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app215859.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev27966.app215859.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app215859.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app215859.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFERENCES_NAME = "com.mivorio.dev27966.app215859.Audio21033.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static so the playlist outlives each short-lived service instance; a load or expand sets it,
     * and expand and save read it, so an expand or save needs an earlier successful load or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so the main thread's cancel and onDestroy see the object the worker is using; a
     * save also replaces this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * True while a manager instance exists. A status left at LOADING, EXPANDING or SAVING with no
     * manager running (a failed load, a process death) would block every later load.
     */
    private static volatile boolean alive;

    public Audio21033_PlaylistManager() {
        super("Audio21033_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The persisted value wins over the UNKNOWN default only when the key exists; the alive check
     * below then downgrades a LOADING, EXPANDING or SAVING value left by a manager that is gone.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        if (!alive && status.isInProgress()) {
            status = PlaylistStatus.UNKNOWN;
        }

        return status;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its age, unlike an intent
     * with no max-age extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio21033_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, so a caller polling either
        // sees the expand as busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Returns the loaded playlist only when the file is read, not cancelled, not failed and young
     * enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long time = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader was cancelled, the status stays LOADING; if it failed, it becomes
                // ERROR_LOADING. Null is returned in both cases.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timestamp = loader.timestamp;
                    // Age is measured from the moment before reading: with time 10,000 and a
                    // stored timestamp of 4,000 the age is 6,000, so a max age of 5,000 gives
                    // STALE and 0 gives FRESH.
                    long age = time - timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age.
                    if ((maxAgeMilliseconds <= 0L) ||
                                                      ((age >= 0L) &&
                                                      (age <= maxAgeMilliseconds))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no current playlist, fails at once with ERROR_SAVING and an
        // error broadcast carrying no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // The loader field is replaced with one wrapping the playlist, and onDestroy leaves it
            // running while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Uses commit rather than apply so the value is on disk before the next step; a getStatus call
     * from another component right after sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the failure status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Raised here and cleared in onDestroy so getStatus can tell a live in-progress status
        // from one left behind.
        alive = true;
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled by marking its state, but a save is left to finish so a file
        // is not cut off mid-write.
        if (loader != null && status != PlaylistStatus.SAVING &&
                                         (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        alive = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // moves through it.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent carries no
                // max-age extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel that came during the load, or a cancelled expander from an earlier
                // expand, turns the result into CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                                 (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries whatever status the load ended with: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        // Listeners get the filename and the status, so they can tell a stale file
                        // from a missing or unreadable one.
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees it.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by the last load or expand, not on anything
                // in the intent.
                Playlist playlist = currentPlaylist;

                // If we are not able to expand the playlist, just return. We can't really do
                // anything.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // Get parameters that tell us which arrays to use.

                int currentPlaylistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int currentPlaylistTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int currentPlaylistDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int currentPlaylistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean persist = false;
                Playlist expanded = null;

                // Only an explicit empty filename turns saving off; with no filename extra the
                // flag is still read, and a true flag then reaches savePlaylist with null, which
                // ends in ERROR_SAVING.
                if (!"".equals(newPlaylistFilename)) {
                    persist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is built from the current playlist's id and name, and
                            // the lines below copy its author, image, description, info and
                            // folder, so only the track list comes from the resources.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {

                                String[] files =
                                        res.getStringArray(currentPlaylistFilesId);
                                String[] titles =
                                        res.getStringArray(currentPlaylistTitlesId);
                                String[] descriptions =
                                        res.getStringArray(currentPlaylistDescriptionsId);
                                String[] trackTypes =
                                        res.getStringArray(currentPlaylistTrackTypesId);

                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                expander.path = playlist.folder;

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // The expander can be cancelled from the main thread while expand runs; that
                // outcome wins over any result it returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    Intent resultIntent;
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then the expanded playlist replaces the
                        // current one and its id is broadcast.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        if (persist) {
                            // Runs on this same worker thread, so the status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, newPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;

                // Saves whatever playlist is current when this request is reached in the queue.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel reaches the loader or expander
     * while the worker thread is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service after the running request returns, and onDestroy then
                // clears alive; the cancel intent is still queued by the call below, where it does
                // nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

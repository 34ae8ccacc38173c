/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request first records an in-progress status;
 * setStatus keeps the status both in a field and in shared preferences, so the static helpers can
 * read it from any context. A loaded or expanded playlist becomes the static currentPlaylist,
 * which later EXPAND and SAVE requests work on, so an EXPAND needs a prior successful LOAD or a
 * setCurrentPlaylist call. CANCEL acts as soon as it arrives, in onStartCommand, by flagging the
 * running loader and expander and stopping the service.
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

public class Audio21028_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
     * nothing resets it for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced per load or save and reached from onStartCommand and onDestroy on the main thread,
     * so cancellation can flag the loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read the outcome from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * True while a manager instance exists. A status left at LOADING, EXPANDING or SAVING with no
     * manager running (a failed load, a process death) would block every later load.
     */
    private static volatile boolean alive;

    public Audio21028_PlaylistManager() {
        super("Audio21028_PlaylistManager");
    }

    /**
     * The max age is 0, which loadPlaylist treats as accepting a stored playlist of any age. The
     * DAY_IN_MILLIS default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.action.LOAD", null, context, Audio21028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the stored copy
     * is fresh enough. The AudioService is notified from here, before onHandleIntent checks for
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            // The clock is read before loading, so the time the load takes does not count toward
            // the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null and leaves the status as the caller set it; a
            // failed one sets ERROR_LOADING.
            if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                // For example, with the default max age of 86,400,000 ms and a playlist saved two
                // days earlier, age is 172,800,000 and the status becomes STALE. A timestamp later
                // than now gives a negative age, which is STALE unless the max age is
                // non-positive.
                long age = now - this.loader.timestamp;
                // A non-positive max age accepts a stored playlist of any age.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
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
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the key prefix minus its trailing dot, and must match the
        // name used in setStatus.
        SharedPreferences prefs = context.getSharedPreferences(getPrefsKeyPrefix().substring(0, getPrefsKeyPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        // valueOf throws if the stored text is not a constant name; setStatus only ever writes
        // names.
        PlaylistStatus stored = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        // With no live instance, an in-progress value is left over and is reported as UNKNOWN so
        // that new requests are not blocked.
        if (!alive && stored.isInProgress()) {
            return status;
        }
        return stored;
    }

    public static String getPrefsKeyPrefix() {
        return "com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.";
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error broadcast,
     * and so does an IOException. Only a completed save returns early with SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isBlank = playlist == null || filename == null || "".equals(filename);
        if (!isBlank) {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing; while the status is SAVING,
            // onDestroy leaves it uncancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preference write so that broadcastError, called right after,
     * sends the new status. commit writes synchronously, so getStatus sees the value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getPrefsKeyPrefix().substring(0, getPrefsKeyPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus first; each call site
     * here does so. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go through getStatus, so an in-progress status left behind with no live
     * instance counts as false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        // Paired with onDestroy, which sets it false; getStatus relies on this flag to tell a live
        // in-progress status from a stale one.
        alive = true;
    }

    @Override
    public void onDestroy() {
        // A running or pending load is flagged as cancelled unless a save is in progress, so a
        // save is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        alive = false;
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread with one queued intent at a time. Each branch
     * sets an in-progress status first, so the is... helpers report the work while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent newIntent;
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME");
                // This DAY_IN_MILLIS default applies only when the LOAD intent was not built by
                // createLoadIntent, which always sets the extra.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load because CANCEL can arrive on the main
                // thread at any point while loadPlaylist runs; a playlist that was already loaded
                // is then dropped.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory("android.intent.category.DEFAULT");
                    // Set before the broadcast so receivers that call getCurrentPlaylist get the
                    // playlist they are being told about.
                    currentPlaylist = playlist;
                    newIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", filename);
                    newIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(newIntent);
                    return;
                } else {
                    newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    newIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.STATUS", this.status.name());
                    newIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(newIntent);
                    return;
                }
            } else if ("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // EXPAND works only on a playlist already made current by a load, an expand or
                // setCurrentPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now so the error broadcasts name the playlist that was being expanded.
                String currentPlaylistId = playlist.id;
                // All four resource ids are needed; each one is passed to getStringArray below.
                int filesResId = intent.getIntExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String originalFilename = intent.getStringExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME");
                // The save runs only when the flag is true and the filename is not empty; a
                // missing filename (null) still passes this check, and savePlaylist then ends in
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(originalFilename) && intent.getBooleanExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist newPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander copies the playlist's id, name, folder, shuffle and repeat
                        // modes and its current index and position, so the expanded playlist keeps
                        // the same identity and playback place.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        this.expander.path = playlist.folder;
                        this.expander.shuffleMode = playlist.shuffleMode;
                        this.expander.repeatMode = playlist.repeatMode;
                        this.expander.currentIndex = playlist.currentIndex();
                        this.expander.currentPosition = playlist.currentPosition;
                        newPlaylist = this.expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).build();
                    }
                }
                // A cancel that arrives during expansion discards the result even if build
                // returned one.
                if (this.expander != null && this.expander.isCancelled()) {
                    newPlaylist = null;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The status is EXPANDED before the AudioService and receivers hear of it; an
                    // optional save then moves it to SAVING and on to SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = newPlaylist;
                    newIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    this.broadcaster.sendBroadcast(newIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, originalFilename);
                        return;
                    }
                    return;
                } else if (this.expander == null || !this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
            } else if ("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its input is usable, or goes straight to
                // ERROR_SAVING when currentPlaylist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels again where needed and clears alive.
            stopSelf();
        }
        // The CANCEL intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts that carry a status
 * name, a filename and a playlist ID. Each step records its PlaylistStatus both in the status
 * field and in a private preferences file, so readStatus and the is* helpers can check progress
 * from outside the service. A successful load or expand replaces the static currentPlaylist, which
 * a later EXPAND uses as its base and a SAVE writes out, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it marks the
 * active loader or expander cancelled, and the worker checks those flags after each long step.
 */
package com.mivorio.dev27966.app215859;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Instance fields live only as long as this service instance, while currentPlaylist is static and
 * outlives it.
 */
public class Audio21032_PlaylistManager extends IntentService {

    // Prefix prepended to all actions and Intent extra keys
    private static final String ACTION_PRE = "com.mivorio.dev27966.app215859.";
    /**
     * Prefix for actions and broadcasts; the extra keys below use only ACTION_PRE, so they have no
     * class part.
     */
    private static final String AP = ACTION_PRE + "Audio21032.PlaylistManager.";

    private static final String ACTION_LOAD =       AP + "action.LOAD";
    private static final String ACTION_EXPAND =     AP + "action.EXPAND";
    private static final String ACTION_SAVE =       AP + "action.SAVE";
    private static final String ACTION_CANCEL =     AP + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =     AP + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = AP + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =   AP + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =      AP + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =               AP + "broadcast.ERROR";

    /**
     * Extra keys are shared between incoming intents and outgoing broadcasts; FILENAME, for
     * example, is read from LOAD, EXPAND and SAVE and is echoed back in the LOADED, NOT_LOADED,
     * SAVED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME =                ACTION_PRE + "PlaylistManager.extra.FILENAME";

    /**
     * Array resource IDs for EXPAND; each one must be supplied, since a missing extra reads as 0
     * and that 0 is still passed to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =            ACTION_PRE + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =           ACTION_PRE + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =     ACTION_PRE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =      ACTION_PRE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is not empty; see the save flag in the EXPAND branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =    ACTION_PRE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * A value of zero or less turns off the age check in loadPlaylist; an absent extra defaults to
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =       ACTION_PRE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =             ACTION_PRE + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =                  ACTION_PRE + "PlaylistManager.extra.STATUS";

    // Preference file and its keys
    private static final String PREFS_FILE = ACTION_PRE + "Audio21032.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(), which readStatus parses back with valueOf, so renaming an enum
     * constant makes valueOf throw for old stored values.
     */
    private static final String PREF_STATUS = "STATUS";

    // Latest loaded or expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcasts copy its name at send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Local broadcasts stay inside this app's process; the manager is set in onCreate, so no
     * broadcast can go out before that.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set by a CANCEL in onStartCommand and not cleared anywhere in this class, so once set it
     * stays true for the rest of this instance and makes each later LOAD or EXPAND end as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The loader or expander the worker is using, kept in a field so the main thread can mark it
     * cancelled; savePlaylist replaces loader with its own.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * True while a manager instance exists. A status left at LOADING, EXPANDING or SAVING with no
     * manager running (a failed load, a process death) would block every later load.
     */
    private static volatile boolean alive;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio21032_PlaylistManager() {
        super("Audio21032_PlaylistManager");
    }

    /***********************************************************************************************
     * Public methods for clients
     **********************************************************************************************/

    public static String getActionPrefix() {
        // Covers actions and broadcasts but not extra keys, which start only with ACTION_PRE.
        return AP;
    }

    /**
     * Create intent for LOAD action. Client must still pass this intent to Context.startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio21032_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a playlist loaded through this intent
        // is never reported as STALE.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    /***********************************************************************************************
     * Static library methods
     **********************************************************************************************/

    /** Read last saved status from shared preferences. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key or a null preferences object gives UNKNOWN.
            if (prefs.contains(PREF_STATUS)) {
                String s = prefs.getString(PREF_STATUS, defaultStatus.name());
                PlaylistStatus stored = PlaylistStatus.valueOf(s);
                // isInProgress decides which statuses count as leftovers; with alive false, a
                // stored SAVING reads back as UNKNOWN, while a stored SAVED is returned as it is.
                if (!alive && stored.isInProgress()) {
                    return defaultStatus;
                }
                return PlaylistStatus.valueOf(s);
            }
        }
        return defaultStatus;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /***********************************************************************************************
     * Library use API
     **********************************************************************************************/

    /**
     * Returns the latest loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio21032_PlaylistManager.currentPlaylist = playlist;
    }


    /****************************************************************
     * Service lifecycle methods.
     ***************************************************************/

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Lets readStatus accept in-progress statuses while this instance exists; onDestroy clears
        // it.
        alive = true;
    }

    @Override
    public void onDestroy() {
        // Cancel loader unless it is saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The status test skips this while status is SAVING, so a save finishes rather than
            // being cut short; the state is set on the field directly, so the checks after load()
            // see the loader as cancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Cleared before super.onDestroy, so from then on readStatus ignores in-progress statuses
        // left in preferences.
        alive = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so even an empty filename briefly shows as
                // loading before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checks the CANCEL flag, the loader, and any expander left from an earlier
                    // EXPAND in this instance; a cancelled load reports CANCELLED_LOADING through
                    // the error broadcast with the filename but no playlist ID.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success, so a failed load keeps the previous playlist
                        // for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        // Save filename just so we can make sure we have a listener for the playlist ID returned
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else {
                        // Not found, stale or failed: report the status to the client
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status holds whatever loadPlaylist stored for a null
                        // result: NOT_FOUND, STALE or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // There is only one error to report to the client
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Base the expanded playlist on the current playlist
                Playlist basedOnPlaylist = currentPlaylist;
                // With no prior load or setCurrentPlaylist there is nothing to expand, and the
                // error broadcast then carries neither a filename nor an ID.
                if (basedOnPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts below still name the base playlist.
                String playlistID = basedOnPlaylist.id;

                // Get resource IDs for arrays
                int filesResId =            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =           intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =     intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =       intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
                // after the expanded broadcast has gone out.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basedOnPlaylist.id);
                    return;
                }
                else if (basedOnPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that CANCEL or onDestroy can reach it while
                        // expand() runs.
                        expander = new Playlist.PlaylistExpander(basedOnPlaylist.id, basedOnPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copies the base playlist's version, options, source, flags and
                            // folder into the expander before expand() builds the new playlist.
                            expander.version = basedOnPlaylist.version;
                            expander.options = basedOnPlaylist.options;
                            expander.source = basedOnPlaylist.source;
                            expander.flags = basedOnPlaylist.flags;
                            expander.path = basedOnPlaylist.folder;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation wins over a built playlist: a cancel during expand drops the result
                // and reports CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else if (newPlaylist != null) {
                    // The audio service is told before clients get the broadcast.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service of the expanded playlist
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the base for any later EXPAND or SAVE.
                        currentPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                    // Save after sending expanded broadcast:
                    if (save) {
                        // Moves status on to SAVING and then to SAVED or ERROR_SAVING, so EXPANDED
                        // remains the final status only when no save was asked for.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    // Reached when the expander produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point in the queue, for example the
                // result of an EXPAND queued earlier.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Handles CANCEL right away, before the intent is queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued, so a CANCEL takes
        // effect even while the worker is still busy with an earlier intent.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still handed to super below, which queues it, and
            // onHandleIntent then does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /********************************************
     * LOAD
     *******************************************/
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loading so that a CANCEL or onDestroy can mark it cancelled
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of this request.
                long timeBefore = System.currentTimeMillis();
                loader.load(this, filename);
                // open alone can end the load. A failed one sets ERROR_LOADING; a cancelled one
                // leaves LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // Age of the stored playlist. For example, a timestamp 2 hours before timeBefore
                // gives an elapsed of 7,200,000, which is within the one-day default of
                // 86,400,000, so the result is FRESH. A timestamp later than timeBefore makes
                // elapsed negative and counts as STALE unless the check is off.
                long elapsed = timeBefore - loader.timestamp;
                if (maxAgeMillisecs <= 0l || (elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
                    // FRESH is stored only after toPlaylist returns, and AudioService learns of
                    // the playlist before the LOADED broadcast goes out.
                    Playlist playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Notify the audio service of the freshly loaded playlist
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }


    /********************************************
     * SAVE
     *******************************************/
    private void savePlaylist(Playlist playlist, String filename) {
        // ERROR_SAVING is reported at once for a null playlist or a null or empty filename; the
        // broadcast carries the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is stored before the loader is replaced, so onDestroy leaves this save running.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the load loader, so the field now holds the saver, which onDestroy skips while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);

            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // There is only one error to report to the client
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached only when save throws.
        broadcastError(filename, null);
    }


    /**********************************************************************************************
     * Helper methods for library
     *********************************************************************************************/

    private void setStatus(PlaylistStatus status) {
        // Both copies are updated: the field serves broadcasts and onDestroy, and the preferences
        // serve readStatus callers.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before the next step runs.
                editor.commit();
            }
        }
    }


    /**
     * Sends BROADCAST_ERROR Intent with the current status and, where given, filename and playlist ID
     * as extras.
     */
    private void broadcastError(String filename, String playlistID) {
        // Callers set the error status first, because the broadcast copies the current status.
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_ERROR);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) loadedIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(loadedIntent);
    }
}

/*
 * Runs playlist load, expand and save jobs as an IntentService. Callers queue action intents, and
 * onHandleIntent works through them one at a time on a worker thread. Each outcome is reported as
 * a local broadcast carrying the filename, the playlist ID or the status name. Progress is kept in
 * a PlaylistStatus that setStatus writes both to a field and to shared preferences, so static
 * queries such as isLoading can read it from any context. The playlist last loaded or expanded
 * sits in a static field that a save job writes out and an expand job starts from, so a load or
 * setCurrentPlaylist must come before those jobs.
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

public class Audio21030_PlaylistManager extends IntentService {

    //----------------------------------
    // Public methods
    //----------------------------------

	public static String getPrefix() {
		return "com.mivorio.dev27966.app215859.Audio21030.PlaylistManager.";
	}

    /**
     * Reads the persisted status, or UNKNOWN if none was ever written. When no manager instance is
     * alive, any status whose isInProgress is true is reported as UNKNOWN, since no job is left to
     * finish it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
    	}
    	if (!alive && status.isInProgress()) {
    		status = PlaylistStatus.UNKNOWN;
    	}
    	return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
     * accepted; an intent without this extra would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio21030_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving, so both checks report true
    	// while an expansion runs.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //----------------------------------
    // Constants
    //----------------------------------
    
    // Actions
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    
    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app215859.PlaylistManager.";
    /**
     * Extra keys use EXTRA_PREFIX, which differs from the getPrefix value used for actions and
     * broadcasts; senders and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Saved status data
	private static final String PREFS_NAME = "com.mivorio.dev27966.app215859.Audio21030.PlaylistManager";
	/**
	 * Preferences file and key where setStatus stores the status name and getStatus reads it back.
	 */
	private static final String KEY_STATUS = "STATUS";
    
    // Broadcasts

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * This broadcast carries the status that loadPlaylist left, so receivers can tell STALE,
     * NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
    //----------------------------------
    // Data
    //----------------------------------
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;	// Current loader
    private volatile Playlist.PlaylistExpander expander;	// Current expander
    private LocalBroadcastManager broadcastManager;
    /**
     * True while a manager instance exists. A status left at LOADING, EXPANDING or SAVING with no
     * manager running (a failed load, a process death) would block every later load.
     */
    private static volatile boolean alive;
    /**
     * Shared by all callers; it is replaced only after a successful load or expansion and is read
     * by save and expand jobs.
     */
    private static Playlist currentPlaylist;
	/**
	 * Never reset on this instance, so a later load or expand handled by the same instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;
    

    //----------------------------------
    // Constructor
    //----------------------------------

    public Audio21030_PlaylistManager() {
        super("Audio21030_PlaylistManager");
    }

    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// While this is true, getStatus trusts an in-progress status.
		alive = true;
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save already writing is not cut short; a
		// pending or running load is marked cancelled instead.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		alive = false;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onHandleIntent takes one intent at a time, so a cancel queued there would wait
			// behind the very job it targets. Handling it here, on the main thread, reaches the
			// running loader or expander at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent then ignores it.
		return super.onStartCommand(intent,flags,startId);
	}
	
    //----------------------------------
    // IntentService implementation
    //----------------------------------
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,filename);
            } else if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day count as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails before any loader is created.
                if ((filename == null) || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename,null);
                	return;
                }
            	Playlist playlist = loadPlaylist(filename,maxAge);
            	// Any of the three cancel signals overrides the result. Even a loaded playlist is
            	// then dropped without becoming currentPlaylist.
            	if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                	if (playlist != null) {
                		// Broadcast loaded playlist
                		if (playlist != null) {
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	currentPlaylist = playlist;
                           	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        	broadcastManager.sendBroadcast(broadcastIntent);
                		}
                	} else {
                		// Broadcast not loaded error
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                       	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                       	broadcastManager.sendBroadcast(broadcastIntent);
                	}
            	} else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename,null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // The pre-expansion playlist is kept, while currentPlaylist is replaced by the
                // expanded one.
                final Playlist loadedPlaylist = currentPlaylist;
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
            	if (playlist != null) {
            		playlistId = playlist.id;	// Remember playlist ID for error broadcasting
                    // Each resource ID defaults to 0 when its extra is missing; all four are
                    // looked up with getStringArray.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean flagSave = false;
                    // Saving after expansion is honoured only when the filename is not the empty
                    // string. A missing extra gives null, which passes this test but then makes
                    // savePlaylist report ERROR_SAVING.
                    if (!"".equals(savedFilename))
                    	flagSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the expansion began stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Expand the playlist previously loaded
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								// Carries over the loaded playlist's metadata, which the
								// expander's constructor does not take.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.description = playlist.description;
								expander.path = playlist.folder;
								playlist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
            		// Cancellation is checked first, so a cancelled expansion reports
            		// CANCELLED_EXPANDING whatever the builder returned.
            		if ((expander != null) && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else if (playlist != null) {
            			// The audio service is told before the broadcast goes out. currentPlaylist
            			// becomes the expanded playlist, and any requested save then moves the
            			// status on to SAVING and SAVED.
            			setStatus(PlaylistStatus.EXPANDED);
                		
                		// Notify the audio service
                		AudioService.onPlaylistExpanded(playlist);
                    	
                		// Broadcast expanded playlist
                		if (playlist != null) {
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	currentPlaylist = playlist;
                        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        	broadcastManager.sendBroadcast(broadcastIntent);
                		}
                		
                    	// Save playlist if asked to
                    	if (flagSave)
                    		savePlaylist(playlist,savedFilename);
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
    	}
    }

    //----------------------------------
    // Helpers
    //----------------------------------

    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	// The new loader replaces any earlier one, so cancel requests and onDestroy act on this
    	// load.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		// Starts as LOADING; the catch blocks overwrite it with the specific failure.
    		PlaylistStatus errorStatus = status;
    		try {
        		final long now = System.currentTimeMillis();
    			loader.load(this,filename);
            	// A cancelled or failed open returns null; a failed one sets ERROR_LOADING.
            	if (loader.hasFailed())
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	if (loader.isCancelled() || loader.hasFailed())
            		return playlist;
            	// Age is measured from just before loading began. With maxAge of one day
            	// (86,400,000 ms), a timestamp two days back gives an age of 172,800,000, which is
            	// over the limit, so the result is STALE. A future timestamp gives a negative age
            	// and is also STALE.
            	final long age = now - loader.timestamp;
            	if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
            		setStatus(PlaylistStatus.STALE);
            		return null;
            	}
            	playlist = loader.toPlaylist(this);
            	// FRESH is stored before the audio service is notified.
            	setStatus(PlaylistStatus.FRESH);
            	
        		// Notify the audio service
        		AudioService.onPlaylistLoaded(playlist);
            	return playlist;
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException extends IOException, so this catch must come first to
    			// yield NOT_FOUND.
    			errorStatus = PlaylistStatus.NOT_FOUND;
    		} catch (IOException e) {
    			e.printStackTrace();
    			errorStatus = PlaylistStatus.ERROR_LOADING;
    		}
            // Reached only after an exception; the normal paths return earlier.
            setStatus(errorStatus);
    	}
    	return playlist;
    }

    /**
     * Broadcasts SAVED with the filename on success. A null playlist, a null or empty filename, or
     * an IOException while writing leads to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Because the status is now SAVING, onDestroy will not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
					loader.save(this,filename);
	            	setStatus(PlaylistStatus.SAVED);
	
	            	// Broadcast playlist saved
	            	Intent intent = new Intent();
	            	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	            	intent.addCategory(Intent.CATEGORY_DEFAULT);
	            	intent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(intent);
	            	return;
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
    	}
		setStatus(errorStatus);
    	broadcastError(filename,null);
    }

    /**
     * Sets the field read by broadcasts and onDestroy, then stores the name with commit, which
     * writes synchronously before returning.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(KEY_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status name is read at send time, so each caller sets the failure status before
    	// calling this.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
           	intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
    }
    
}

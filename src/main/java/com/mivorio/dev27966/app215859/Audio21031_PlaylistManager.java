/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader and, if
 * it is fresh enough, stores the result as the shared playlist. An expand takes that shared
 * playlist, feeds it four string-array resources, replaces the shared playlist with the result and
 * may then save it. A save writes the shared playlist to a file. Each step's status is kept in a
 * field and mirrored to shared preferences so other components can poll it through the static
 * helpers, while a cancel request is caught in onStartCommand so it can reach work already
 * running.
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

public class Audio21031_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Latest status; setStatus keeps it in step with the stored preference, and broadcasts copy
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel request it stays set for the life of this instance, so later loads and
	 * expands handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * True while a manager instance exists. A status left at LOADING, EXPANDING or SAVING with no
	 * manager running (a failed load, a process death) would block every later load.
	 */
	private static volatile boolean alive;
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; an intent without that extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio21031_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; every other path returns null and leaves the reason in status. Example: with
	 * maxAgeMillis 86,400,000, a timestamp 90,000,000 ms before now gives age 90,000,000, which
	 * exceeds the limit and yields STALE; a timestamp in the future gives a negative age, also
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load so the time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the shared playlist
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException x)
			{
				// Caught before IOException, of which it is a subclass, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the name setStatus stored under "STATUS" in a private preferences file named after the
	 * action prefix without its trailing dot, or UNKNOWN if none is stored. A stored name that
	 * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		if (!alive && status.isInProgress())
		{
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.";
	}

	/**
	 * Playlist passed between requests: set by a successful load or expand, read by expand and
	 * save. Being static, it outlives any one service instance within the process.
	 */
	private static Playlist sharedPlaylist;
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * loader field is replaced by one wrapping the playlist, so a cancel request or onDestroy acts
	 * on this save loader; onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(Audio21031_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(savedIntent);
				}
				catch (IOException x)
				{
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the in-memory status and persists its name; commit writes synchronously, so
	 * readStatus in another component sees the new value as soon as this returns. The preferences
	 * name and key must match readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences pref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The ERROR broadcast carries the current status, so callers set the failure status first;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix()+"broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			errorIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null)
		{
			errorIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	public Audio21031_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio21031_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		alive = true;
	}

	/**
	 * Marks a running or pending loader cancelled unless a save is in progress, cancels a running
	 * or pending expander, and clears alive so readStatus stops reporting an in-progress status
	 * left behind.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		alive = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the single worker thread, so requests never overlap; each branch first sets an
		// in-progress status so pollers see the work before it ends.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Any cancellation wins over the load result, even when a playlist did load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null)
					{
						// Reached with status NOT_FOUND, STALE or ERROR_LOADING as set by
						// loadPlaylist, and that status travels in the broadcast.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent scanIntent = new Intent();
							scanIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
							scanIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getSharedPlaylist, matching it by the id they receive.
							Audio21031_PlaylistManager.setSharedPlaylist(playlist);
							scanIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", filename);
							scanIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(scanIntent);
						}
					}
				}
			}
			else if ((getActionPrefix()+"action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever a previous load or expand left shared; with none it
				// fails with ERROR_EXPANDING and no id.
				Playlist playlist = getSharedPlaylist();
				if (playlist != null)
				{
					// Kept so later error broadcasts report the id the request started with.
					String originalID = playlist.id;
					// A missing resource-id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename that is not empty; a null filename
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					boolean save = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} 
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's entries and
								// folder; expand then receives the four resource arrays, and build
								// produces the new playlist.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								expander.path = playlist.folder;
								expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand can arrive during expand; it is reported under
					// the original id and any result is dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalID);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// Order matters: status, AudioService, shared playlist and broadcast,
							// then the optional save, which moves status on to SAVING and then
							// SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio21031_PlaylistManager.setSharedPlaylist(expandedPlaylist);
								expandedIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}
							
							if (save)
							{
								savePlaylist(expandedPlaylist, saveFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix()+"action.SAVE").equals(action))
			{
				// Saves whatever playlist the last load or expand shared; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getSharedPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} 
			else if ((getActionPrefix()+"action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expand
	 * already running on the worker thread. The cancel intent is still passed on, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

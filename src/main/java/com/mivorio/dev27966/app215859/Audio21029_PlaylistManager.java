/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast, also recording a status in shared preferences. A load reads a file
 * through PlaylistLoader, keeps it only if it is recent enough, and makes it currentPlaylist when
 * broadcasting success. An expand builds a larger playlist from currentPlaylist plus four
 * string-array resources and can then save it. A save writes currentPlaylist to a file. Cancel
 * intents are acted on in onStartCommand on the main thread, flagging the running loader or
 * expander, which onHandleIntent checks once that work returns.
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

public class Audio21029_PlaylistManager extends IntentService
{
  private static final String NS_COMPONENT = "com.mivorio.dev27966.app215859.Audio21029.PlaylistManager.";
  private static final String ACTION_LOAD = NS_COMPONENT + "action.LOAD";
  private static final String ACTION_EXPAND = NS_COMPONENT + "action.EXPAND";
  private static final String ACTION_SAVE = NS_COMPONENT + "action.SAVE";
  private static final String ACTION_CANCEL = NS_COMPONENT + "action.CANCEL";
  private static final String BROADCAST_NS_COMPONENT = NS_COMPONENT + "broadcast.";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NS_COMPONENT + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NS_COMPONENT + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NS_COMPONENT + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NS_COMPONENT + "PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = BROADCAST_NS_COMPONENT + "ERROR";
  /**
   * Extras use this namespace, not NS_COMPONENT, so senders and receivers must use these constants
   * rather than rebuilding the names.
   */
  private static final String EXTRA_NS_COMPONENT = "com.mivorio.dev27966.app215859.PlaylistManager.extra.";
  private static final String EXTRA_STATUS = EXTRA_NS_COMPONENT + "STATUS";
  static final String EXTRA_FILENAME = EXTRA_NS_COMPONENT + "FILENAME";
  static final String EXTRA_PLAYLIST_ID = EXTRA_NS_COMPONENT + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_NS_COMPONENT + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_NS_COMPONENT + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NS_COMPONENT + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NS_COMPONENT + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NS_COMPONENT + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NS_COMPONENT + "SAVE_AFTER_EXPANDING";
  private static final String PROPS_NAME = "com.mivorio.dev27966.app215859.Audio21029.PlaylistManager";
  private static final String PROPS_PREFIX_STATUS = "STATUS";
  /**
   * Kept in memory as well as in preferences because the broadcast methods put its name into
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * These three fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Static so the playlist outlives each service instance; it is set by a successful load or
   * expand broadcast and by setCurrentPlaylist, and read by expand and save.
   */
  private static Playlist currentPlaylist;
  /**
   * True while a manager instance exists. A status left at LOADING, EXPANDING or SAVING with no
   * manager running (a failed load, a process death) would block every later load.
   */
  private static volatile boolean alive;

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    alive = true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      // Handled here because onHandleIntent would only see the cancel after the current job
      // finished. Nothing in this class clears the flag, so it stays set for the rest of this
      // instance's life.
      if(ACTION_CANCEL.equals(action))
      {
        // Cancel the corresponding action.
        cancelled = true;
        if(loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued; onHandleIntent matches no branch for it and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // The loader field also holds the loader used for saving, which is why a save in progress is
    // not cancelled here.
    if(status != PlaylistStatus.SAVING)
    {
      // It's not OK to cancel the loader when we are only in the middle of *saving* a playlist.
      if(loader != null && (loader.isRunning() || loader.isPending()))
      {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if(expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    // From now on getStatus reports any stored in-progress status as UNKNOWN.
    alive = false;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        // Written first so isLoadingOrExpanding sees LOADING while the file is read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default one day. createLoadIntent passes 0 instead.
        final long maxAgeMillisecs =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty name ends with ERROR_LOADING and an error broadcast carrying that name.
        if(filename == null || //No filename.
           "".equals(filename)) //Or empty filename.
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any one of the three cancel signals turns the outcome into CANCELLED_LOADING, even if
          // a playlist was read; in that case it was already passed to AudioService but never
          // becomes currentPlaylist.
          if(!cancelled &&
             (loader == null || !loader.isCancelled()) &&
             (expander == null || !expander.isCancelled()))
          {
            if(playlist != null)
            {
              broadcastPlaylistLoaded(playlist, filename);
            }
            else
            {
              // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the broadcast
              // carries which one.
              broadcastPlaylistNotLoaded(filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so a concurrent setCurrentPlaylist cannot swap the playlist
        // mid-expansion.
        final Playlist playlist = currentPlaylist;
        if(playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          final String playlistId = playlist.id;
          // All four ids must be supplied; a missing extra gives 0, for which getStringArray
          // throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables the save, but a null one passes and savePlaylist then
          // reports ERROR_SAVING.
          final boolean saveAfterExpanding =
            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          final Playlist newPlaylist;
          // A cancel that arrived before expansion started skips the work entirely.
          if(cancelled)
          {
            newPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            newPlaylist = playlist != null ?
                          expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId) :
                          null;
          }
          // After expansion only the expander's own cancel state is checked.
          if(expander == null || !expander.isCancelled())
          {
            if(newPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(newPlaylist);
              // The broadcast also makes newPlaylist the currentPlaylist, so a later save writes
              // the expanded version.
              broadcastPlaylistExpanded(newPlaylist);
              if(saveAfterExpanding)
              {
                // Status then moves EXPANDED to SAVING to SAVED or ERROR_SAVING.
                savePlaylist(newPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the last load or expand stored; with none, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
    }
  }

  /**
   * Returns a playlist only when the file was read and is fresh enough; every other outcome
   * returns null and is told apart by the status it sets.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
  {
    Playlist playlist = null;
    try
    {
      // Stored in the field so a cancel from onStartCommand can reach it.
      loader = new Playlist.PlaylistLoader();
      if(loader != null)
      {
        // Taken before loading so the time spent reading does not count toward the file's age.
        final long startTimeMillisecs = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load sets no status here; onHandleIntent then records CANCELLED_LOADING.
        if(!loader.isCancelled())
        {
          if(loader.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          else
          {
            // Example: start 1,000,000 and timestamp 900,000 give age 100,000, fresh against one
            // day (86,400,000). A timestamp after the start gives a negative age, which counts as
            // stale unless maxAgeMillisecs is 0 or less.
            final long fileAgeMillisecs = startTimeMillisecs - loader.timestamp;
            if(maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs))
            {
              // The file is more recent than max allowed age.
              playlist = loader.toPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(playlist);
            }
            else
            {
              // The file is too old.
              setStatus(PlaylistStatus.STALE);
            }
          }
        }
      }
    }
    catch(FileNotFoundException e)
    {
      // This catch must come before the IOException one, since FileNotFoundException is a subclass
      // and would otherwise be caught there.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch(IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Copies metadata from the given playlist into a new expander, then expands it with the four
   * resource arrays and builds the result.
   */
  private Playlist expandPlaylist(final Playlist onePlaylist, final int filesResId, final int titlesResId,
                                  final int descriptionsResId, final int trackTypesResId)
  {
    Playlist playlist = null;
    final Resources resources = getResources();
    if(resources != null)
    {
      // Stored in the field so onStartCommand and onDestroy can cancel it.
      expander = new Playlist.PlaylistExpander(onePlaylist.id, onePlaylist.name);
      if(expander != null)
      {
        final String filesArray[] = resources.getStringArray(filesResId);
        final String titlesArray[] = resources.getStringArray(titlesResId);
        final String descriptionsArray[] = resources.getStringArray(descriptionsResId);
        final String trackTypesArray[] = resources.getStringArray(trackTypesResId);
        expander.description = onePlaylist.description;
        expander.imageUrl = onePlaylist.imageUrl;
        expander.author = onePlaylist.author;
        expander.link = onePlaylist.link;
        expander.path = onePlaylist.folder;
        playlist = (expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)).build();
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if(playlist == null || //No playlist.
       filename == null || //No filename.
       "".equals(filename)) //Or empty filename.
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field for writing, so onDestroy must not cancel it while SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(playlist, filename);
        }
        catch(IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Besides broadcasting, this is where a successfully loaded playlist becomes currentPlaylist.
   */
  private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
  {
    if(playlist != null)
    {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(final String filename)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(final Playlist playlist)
  {
    if(playlist != null)
    {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(final Playlist playlist, final String filename)
  {
    if(playlist != null)
    {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
    }
  }

  /**
   * The reason travels only as the status name; filename and playlist id are added only when
   * non-null.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * commit() writes synchronously, so a getStatus call made right after sees the new value.
   */
  private void setStatus(final PlaylistStatus status)
  {
    // Persisted with commit as well so the static getStatus can read it from other components.
    this.status = status;
    final SharedPreferences props =
      getSharedPreferences(PROPS_NAME, Context.MODE_PRIVATE);
    if(props != null)
    {
      final SharedPreferences.Editor editor = props.edit();
      if(editor != null)
      {
        editor.putString(PROPS_PREFIX_STATUS, status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences props =
      contextWrapper.getSharedPreferences(PROPS_NAME, Context.MODE_PRIVATE);
    if(props != null)
    {
      if(props.contains(PROPS_PREFIX_STATUS))
      {
        // Only setStatus writes this key, always an enum name, so valueOf gets a valid constant.
        status = PlaylistStatus.valueOf(props.getString(PROPS_PREFIX_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    // Example: if the process dies during SAVING, SAVING stays stored; after restart alive starts
    // false, so UNKNOWN is returned until a new instance runs.
    if(!alive && status.isInProgress())
    {
      status = PlaylistStatus.UNKNOWN;
    }
    return status;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public Audio21029_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audio21029_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent intent =
      new Intent(ACTION_LOAD, null, context, Audio21029_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check, so any readable file loads as FRESH.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix()
  {
    return NS_COMPONENT;
  }
}

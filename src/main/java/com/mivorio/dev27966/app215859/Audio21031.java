/*
 * Drives a playlist screen: a RecyclerView of tracks with play, pause, previous, next, shuffle and
 * repeat controls that command a bound AudioService through explicit service intents. onStart
 * binds AudioService and AudioCacheService and registers local broadcast receivers, and onStop
 * undoes all of it, so service references and receivers exist only while the activity is started.
 * The playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Audio21031_PlaylistManager, which hands the result back through its static shared playlist and a
 * local broadcast. Playback state reaches the controls only when isPlayingPlaylist finds that this
 * playlist matches the service's. Repeat and shuffle modes persist in shared preferences, and
 * long-press menus set sounds after permission checks, share text, show track info and drive
 * downloads.
 */
package com.mivorio.dev27966.app215859;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev27966.app215859.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons, and as the row-click and
 * context-menu listener that PlaylistAdapter calls back with a row index.
 */
public class Audio21031 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Request code for the system write-settings screen, matched in onActivityResult. It is kept
   * apart from codes 1 to 3, which name the sound type in the storage permission request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Sound type code (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
   * outcome. -1 means nothing is pending, and every outcome path resets both fields together.
   */
  private int pendingRequest = -1;
  private int pendingTrackIndex = -1;

  /**
   * Mirrors the text last given to setTrackTitle, even when the view is missing. Several paths
   * compare it with the no_track string to decide whether a service title may replace it, and it
   * survives recreation through the saved instance state.
   */
  private String statusText;
  /**
   * Filled from the binder in onServiceConnected and cleared in onDestroy. Nearly every control
   * path checks it for null, because the connection arrives some time after onStart asks for it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Live only between the cache connection callback and onStop. isCachedFileAvailable and the
   * context menu download actions fall back to service intents when it is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds at most one tracked sync run. startCacheSync cancels the previous run before replacing
   * it, and onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Ids passed to showDialog, onCreateDialog and onPrepareDialog: one for the finished track info
   * dialog and one for the progress dialog shown while info is fetched.
   */
  static final int TRACK_INFO_DIALOG = 2;
  static final int GET_TRACK_INFO_DIALOG = 3;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the description scroll view. It is saved only while the dialog
   * shows, restored after layout in bindTrackInfoFields, and reset to 0 for each new dialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. A non-null value restored in onCreate means a fetch was
   * under way, which makes onCreate ask for a playlist load with a zero maximum age.
   */
  AudioItem trackInfoItem;
  TrackInfoTask infoTask;
  /**
   * URL that isNewHtml treats as not new. It is saved and restored under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand. It
   * gates saving in onStop and reloading in onRestart, and it survives recreation.
   */
  private boolean playlistExpandable;
  private boolean autoPlayFirst;
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * startProgressWhenReady records a spinner request made before onCreateOptionsMenu had a refresh
   * item to animate, and the menu code replays it. needRefreshAction keeps the refresh item in the
   * menu at all.
   */
  private boolean startProgressWhenReady, needRefreshAction;
  boolean showingTrackInfo;

  /**
   * Resolved once in onCreate and used only for the fallback share text when no track text can be
   * built.
   */
  int appLabelId = -1;

  private static boolean sEnabled = true;

  private Playlist playlist;
  private TextView trackTitleView, timeCurrentView, timeTotalView;
  private ImageButton playButton, pauseButton;
  private SeekBar seekBar;
  private int toolbarColor;
  /**
   * Both default to the same translucent white until applyColors replaces them. Indicators that
   * are switched off use inactiveColor, and everything else uses activeColor.
   */
  private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * serviceBound is true from onServiceConnected until disconnection or onStop. bindRequested
   * marks a bindService call not yet undone, so onStart and playTrack do not bind twice, and
   * onStop unbinds even when the connection never arrived.
   */
  private boolean serviceBound = false, bindRequested = false;

  private CacheBinding cacheConnectionHelper;

  private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareInActionBar = true;
  /**
   * Created while the activity is constructed, so posted runnables run on the thread that built
   * the activity. The track info code posts its dialog work through it.
   */
  private final Handler handler = new Handler();

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Row index from the launching intent's AutoPlayTrack extra, with -1 for none. Whichever of
   * onServiceConnected or refreshList runs first with both a playlist and a service consumes it
   * and resets it to -1.
   */
  private int autoPlayTrack = -1;


  /**
   * Reconciles the activity's playlist with the service's once the binding completes, then starts
   * any pending autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
      // The binder only carries a reference, and its get() can yield null, so every use below
      // checks audioService again.
      audioService = (AudioService) (((ServiceBinder) binder).serviceReference.get());
      serviceBound = true;
      updatePlaybackUi();

      if (audioService != null) {
        // A track that was already paused when the activity reconnects resumes the blinking time
        // label that the Paused broadcast would otherwise have started.
        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkController != null) {
            blinkController.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        final Playlist serviceList = audioService.getPlaylist();
        // An empty service gets this playlist without autoplay. A matching service list replaces
        // the local one, so the activity, the adapter and the service share one object, with one
        // current index and one state. A service playing an unrelated list is left alone.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(serviceList)) {
          playlist = serviceList;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }

        // An explicit row from the launch intent wins over autoPlayFirst, and both are cleared
        // once playback has been requested so that a reconnection does not replay.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }


      // Indicators are refreshed from the stored modes after the service is known, because
      // getRepeatMode and getShuffleMode can fall back to the service's values.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());

    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
      serviceBound = false;
    }

  };

  /**
   * Binds the cache service to its data files and then starts a sync. startCacheSync runs only
   * after both file calls, so the background task never sees the service before this setup.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
      audioCacheService = (AudioCacheService) (((ServiceBinder) binder).serviceReference.get());
      cacheBound = true;

      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.prepareLoad("Audio21031_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
      // Dropping cacheConnectionHelper here pairs it with the lost connection. cacheBound stays
      // true from onStart only while the binding exists.
      cacheBound = false;
      cacheConnectionHelper = null;
    }

  };

  /**
   * Returns "audio_event". Callers in the click paths call it and discard the result.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Keeps the controls in step with the service's state, position, title text and errors. Every
   * broadcast is ignored while this activity's playlist is not the one the service plays.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev27966.app215859.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.STATE");
        intent.getIntExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState, so the
        // service must always send a valid name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            // While preparing, the title takes the service's track title, the pause button shows,
            // blinking stops and the position resets to 0:00.
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            // The pause state shows the play button and starts blinking the current time. Any
            // other state stops the blinking.
            updatePlayButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;
          case Stopped:
            // onStop nulls seekBar, so a Stopped broadcast arriving before updatePlaybackUi runs
            // again looks the view up here.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
            updatePlayButtons(false);
            stopBlinking();
            // Clears the title after a stop unless it already shows the no_track text, which stays
            // as the idle message.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // Rows are redrawn after every state change so that the adapter can show which row plays
        // and in what state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev27966.app215859.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int position = intent.getIntExtra("com.mivorio.dev27966.app215859.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev27966.app215859.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text falls back to no_track. A non-empty text is blanked while the service is
        // stopped and the title already shows something other than no_track, so a stopped player
        // does not show a stale title.
        String text = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev27966.app215859.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }

    }

  }

  /**
   * Polls the service position once a second while it plays. A position of -1 shows 0:00, and the
   * runnable stops rescheduling itself as soon as isPlaying turns false.
   */
  private Runnable progressRunnable = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeCurrent("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }

  };

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev27966.app215859.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  /**
   * Applies results from the playlist manager service, which passes the playlist through its
   * static getSharedPlaylist slot rather than in the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the swap: true when the service has no list or plays one matching the
        // old local list. Only then does the new list replace the service's list below.
        final boolean serviceSynced = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // The user's current modes are captured first and copied onto the loaded list, so a file
        // load never overrides the shuffle and repeat choices held in preferences.
        final Playlist.RepeatMode oldRepeat = getRepeatMode();
        final Playlist.ShuffleMode oldShuffle = getShuffleMode();

        final Playlist newPlaylist = Audio21031_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeat;
          playlist.shuffleMode = oldShuffle;
          // Keeps the service's current track and state on the new list before the adapter is
          // pointed at it, so rows render the right playing row.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Only the load path saves the list here. The expand path asks the manager to save after
          // expanding through its intent extra.
          savePlaylist();
          if (serviceSynced) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null) {
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkController != null) {
                blinkController.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list exists, so the list is rebuilt from the resource arrays, which also
        // starts the refresh spinner.
        expandPlaylist();
      } else if ("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean serviceSynced = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode oldRepeat = getRepeatMode();
        final Playlist.ShuffleMode oldShuffle = getShuffleMode();

        final Playlist newPlaylist = Audio21031_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeat;
          playlist.shuffleMode = oldShuffle;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (serviceSynced) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner stops after an expansion even when the shared slot held no playlist.
        stopRefreshProgress();
      } else if ("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusString = intent.getStringExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status name not in PlaylistStatus. Only an expansion error has a
          // visible effect: it stops the spinner that expandPlaylist started.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            default:
              break;
          }
        }
      }
    }

  }

  // Hands the loaded playlist to the service, keeping the current track if the service plays a matching list.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Both callers assign playlist just before calling, so playlist and newPlaylist are the same
    // object throughout this method.
    if (audioService != null && newPlaylist != null) {
      final Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepareForMerge();
        // If the service already holds this very list, its indices are consistent and only the
        // playback state is copied. If it holds an unrelated list, the method returns and the
        // service keeps playing its own list.
        if (!serviceList.isIdentical(playlist)) {
          if (!serviceList.matches(newPlaylist)) {
            return;
          }
          // The service list's own current index is trusted only when it points, in the new list,
          // at the item the service is actually playing. Otherwise the playing item is searched in
          // the new list, first as an item and then by URI; -1 means it was not found.
          int indexInServiceList = serviceList.currentIndex();
          // Example: the service reports index 3, but row 3 of the new list is a different item
          // while the playing item sits at row 5. indexOf finds 5, and the new list's current
          // index becomes 5.
          if (indexInServiceList == -1
              || !AudioItem.areSame(newPlaylist.getItem(indexInServiceList), audioService.getCurrentItem())) {
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              indexInServiceList = newPlaylist.indexOf(item);
              if (indexInServiceList == -1) {
                indexInServiceList = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              indexInServiceList = -1;
            }
          }
          // A -1 result fails isValidIndex, so the new list keeps whatever current index it was
          // built with.
          if (newPlaylist.isValidIndex(indexInServiceList)) newPlaylist.setCurrentIndex(indexInServiceList);
        }
        // Copying the state lets rows drawn from the new list show the same playing or paused mark
        // as the service.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Runs even when the service had no list, so the service always ends up holding the new list
      // with its start position at 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Called by the info task listeners with the fetched metadata. The fields are filled and the
   * dialog shown inside a runnable posted to handler, after the progress dialog is removed.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata data) {
    // Clears the task and pending item first, so a later onSaveInstanceState no longer records a
    // fetch in progress.
    resetTrackInfoState();
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(GET_TRACK_INFO_DIALOG);
          final String nl = System.getProperty("line.separator");
          // Without metadata, the dialog shows only the item title, and the blank shoutcast text
          // hides that section.
          if (data == null || data == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            // Example: item title Radio and song title Tune give Radio, two line separators, then
            // Tune.
            if (data.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + nl + nl + data.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline from a nonzero streamStatus, then current and
            // unique listeners, peak, maximum and bitrate, each from a formatted string resource.
            trackInfoShoutcast = getString(data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, data.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, data.maxListeners) + nl +
                getString(R.string.metadata_bitrate, data.bitrate);
          }
          // Artist, album and year are always blanked on this path, so bindTrackInfoFields hides
          // those three sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          updateTrackInfoView();
          // bindTrackInfoFields only binds while showingTrackInfo is true, so the flag must be set
          // before showDialog triggers onPrepareDialog.
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewHtml(item.uri);
        }

      });
    }
  }

  void resetTrackInfoState() {
    infoTask = null;

    trackInfoItem = null;
  }

  /**
   * Starts each newly filled dialog at the top of its description.
   */
  void updateTrackInfoView() {
          trackInfoScrollY = 0;
  }

  /**
   * False for null and for the URL recorded in lastBadHtml, which makes onPrepareDialog skip the
   * stream fetch for that URL.
   */
  private boolean isNewHtml(final String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Needs a bound cache service and a non-empty name, and then checks that the file exists at the
   * path the service gives for that name.
   */
  private boolean isCachedFileAvailable(final String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * cancel(true) only flags the previous run, which checks isCancelled in its loops and skips
   * onPostExecute. The new run receives this activity and starts on the AsyncTask executor.
   */
  private void startCacheSync() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * True only when a service is bound, a local list exists and the service's list matches it. Most
   * UI paths use this as the gate before showing live playback.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Rebuilds the whole control strip from the service. The seek bar is looked up again on every
   * call because onStop drops it, and without it in the layout nothing is updated.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService != null && isPlayingPlaylist()) {
      seekBar.setEnabled(true);
      // The seek bar's maximum is the track duration, so progress values from the service and from
      // the position broadcasts share that millisecond scale.
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The service title is written only when nothing meaningful is shown, so an error or
        // status text already on screen survives a UI refresh.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getTrackTitle());
        }
        int val = audioService.getPosition();
        if (val != -1) {
          seekBar.setProgress(val);
          setTimeCurrent(TimeFormatter.format(val));
        } else {
          seekBar.setProgress(0);
          setTimeCurrent("0:00");
        }
        // An unknown duration of -1 shows as 0:00 instead of a formatted negative time.
        val = audioService.getDuration();
        setTimeTotal(val != -1 ? TimeFormatter.format(val) : "0:00");

        // Polling starts only while the service plays. Paused or stopped tracks rely on broadcasts
        // instead.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      // A fresh listener replaces the old one on every call. It ignores programmatic progress
      // changes, so only user drags seek.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
          if (fromUser && audioService != null) {
            // The service is asked to seek only while it still plays this list, but the time label
            // follows the drag either way.
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            setTimeCurrent(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }

      });

      updatePlayButtons(audioService.isPlaying());

    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setTimeCurrent("0:00");
      setTimeTotal("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      final RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Like the other setters, this looks the view up lazily and silently skips the update when the
   * layout lacks it.
   */
  private void setTimeCurrent(final String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setTimeTotal(final String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  private void setTrackTitle(final String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Stopping needs the time view because the label is forced visible again, so a blink never
   * leaves it hidden.
   */
  private void stopBlinking() {
    if (blinkController != null) {
      if (timeCurrentView != null) {
        blinkController.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Each run flips the current-time label between visible and invisible. BlinkHandler decides when
   * runs happen, and nothing flips until the label has been looked up.
   */
  private BlinkHandler blinkController = new BlinkHandler(new Runnable() {

    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }

  });

  private boolean blinkVisible = false;


  /**
   * A color of -1 means the toolbar theme's primary text color becomes activeColor, and without
   * such a theme the previous activeColor stays. inactiveColor starts equal to it and becomes the
   * theme's secondary text color when the theme exists.
   */
  private void applyColors(final int color) {
    if (color == -1) {
      final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    } else {
      activeColor = color;
    }
    inactiveColor = activeColor;

    final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
    }

    ImageView iv;

    iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv;
    tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }

    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // The shuffle and repeat indicators start with the inactive tint, and their update methods
    // later retint them by mode.
    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }

  }

  /**
   * Reconciles cache entries with files on disk and with the service's current track, on a
   * background thread. It returns true when any entry changed, so that onPostExecute redraws the
   * rows.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio21031 activity;

    @Override
    protected Boolean doInBackground(final Void... params) {
      boolean changed = false;
      // Does nothing and returns false unless both the playlist and the cache service exist when
      // the run starts.
      if (activity.playlist != null && activity.audioCacheService != null) {
        final boolean storageAvailable = CacheSettings.isAvailable();
        final boolean downloadAllowed = CacheSettings.isDownloadAllowed();
        if (activity.audioService != null) {
          // When this list is not the service's, serviceItem is AudioItem.empty(), so no row
          // counts as the service item and no row gets a live state.
          final boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
          final AudioItem serviceItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            final String itemUri = item.uri;
            boolean itemIsServiceItem = item.isSameAs(serviceItem);
            if (activity.audioCacheService.isTracked(itemUri)) {
              final CacheItem cached = activity.audioCacheService.getCacheItem(itemUri);
              // A pinned entry whose file is missing, or whose storage is unavailable, is
              // unpinned. An unpinned DOWNLOADED entry is pinned when its file exists and reset to
              // NONE when it does not.
              if (cached.pinned) {
                // Unpin if the cached file is missing.
                final boolean fileAvailable = storageAvailable && activity.isCachedFileAvailable(cached.fileName);
                if (!fileAvailable) {
                  activity.audioCacheService.setPinned(itemUri, false);
                  changed = true;
                }
              } else if (cached.state == CacheState.DOWNLOADED) {
                final boolean fileAvailable = storageAvailable && activity.isCachedFileAvailable(cached.fileName);
                if (fileAvailable) {
                  activity.audioCacheService.setPinned(itemUri, true);
                } else {
                  activity.audioCacheService.setStatus(itemUri, CacheState.NONE);
                }
                changed = true;
              }
              final CacheState state = cached.state;


              // Queued entries start downloading only when settings allow downloads and the item
              // is a downloadable non-live track.
              if (downloadAllowed && state == CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.startDownload(item.uri);
                }
              } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                if (!playing || !itemIsServiceItem) {
                  activity.audioCacheService.setStatus(itemUri, CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // Runs for the current service item whether or not the cache tracks it. A playing
            // service sets STREAMING or PLAYING, a paused one sets PAUSED, and any other state
            // skips the update.
            if (playing && itemIsServiceItem) {
              final CacheState newState;
              if (activity.audioService.isPlaying()) {
                newState = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
              } else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                newState = CacheState.PAUSED;
              }
              activity.audioCacheService.setStatus(itemUri, newState);
              changed = true;
            }
          }
        } else {  // Service not available.
          final int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            final String itemUri = item.uri;
            if (activity.audioCacheService.isTracked(itemUri)) {
              final CacheItem cached = activity.audioCacheService.getCacheItem(itemUri);
              if (cached.pinned) {
                final boolean fileAvailable = storageAvailable && activity.isCachedFileAvailable(cached.fileName);
                if (!fileAvailable) {
                  activity.audioCacheService.setPinned(itemUri, false);
                  changed = true;
                }
              } else if (cached.state == CacheState.DOWNLOADED) {
                final boolean fileAvailable = storageAvailable && activity.isCachedFileAvailable(cached.fileName);
                if (fileAvailable) {
                  activity.audioCacheService.setPinned(itemUri, true);
                } else {
                  activity.audioCacheService.setStatus(itemUri, CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        if (activity.audioCacheService != null) {
        }
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(final Boolean changed) {
      // Rows are redrawn only for a run that was not cancelled and changed something.
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Asks the manager service to load the saved JSON playlist, passing the maximum age in
   * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void startPlaylistLoad(final long maxAgeMillis) {
    final Intent intent = new Intent("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.action.LOAD", null, this,
        Audio21031_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", "Audio21031_playlist.json");
    intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }


  /**
   * Builds an unexpanded playlist with the current modes, puts it in the manager's shared slot
   * before starting the service, and names the four resource arrays to expand from. The answer
   * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio21031_PlaylistManager.class);
    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio21031/" + "playlist_215859_27966_21031";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio21031_PlaylistManager.setSharedPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILES_RES_ID", R.array.Audio21031_track_files);
    intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio21031_track_titles);
    intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio21031_track_descriptions);
    intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio21031_track_types);
    intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", "Audio21031_playlist.json");
    intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshProgress();
  }

  /**
   * Reads the stored mode name with OFF as the default. valueOf throws on a stored name that is
   * not a RepeatMode, and the playlist, then service, then OFF fallback applies only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences sp = getSettings();
    if (sp != null) {
      repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences sp = getSettings();
    if (sp != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Applies the mode to the service, the local list, the indicator and preferences, in that order.
   * commit writes synchronously, and a null or empty message shows no toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    final SharedPreferences sp = getSettings();
    if (sp != null) {
      final SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Choosing SHUFFLE reshuffles the local list and redraws it. The service's list is shuffled
   * separately only when its order differs from the local list, so a list shared with the service
   * is not shuffled twice.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    if (audioService != null) {
      final Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        serviceList.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
          if (playlist == null || !serviceList.hasSameOrder(playlist)) {
            serviceList.shuffle();
          }
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    final SharedPreferences sp = getSettings();
    if (sp != null) {
      final SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", shuffleMode.name());
        ed.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon, and
   * ALL_TRACKS the plain icon, both ending with the active tint. Any other value shows the plain
   * icon with the inactive tint.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
    final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      final int color;
      switch (repeatMode) {
        case OFF:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
        {
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        }
        default:
        {
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other value show
   * the shuffle icon in the inactive tint.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
    final ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      final int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
        {
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * One Toast is reused, so rapid toggles replace its text instead of queuing a toast per tap.
   */
  private void showToast(final String s) {
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  private Toast toast = null;


  /**
   * The pause button shows only when playing is true and this list is the service's. The play
   * button takes the opposite visibility, so exactly one of them is visible whenever both views
   * exist.
   */
  private void updatePlayButtons(final boolean playing) {
    final boolean showPause = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int viewId = view.getId();
      // Play hands the local list to the service and starts it at the list's current index, or at
      // 0 when there is no list.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev27966.app215859.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
          intent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);

          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // Previous and next go through the service while it plays this list. Otherwise they only
        // move the local selection and redraw, without starting playback.
        if (isPlayingPlaylist()) {
          final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio21031.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {

              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio21031.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for
        // the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public final void onItemClick(final int index) {
    // Negative indices, which the adapter may pass for rows without a position, are ignored.
    if (index < 0) return;

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Menu group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), and
   * every item id carries the row index for onContextItemSelected to decode. The ringtone entry
   * appears only on devices with telephony.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      final AudioItem item = playlist.getItem(index);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneAvailable()) {
        contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio21031_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Decodes the group id as the action and the item id as the row index. Any known group that
   * falls through its checks still returns true at the end, while unknown groups and item id -1 go
   * to the superclass.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int itemId = item.getItemId();
    if (itemId != -1) {
      final int groupId = item.getGroupId();
      switch (groupId) {
        case 1:
          if (ringtoneEnabled) {
            // Sound actions first need the system write-settings permission and then, inside
            // setSoundWithPermission, the storage permission. Without the first, the rationale
            // dialog remembers the request and resumes it from onActivityResult.
            if (canWriteSettings()) {
              setSoundWithPermission(1, itemId);
            } else {
              showWriteSettingsRationale(1, itemId);
            }
            return true;
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, itemId);
            } else {
              showWriteSettingsRationale(2, itemId);
            }
            return true;
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, itemId);
            } else {
              showWriteSettingsRationale(3, itemId);
            }
            return true;
          }
          break;
        case 4:
          if (shareEnabled) {
            Intent intent = null;
            if (this.playlist != null) {
              final AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null) {
                String trackTitle = buildListeningText(audioItem);
                // An empty text falls back to a listening-to line naming the app label.
                trackTitle = trackTitle.length() == 0 ?
                    getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : trackTitle;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        // Opening the progress dialog triggers onPrepareDialog, which starts the info fetch for
        // trackInfoItem.
        case 6:
        {
          if (this.playlist != null) {
            final AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(GET_TRACK_INFO_DIALOG);
            }
          }
          return true;
        }
        // Download and play: builds a PendingIntent that plays this row through AudioService once
        // the download ends. It nests another PendingIntent that reloads the saved playlist, each
        // with a fresh request code from IdGenerator so that the two do not collide.
        case 11:  // Download and play.
        {
          if (this.playlist != null) {
            final AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              final int requestCode = IdGenerator.next();
              final Playlist podcast = playlist;
              final String title = audioItem.title;
              final Intent playIntent = new Intent(
                  "com.mivorio.dev27966.app215859.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev27966.app215859.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);
              if (podcast != null) {
                playIntent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYLIST_ID", podcast.id);
              }
              playIntent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio21031_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev27966.app215859.extra.TITLE", title);
              }
              final Intent intent = Audio21031_PlaylistManager.createLoadIntent(this, "Audio21031_playlist.json");
              playIntent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), intent, 0));

              final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (pendingIntent != null) {
                // With the cache service bound, the download is requested directly. Otherwise an
                // explicit DOWNLOAD intent carries the URI, the autoplay flag and the play
                // PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                  final Context appContext = getApplicationContext();
                  final Intent downloadIntent = new Intent("com.mivorio.dev27966.app215859.AudioCache.action.DOWNLOAD",
                      null, appContext, AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
              }
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break;
        }
        case 12:  // Download.
        {
          if (this.playlist != null) {
            final AudioItem audioItem = this.playlist.getItem(itemId);
            // Only downloadable non-live items are queued. The direct call is used when bound, and
            // a DOWNLOAD intent with autoplay off otherwise.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri);
              } else {
                final Context appContext = getApplicationContext();
                final Intent downloadIntent = new Intent("com.mivorio.dev27966.app215859.AudioCache.action.DOWNLOAD",
                    null, appContext, AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          return true;
        }
        case 13:  // Cancel download.
        {
          if (this.playlist != null && audioCacheService != null) {
            final AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          return true;
        }
        case 14:  // Load.
        case 15:  // Play.
        {
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
        // Pause and stop act only on the current row of the list the service is playing. For any
        // other row the action falls through and is still reported as handled.
        case 16:  // Pause.
        {
          boolean handled = false;
          if (audioService != null && this.playlist != null) {
            if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              handled = true;
            }
          }
          if (handled) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          break;
        }
        case 17:  // Stop.
        {
          boolean handled = false;
          if (audioService != null && this.playlist != null) {
            if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              handled = true;
            }
          }
          if (handled) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          break;
        }
        // Resetting the current playing row also seeks the service to 0. Any other row only has
        // its stored progress cleared, which needs the cache service, and rows are redrawn
        // whenever something was reset.
        case 18:  // Reset progress.
        {
          boolean handled = false;
          if (audioService != null && this.playlist != null) {
            if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              handled = true;
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                final String itemUri = this.playlist.getUri(itemId);
                audioCacheService.setProgress(itemUri, 0);
              }
            } else {
              if (audioCacheService != null) {
                final String itemUri = this.playlist.getUri(itemId);
                audioCacheService.setProgress(itemUri, 0);
                handled = true;
              }
            }
            if (handled) {
              final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19:  // Delete download.
        {
          if (this.playlist != null) {
            final AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCached(audioItem.uri);
              } else {
                final Context appContext = getApplicationContext();
                final Intent downloadIntent =
                    new Intent("com.mivorio.dev27966.app215859.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", audioItem.uri);
                startService(downloadIntent);
              }
            }
          }
          return true;
        }
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets the list's current index, then reads the item at the same index from the adapter. Nothing
   * reaches the service when the adapter, the item or the service is missing.
   */
  private void playTrack(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        final Context context = this;
        final Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
        intent.putExtra("com.mivorio.dev27966.app215859.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        // Binding with the same play intent covers the case where the service was not yet
        // connected, and a bound service instead gets an immediate UI refresh.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }

  }

  /**
   * Requires mounted external storage and a valid row. Live streams are refused, a ringtone needs
   * telephony, and otherwise SetRingtoneService receives the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void setSound(final int index, final int type) {
    final boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (storageAvailable) {
      if (this.playlist != null) {
        final AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            final boolean hasPhone = isPhoneAvailable();
            // A ringtone needs telephony; notification and alarm sounds do not.
            if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
              final Intent serviceIntent = new Intent(Audio21031.this, SetRingtoneService.class);
              serviceIntent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.AUDIO_ITEM", item);
              serviceIntent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              serviceIntent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_TYPE", type);
              startService(serviceIntent);
            } else {
              Toast.makeText(Audio21031.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(Audio21031.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio21031.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio21031.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Records the request before checking, so the dialog callbacks and onRequestPermissionsResult
   * can finish it. The rationale dialog requests the permission with pendingRequest as the code,
   * and with the permission granted the matching sound is set at once.
   */
  private void setSoundWithPermission(final int requestCode, final int trackIndex) {
    pendingRequest = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio21031.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(final DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrackIndex = -1;
              }

            });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    // Request codes 1 to 3 map to the ringtone, notification and alarm types. getSoundTypeName
    // throws for any other type.
    switch (requestCode) {
      case 1:
        setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Counts a missing TelephonyManager as having a phone, so only a reported PHONE_TYPE_NONE blocks
   * ringtones.
   */
  private boolean isPhoneAvailable() {
    final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts and throws for any other type.
   */
  private String getSoundTypeName(final int type) {
    final int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Creates the adapter once and afterwards only swaps its list. It then starts a cache sync,
   * scrolls to the row saved under listIndex, and may start pending autoplay.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio21031));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    startCacheSync();

    final SharedPreferences sp = getPreferences(MODE_PRIVATE);
    if (sp != null) {
      final int index = sp.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // Autoplay happens only when the service is stopped, or is paused on a different list, so
        // an active session is never interrupted. The requested row is consumed even when it was
        // not played.
        final boolean playingPodcastList = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingPodcastList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (autoPlayFirst) {
          final boolean playingPodcastList = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !playingPodcastList)) {
            playTrack(0);
          }
        } else {
          // With nothing to autoplay, the method returns before clearing autoPlayFirst.
          return;
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Example: title Song, album A, no artist and year 1999 give Song (A, 1999). A shareable URI is
   * appended after a space, a missing title uses the URI or empty text, and the result is wrapped
   * in the listening_to string.
   */
  private String buildListeningText(final AudioItem item) {
    String trackTitle = "";
    if (item != null) {
      trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        final String itemAlbum = item.album;
        final String itemArtist = item.artist;
        final String itemYear = item.year;
        final boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
        final boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
        final boolean hasYear = itemYear != null && itemYear.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          trackTitle += " (";
          if (hasAlbum) {
            trackTitle += itemAlbum;
            if (hasArtist) {
              trackTitle += ", " + itemArtist;
            }
            if (hasYear) {
              trackTitle += ", " + itemYear;
            }
          } else if (hasArtist) {
            trackTitle += itemArtist;
            if (hasYear) {
              trackTitle += ", " + itemYear;
            }
          } else if (hasYear) {
            trackTitle += itemYear;
          }
          trackTitle += ")";
        }
        if (item.hasShareableUri()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += item.uri;
        }
      } else {
        trackTitle = item.uri;
        if (trackTitle != null && trackTitle.length() > 0) {
          trackTitle = item.uri;
        } else {
          trackTitle = "";
        }
      }
    }
    trackTitle = getString(R.string.listening_to, trackTitle);
    return trackTitle;
  }

  private boolean canWriteSettings() {
    // Always granted before Marshmallow.
    final boolean canWriteSettings;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    } else {
      canWriteSettings = true;
    }
    return canWriteSettings;
  }

  /**
   * OK opens the system write-settings screen for this package, with the result handled in
   * onActivityResult. Cancel, dismissal and any other button clear the pending request.
   */
  private void showWriteSettingsRationale(final int requestCode, final int itemId) {
    pendingRequest = requestCode;
    pendingTrackIndex = itemId;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                final Intent permission =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                permission.setData(Uri.parse("package:com.mivorio.dev27966.app215859"));
                startActivityForResult(permission, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingRequest = -1;
            pendingTrackIndex = -1;
          }

        });
  }

  /**
   * The resultCode is not used: permission is checked again with canWriteSettings, and when
   * granted the remembered request continues to the storage permission step.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequest != -1 && pendingTrackIndex != -1) {
            setSoundWithPermission(pendingRequest, pendingTrackIndex);
          }
        } else {
          pendingRequest = -1;
          pendingTrackIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Repeat and shuffle modes use this named file, while the scroll position and player state go to
   * the activity's own getPreferences file.
   */
  private SharedPreferences getSettings() {
    return getSharedPreferences("com.mivorio.dev27966.app215859.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The playlist goes into the manager's shared slot before the SAVE intent starts, so the service
   * finds it there.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.action.SAVE", null, this,
        Audio21031_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", "Audio21031_playlist.json");
    Audio21031_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Without a refresh item yet, the request is recorded, and onCreateOptionsMenu starts the
   * spinner once the menu exists.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Saves the first fully visible row, with -1 stored as 0, plus the list's playback state and
   * current index. Nothing is saved before the layout manager exists.
   */
  private void savePreferences() {
    int firstVisibleItem = 0;
    if (layoutManager != null) {
      firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }
      final SharedPreferences sp = getPreferences(MODE_PRIVATE);
      if (sp != null) {
        final SharedPreferences.Editor ed = sp.edit();
        if (ed != null) {
          ed.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.currentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument. Back or
   * an outside tap reaches only the cancel listener.
   */
  private void showPermissionDialog(final String permissionStr,
      final DialogInterface.OnClickListener clickListener,
      final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(permissionStr)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Inflates the control strip before looking up its buttons, restores saved dialog and refresh
   * state, then either starts a playlist load or builds the list at once from resources. Receivers
   * and bindings are left to onStart.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio21031_activity_title);

    final ViewStub musicControls;
    musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
      musicControls.setInflatedId(-1);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton ib;
    ib = (ImageButton) findViewById(R.id.prev);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.next);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.indicator_repeat);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appLabelId == -1) {
      appLabelId = AppLabels.getLabelId(this);
    }

    boolean loadingTrackInfo = false;
    // Everything saved in onSaveInstanceState is read back here. A pending info item marks a fetch
    // that was running before recreation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      loadingTrackInfo = trackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // While the manager is already loading or expanding, no new request starts, and the result
    // reaches the receiver registered in onStart.
    final boolean loadingOrExpanding = Audio21031_PlaylistManager.isLoadingOrExpanding(this);
    if (!loadingOrExpanding) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio21031_track_types, R.array.Audio21031_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A maximum age of 0 is passed when a track info dialog was showing or loading, and one
        // day otherwise.
        startPlaylistLoad((showingTrackInfo || loadingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
      } else {
        // A list that needs no expansion is built synchronously from the four resource arrays with
        // the stored modes, and shown at once.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio21031/" + "playlist_215859_27966_21031";
        final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio21031_track_files,
            R.array.Audio21031_track_titles, R.array.Audio21031_track_descriptions, R.array.Audio21031_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();

        refreshList();
      }
    } else {
      // A fresh start computes expandability, while a recreated activity keeps the restored flags.
      // A running expansion restarts the spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio21031_track_types, R.array.Audio21031_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio21031_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Applies theme colors first. onToolbarSwatchReady can later call applyColors again with an
    // accent color.
    applyColors(-1);

  }

  private int displayRotation = -1;

  /**
   * The info dialog's view is kept in trackInfoView so that bindTrackInfoFields can fill it on
   * every showing, and both OK and cancel clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    switch (id) {
      case TRACK_INFO_DIALOG:
      {

        final LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
              showingTrackInfo = false;
            }

          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }

          }).create();
      }
      case GET_TRACK_INFO_DIALOG:
      {
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // showDialog creates it again and onPrepareDialog starts a new fetch.
        final ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
        trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
        trackInfoProgressDialog.setIndeterminate(true);
        trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(final DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          }

        });

        return trackInfoProgressDialog;
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(final android.view.Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share is forced into the action bar with its icon. Otherwise the share item is removed.
    if (shareInActionBar) {
      final MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when a refresh is possible, and a spinner requested earlier
    // starts now that the item exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Repeat items need a playlist. The shuffle items change the mode but stay unhandled, so they
   * also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding, so refreshList can scroll back to it
        // after the new list arrives.
        savePreferences();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
      {
        String txt = "";
        // Prefers the service's current track title and shareable URI. Without a service track it
        // uses the local current item, and an empty result falls back to the app label.
        if (audioService != null && audioService.hasTrack()) {
          final String serviceTitle = audioService.getTrackTitle();
          if (serviceTitle != null && serviceTitle.length() > 0 &&
                !serviceTitle.equals(getString(R.string.no_track))) {
            final String trackTitle = getString(R.string.listening_to, serviceTitle);
            txt += trackTitle;
          }
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.hasShareableUri()) {
              if (txt.length() > 0) {
                txt += " ";
              }
              txt += currentItem.uri;
            }
          }
        } else if (playlist != null && playlist.currentIndex() != -1) {
          txt = buildListeningText(playlist.getCurrentItem());
        }
        txt = txt.length() == 0 ?
            getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : txt;
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, txt);
        startActivity(intent);
        handled = true;
        break;
      }
      default:
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }

    return true;
  }

  /**
   * Runs before each showing. The info dialog is rebound from the saved fields, and the progress
   * dialog starts the fetch that fits the pending item.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG) {
      bindTrackInfoFields();
    } else if (id == GET_TRACK_INFO_DIALOG) {
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        // Live streams use StreamInfoTask unless isNewHtml rejects the URL, in which case the
        // dialog opens with empty metadata.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            this.trackInfoItem = item;
            final TrackInfoTask.OnTrackInfoTaskListener streamListener = new TrackInfoTask.OnTrackInfoTaskListener() {
              @Override
              public void onExecuted(final String html, final TrackMetadata info) {
                showTrackInfo(item, info);
              }
            };
            final StreamInfoTask task = new StreamInfoTask(streamListener);
            infoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        this.trackInfoItem = item;
        final TrackInfoTask.OnTrackInfoTaskListener fileListener = new TrackInfoTask.OnTrackInfoTaskListener() {
          @Override
          public void onExecuted(final String html, final TrackMetadata info) {
            showTrackInfo(item, info);
          }
        };
        if (item.isAsset()) {
          final AssetInfoTask task = new AssetInfoTask(fileListener);
          infoTask = task;
          try {
            final String fileName = item.uri;
            final String folder = playlist.folder;
            // Example: folder audio and URI a.mp3 open audio/a.mp3 from the assets, while an empty
            // or null folder opens a.mp3.
            final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (final IOException e) {
            e.printStackTrace();
            infoTask = null;
            this.trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, TrackMetadata.empty());
                }
              });
            }
            return;
          }
        }
        final ShoutcastInfoTask task = new ShoutcastInfoTask(fileListener);
        infoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }
      // With no pending item there is nothing to fetch, so the progress dialog is removed in a
      // posted runnable after preparation returns.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(GET_TRACK_INFO_DIALOG);
          }
        });
      }
    }
  }

  /**
   * Each section, with its heading, rule and text, shows only when its field is non-empty. An
   * empty title shows the track_has_no_title string instead.
   */
  void bindTrackInfoFields() {
      if (showingTrackInfo && trackInfoView != null) {
        final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the scroll position after layout.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      final SubMenu submenu = shuffleItem.getSubMenu();
      if (submenu != null) {
        // Checks the radio entry matching the stored shuffle mode and repeat mode, with anything
        // other than ONE_TRACK or ALL_TRACKS checking repeat off.
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        final MenuItem item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      final SubMenu submenu = repeatItem.getSubMenu();
      if (submenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        final MenuItem item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Codes 1 to 3 map to the ringtone, notification and alarm types, as in
    // setSoundWithPermission. A denial does nothing.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared after every outcome, including codes passed to the superclass.
    pendingRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read live from the view and written only while the info dialog shows.
   * Otherwise the key is absent and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * -1 means no extended toolbar color, so the control strip keeps its background. The accent
   * color goes to applyColors, where -1 again means theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(final int extendedColor, final int accentColor) {
    if (extendedColor != -1) {
      toolbarColor = extendedColor;
      final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(accentColor);
  }

  /**
   * When the activity returns from the background, an expanded status expands again, and a saved
   * status reloads the saved list with a one-day maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      final PlaylistStatus playlistStatus = Audio21031_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Saves the scroll position and player state each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    retainingConfig = false;
  }

  /**
   * Saves the list unless the manager is already saving or expanding, then cancels the sync and
   * releases both bindings, the three receivers and the cached views. onStart rebuilds all of
   * them.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio21031_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // bindRequested covers a bind whose connection never arrived, so unbindService still pairs
    // with every bindService call.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info fetch so that its listener does not post a dialog for a destroyed
    // activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The audio binding uses the START action and BIND_AUTO_CREATE, so the service is created if
    // needed. cacheBound takes bindService's return value, so onStop unbinds only a binding that
    // started.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent intent = new Intent("com.mivorio.dev27966.app215859.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app215859.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev27966.app215859.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev27966.app215859.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev27966.app215859.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev27966.app215859.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev27966.app215859.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      final IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev27966.app215859.Audio21031.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Usually runs before the connection arrives and shows the idle strip, and onServiceConnected
    // refreshes it again once the service exists.
    updatePlaybackUi();
  }
}

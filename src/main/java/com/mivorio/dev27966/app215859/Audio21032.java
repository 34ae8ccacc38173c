/*
 * Runs a music-player screen: a RecyclerView playlist plus transport controls that forward play,
 * pause, stop, skip, shuffle and repeat to a bound AudioService, while an AudioCacheService's
 * per-track cache states are reconciled by a background task. onStart binds both services and
 * registers three local broadcast receivers, and onStop releases them, so those two methods must
 * stay paired. The playlist is built from resource arrays or, when Playlist.isExpandable holds,
 * loaded, expanded and saved by Audio21032_PlaylistManager, whose results arrive at
 * PlaylistManagerReceiver. A per-row context menu drives track info, downloads, sharing and sound
 * settings; managed dialogs 3 and 2 carry the track-info lookup and its result.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on its own transport buttons (onClick), for taps on playlist rows
 * (onItemClick) and for requests to build a row's context menu (onCreateItemContextMenu); the
 * adapter created in refreshList is handed this activity three times to fill those roles.
 */
public class Audio21032 extends MivorioActivity
                       implements View.OnClickListener,
                                  PlaylistAdapter.ItemClickListener,
                                  PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached, passing this activity and the key "material".
     */
    private static MivorioActivity.ActivityHelper navigationChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 until onCreate resolves it with AppLabels.getLabelId.
     */
    int appLabelId = -1;

    /**
     * Holds the menu group of a pending sound-setting request (1 ringtone, 2 notification, 3
     * alarm) while the user is away granting a permission; -1 means nothing is pending, and it is
     * cleared together with pendingTrackIndex once the request is answered or declined.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index the pending sound-setting request applies to, read back by
     * onRequestPermissionsResult and onActivityResult after the user returns; -1 when no request
     * is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart; the play intents built here pass player
     * type 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so quickly repeated shuffle or repeat toggles replace the text of one
     * toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Header color last delivered by onToolbarSwatchReady, painted onto the music-controls bar.
     */
    private int toolbarColor;
    /**
     * primaryColor tints the active controls and secondaryColor the inactive shuffle and repeat
     * indicators; both are overwritten by applyToolbarColors, which onCreate calls at its end and
     * onToolbarSwatchReady calls again.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is issued; onStart skips binding if either is set, and onStop unbinds if
     * either is set so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a chosen group; showShareAction decides whether the toolbar
     * share item is kept or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Last text passed to setTrackTitle; it survives recreation through "StatusText" and is
     * compared with the no_track string to tell whether a real title is on screen.
     */
    private String statusText;
    private AudioService audioService;
    private int displayRotation = -1;

    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog; applyTrackInfoViews and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track-info dialog; saved only while the dialog is
     * showing, reset to 0 for each new result, and applied after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The six track-info strings are filled by fillTrackInfo, rendered by applyTrackInfoViews and
     * saved under "TrackInfo..." keys so the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3) so onPrepareDialog knows what to
     * look up, and saved as a parcelable so onCreate can tell a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task, kept so dialog cancellation and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Live-stream URL whose last lookup returned no metadata; isNewUrl compares against it so the
     * same URL is not fetched again and empty info is shown straight away.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is on screen; cleared by its OK button or cancel, and used by onCreate
     * to decide the playlist load age and by onSaveInstanceState to decide whether to read the
     * scroll offset.
     */
    boolean showingTrackInfo;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * screen's and runs any autoplay requested by the launching intent.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder exposes the service through serviceReference, and get() may yield null,
            // which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshing before any playlist reconciliation lets the seek bar and buttons show
            // what the service already holds.
            refreshPlaybackUi();

            if ( audioService != null ) {

                // A service paused on this same list makes the current-time label blink, matching
                // what the Paused broadcast does.
                if ( isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {

                    if ( blinker != null ) {
                        blinker.start();
                    }
                }
            }

            /*
            If we are currently running and have a list of tracks, make sure that the service is not currently playing
            something from another list.
             */
            if ( playlist != null && audioService != null ) {

                // Only runs once both sides have a playlist; with no local playlist yet,
                // PlaylistManagerReceiver does this reconciling when the list arrives.
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, gets this screen's list with autoplay
                // off, so binding alone starts no playback.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {

                    // When the service already plays a matching list, the activity adopts the
                    // service's own instance, so both share one current index and playback state
                    // and the adapter shows the service's position.
                    if ( playlist.matches(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if ( myAdapter != null ) {
                            myAdapter.setPlaylist( servicePlaylist );
                        }
                    }
                }

                // A track index from the launching intent takes precedence over pendingAutoPlay;
                // both are cleared so the autoplay fires only once per launch.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if ( pendingAutoPlay ) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators follow the stored preferences rather than the service, since
            // getShuffleMode and getRepeatMode read the preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so isPlayingThisPlaylist
            // can still answer from it until onDestroy clears it.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheConnected;
    private CacheBinding pendingLoader;
    /**
     * Connection to AudioCacheService; once connected it points the service at its cache files and
     * starts a CacheSyncTask, which does nothing while cacheService is null.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheConnected = true;

            // The two file names are passed as they stand: switchTo first, then prepareLoad, and
            // only then the sync that reads cache entries.
            cacheService.switchTo("audio_cache.dat");
            cacheService.prepareLoad("Audio21032_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            // Clears the pending loader together with the connection flag, so nothing keeps a
            // reference tied to the lost connection.
            pendingLoader = null;
        }
    };

    /**
     * Whether the playlist comes through Audio21032_PlaylistManager; it selects the load path in
     * onCreate and onRestart and whether onStop saves, and survives recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; consumed by onServiceConnected and refreshList, where it starts
     * track 0 when set.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when a non-configuration instance is requested and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists, saved as
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private CacheSyncTask cacheSyncTask;

    private boolean titleVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible; titleVisible holds the
     * visibility the next tick will apply.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {

        @Override
        public void run() {

            if ( currentTimeView != null ) {

                // With titleVisible false the label is hidden, then the flag flips, so two
                // consecutive ticks give one hide and one show.
                currentTimeView.setVisibility((titleVisible) ? View.VISIBLE : View.INVISIBLE );
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Pulls the position from the service once a second and reschedules itself only while the
     * service reports playing, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if ( audioService != null && seekBar != null ) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none; the seek bar clamps a negative
                // progress to its minimum and the label shows 0:00.
                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Posting on the seek bar ties the callback to that view; after onStop clears
                // seekBar, a pending run returns without rescheduling.
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay was
     * asked for.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio21032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the key "material".
        return Audio21032.navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens are listed by class name in a string-array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * "Audio".toLowerCase() yields "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code that requestWriteSettingsPermission uses when it opens the system
        // write-settings screen.
        switch (requestCode) {
            case 50:
                if ( canWriteSettings() ) {
                    // With permission now granted, the stored group and index replay the original
                    // request through requestSoundPermission, which continues with the
                    // storage-permission step.
                    if ( permissionRequestCode != -1 && pendingTrackIndex != -1 ) {
                        requestSoundPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Every result, including code 50, is still passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Views are told apart by id; a null view is ignored.
        if ( v == null ) {
            return;
        }

        int id = v.getId();

        if ( id == R.id.play ) {

            if ( audioService != null ) {

                // The service is given this screen's list before the play intent, so the index
                // below refers to that list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // The action string and the target class both come from the bound service, so the
                // intent reaches whatever service class is bound; without a bound service the Play
                // button does nothing.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
                // With no playlist the index defaults to 0; playlist.currentIndex() is whatever
                // the list last recorded.
                int pos = (playlist != null) ? playlist.currentIndex() : 0;

                playIntent.putExtra("com.mivorio.dev27966.app215859.extra.TRACK_INDEX", pos);
                playIntent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause ) {

            if ( audioService != null ) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if ( id == R.id.stop ) {

            if ( audioService != null ) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if ( id == R.id.prev ) {

            // When the service is playing this list, Previous goes to the service; otherwise only
            // the local list's current index moves and the list is redrawn so the highlight
            // follows, with nothing played.
            if ( isPlayingThisPlaylist() ) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else {

                // Without a playlist there is nothing to move through, so the user gets an error
                // toast.
                if ( playlist != null ) {

                    playlist.previous();

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if ( a != null ) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( id == R.id.next ) {

            if ( isPlayingThisPlaylist() ) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {

                if ( playlist != null ) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if ( a != null ) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( id == R.id.indicator_shuffle ) {

            // The shuffle button toggles between the two modes, and the new mode is saved and
            // announced by setShuffleMode.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
            }
        }
        else if ( id == R.id.indicator_repeat ) {

            Playlist.RepeatMode mode = getRepeatMode();

            // Each press advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for
            // example, two presses from OFF end at ALL_TRACKS.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {

        // A negative position, such as the -1 a RecyclerView reports for a row with no position,
        // is ignored.
        if ( position < 0 ) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Every context entry is added with the playlist index as its item id and the action as
        // its group id, so the id read here is the track position.
        int position = item.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected(item);
        }

        AudioItem track = null;

        // group ids: 1-4 and 6 come from the track context menu, 11-19 from the row buttons
        switch (item.getGroupId()) {

            // Groups 14 and 15 both start the chosen track through playTrack.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the service's current track in a matching
            // list; other rows fall through with nothing done.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Rewind: for the service's current track it seeks to 0 and clears the cached
            // progress, and for any other track it only clears the cached progress, which needs
            // the cache service bound.
            case 18:
                if (audioService != null && playlist != null) {

                    boolean sameList = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean resetUi = false;

                    if ( sameList ) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if ( cacheService != null ) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        resetUi = true;
                    }
                    else if ( cacheService != null ) {

                        cacheService.setProgress(playlist.getUri(position), 0);
                        resetUi = true;
                    }

                    if ( resetUi ) {

                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if ( a != null ) {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Download-and-play: builds the play request as a PendingIntent and hands it to the
            // cache service, which fires it once the file is ready; live streams and items that
            // are not downloadable are skipped.
            case 11:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {

                        // A fresh request code per PendingIntent matters because PendingIntent
                        // ignores extras when matching; with equal codes a later request would
                        // reuse an earlier one's extras.
                        int reqCode = IdGenerator.next();

                        Intent playIntent = new Intent("com.mivorio.dev27966.app215859.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev27966.app215859.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);

                        if ( playlist != null ) {
                            playIntent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYLIST_ID", playlist.id);
                        }

                        // The manager's action prefix and a pending LOAD intent for
                        // "Audio21032_playlist.json" travel with the play request, so the playlist
                        // can be reloaded when the PendingIntent fires.
                        String actionPrefix = Audio21032_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

                        String title = audioItem.title;
                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra("com.mivorio.dev27966.app215859.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio21032_PlaylistManager.createLoadIntent(this, "Audio21032_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        playIntent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        PendingIntent playPending = PendingIntent.getService(this, reqCode, playIntent, 0);

                        if ( playPending != null ) {

                            // A bound cache service takes the call directly; otherwise the same
                            // download is requested by starting the service with a DOWNLOAD intent
                            // carrying the URI and the autoplay PendingIntent.
                            if ( cacheService != null ) {
                                cacheService.download(audioItem.uri, false, true, playPending);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev27966.app215859.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY_INTENT", playPending);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: same eligibility rule as group 11, but with autoplay false and no
            // play intent.
            case 12:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {

                        if ( cacheService != null ) {
                            cacheService.startDownload(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev27966.app215859.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY", false);

                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; there is no intent fallback here
            // as there is for groups 12 and 19.
            case 13:
                if ( playlist != null && cacheService != null ) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ( audioItem != null ) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ( audioItem != null ) {

                        if ( cacheService != null ) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev27966.app215859.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            // Track info: the item is parked in pendingItem and dialog 3 is shown; its
            // onPrepareDialog starts the lookup for that item.
            case 6:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ( audioItem != null ) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1, 2 and 3 double as permission request codes; without write-settings
            // permission the user is first sent to the system screen, otherwise the flow moves on
            // to the storage permission.
            case 1:
                if ( ringtoneEnabled ) {

                    if ( canWriteSettings() ) {
                        requestSoundPermission(1, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                        return true;
                    }
                }
                break;
            case 2:
                if ( notificationEnabled ) {

                    if ( canWriteSettings() ) {
                        requestSoundPermission(2, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                        return true;
                    }
                }
                break;
            case 3:
                if ( alarmEnabled ) {

                    if ( canWriteSettings() ) {
                        requestSoundPermission(3, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                        return true;
                    }
                }

                break;
            // Sharing builds text from describeItem and sends it through a chooser-free
            // ACTION_SEND of type text/plain.
            case 4:
                if ( shareEnabled ) {

                    if ( playlist != null ) {
                        track = playlist.getItem(position);

                        if ( track != null ) {
                            String message = describeItem(track);

                            if ( message.length() == 0 ) {
                                message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                            startActivity(shareIntent);
                            return true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group listed above ends here as handled, including those whose conditions failed
        // and did nothing; only unknown groups reach the base class.
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // No menu is built for an invalid index, so every entry below carries a position the
        // playlist accepts.
        if ( playlist != null && playlist.isValidIndex(index) ) {
            AudioItem item = playlist.getItem(index);

            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, since group 6 needs a
                // non-null item to look up.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; hasCellularPhone also counts a device as
            // having one when no TelephonyManager is returned.
            if ( ringtoneEnabled && hasCellularPhone() ) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if ( notificationEnabled ) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if ( alarmEnabled ) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if ( shareEnabled ) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio21032_activity_title);

        // The transport controls live in a ViewStub filled with R.layout.music_controls, so every
        // lookup of those buttons below relies on this inflation.
        ViewStub profileStub = (ViewStub) findViewById(R.id.music_controls);

        if ( profileStub != null ) {
            profileStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes ViewStub leave the inflated root with the id from its own layout.
            profileStub.setInflatedId(View.NO_ID);
            View inflated = profileStub.inflate();

            if ( inflated == null ) {
                profileStub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached from an earlier lookup; each found button routes its
        // clicks to onClick.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check here and in several click paths, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the label feeds the share fallback text.
        if ( appLabelId == -1 ) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean mayBeGettingTrackInfo = false;

        // Restores the track-info lookup, the dialog strings and scroll, the status text and the
        // refresh flags written by onSaveInstanceState under the same keys.
        if ( savedInstanceState != null ) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo" );

            if ( this.pendingItem != null ) {
                mayBeGettingTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle" );
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum" );
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist" );
            this.trackYear = savedInstanceState.getString("TrackInfoYear" );
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast" );
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription" );
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            if ( this.statusText != null ) {
                setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launching intent may ask for a track to start as soon as the service and playlist are
        // ready.
        Intent intent = getIntent();

        if ( intent != null ) {
            this.autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit autoplay index triggers playback; the generic start-at-track-0 path is
        // off for this screen.
        this.pendingAutoPlay = false;

        // When the manager is already loading (for example after a configuration change), nothing
        // new is started and the result is awaited through PlaylistManagerReceiver.
        if ( !Audio21032_PlaylistManager.isLoading(this) ) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio21032_track_types, R.array.Audio21032_track_files);

            if ( playlistExpandable ) {
                refreshNeeded = true;

                // A day-old limit applies only when no track-info dialog is open or being fetched;
                // otherwise 0 is passed as MAX_AGE_MILLISECS, with DAY_IN_MILLIS being 86,400,000
                // ms.
                boolean expire = (!showingTrackInfo) && (!mayBeGettingTrackInfo);

                long maxAge = (expire) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            }
            else {

                // A non-expandable list is built in place from four parallel resource arrays,
                // carrying the stored shuffle and repeat modes and this class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio21032/playlist_215859_27966_21032";

                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Audio21032_track_files,
                        R.array.Audio21032_track_titles,
                        R.array.Audio21032_track_descriptions,
                        R.array.Audio21032_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();

                this.playlist = resources.build();

                refreshList();
            }
        }
        else {

            // Expandability is recomputed only on a fresh start; after recreation the saved flags
            // from onSaveInstanceState stay in force.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio21032_track_types, R.array.Audio21032_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If an expand is in progress, the refresh spinner is requested now or deferred until
            // the menu exists.
            if ( Audio21032_PlaylistManager.isExpanding(this) ) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the control color from the toolbar theme instead of
        // a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dlg = null;

        switch (id) {

            // Dialog 3 is the indeterminate progress shown while track info is fetched; cancelling
            // it cancels the task and discards the dialog so the next show builds and prepares it
            // afresh.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if ( pendingTask != null ) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;

            // Dialog 2 shows the fetched track info; its content view is kept in trackInfoView so
            // applyTrackInfoViews can fill it on every prepare.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or by cancel ends the showing state, so later
                                // saves skip the scroll offset and applyTrackInfoViews does
                                // nothing.
                                showingTrackInfo = false;

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;

                            }
                        })
                        .create();

                return dlg;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share item is forced into the toolbar as an icon when enabled, and removed
        // otherwise.
        if ( showShareAction ) {
            MenuItem item = menu.findItem(R.id.share);

            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item's reference is kept only when refresh applies, so updateRefreshAction
        // and hideRefreshAction do nothing to it otherwise.
        if ( refreshNeeded ) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            // Applies a spinner requested before this menu was created.
            if ( progressPending ) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // A running track-info task is cancelled so its callbacks do not act on this finished
        // screen.
        if ( pendingTask != null ) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved before re-expanding, so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh:

                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This item only shows a toast and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Sharing from the toolbar prefers the service's current track; a title equal to
            // no_track is ignored, and the URI is appended only when the item has a shareable one,
            // for example "Listening to X" plus " " plus the URI.
            case R.id.share:
                String message = "";

                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getTrackTitle();

                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ( currentItem != null && currentItem.hasShareableUri() ) {

                        if ( message.length() > 0 ) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.currentIndex() != -1 ) {
                    // Without a service track, the playlist's current item is described instead,
                    // which requires a current index other than -1.
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }

                // Falls back to the app label when neither source yields any text.
                if ( message.length() == 0 ) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:

                if ( audioService != null ) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }


        // Only items not handled above are offered to the base class.
        if ( !handled ) {
            if ( super.onOptionsItemSelected(item) ) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Runs on every pause so the visible row and current track survive even if the process is
        // then killed.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the stored strings each time it is shown; dialog 3 starts the
        // lookup for pendingItem.
        if ( id == 2 ) {

            applyTrackInfoViews();
        }
        else if ( id == 3 ) {
            AudioItem item = pendingItem;

            if ( item != null ) {
                boolean isLocal;

                // Live streams use StreamInfoTask, but only for a URL that did not fail before; a
                // known-bad URL shows empty info without a network call.
                if ( item.type.isLiveStream() ) {

                    // For example, after lastBadUrl becomes U, a second request for U skips the
                    // task and goes to the empty-info path below.
                    if ( isNewUrl(item.uri) ) {
                        pendingItem = item;

                        TrackInfoTask.OnTrackInfoTaskListener callback = new TrackInfoTask.OnTrackInfoTaskListener() {

                            @Override
                            public void onExecuted(String html, TrackMetadata metadata) {

                                // An absent or empty result marks the URL as bad before the info
                                // is shown anyway.
                                if ( metadata == null || metadata == TrackMetadata.empty() ) {
                                    lastBadUrl = item.uri;
                                }

                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onCancelled() {
                                pendingTask = null;
                                pendingItem = null;

                                if ( handler != null ) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        // The task is stored before execute so a cancel during the lookup can
                        // reach it.
                        StreamInfoTask lookupTask = new StreamInfoTask(callback);
                        this.pendingTask = lookupTask;
                        lookupTask.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                else {
                    this.pendingItem = item;

                    TrackInfoTask.OnTrackInfoTaskListener callback = new TrackInfoTask.OnTrackInfoTaskListener() {

                        @Override
                        public void onExecuted(String html, TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onCancelled() {
                            pendingTask = null;
                            pendingItem = null;

                            if ( handler != null ) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // Non-stream items use AssetInfoTask for bundled assets and ShoutcastInfoTask
                    // for anything else.
                    String url = item.uri;
                    isLocal = item.isAsset();

                    if ( isLocal ) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.pendingTask = assetTask;

                        try {

                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" give "music/a.mp3"; with no folder
                            // the uri is opened as it stands.
                            String path = url;
                            String folder = playlist.folder;
                            if ( folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            assetTask.execute(afd);

                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and, on
                            // the handler, the progress dialog goes and an empty info dialog is
                            // shown.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;

                            if ( handler != null ) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {

                        // Remote items are looked up from their URI by ShoutcastInfoTask.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    }
                }
            }
            else {

                // With nothing to look up, the progress dialog is removed through a post, so the
                // removal runs after the current show has finished.
                if ( handler != null ) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Copies the stored track-info strings into dialog 2; each of the five optional sections shows
     * its heading, divider and text only when its string is non-empty, and hides all three
     * otherwise.
     */
    void applyTrackInfoViews() {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if ( textView != null ) {

                    // An empty or missing title still shows a line, using the track_has_no_title
                    // text.
                    if ( trackTitle != null && trackTitle.length() > 0 ) {
                        textView.setText(trackTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist, album, year, shoutcast and description sections repeat one pattern:
                // heading view, divider line and text view, switched together between VISIBLE and
                // GONE.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ( trackArtist != null && trackArtist.length() > 0 ) {

                    if ( view != null ) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if ( textView != null ) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {

                    if ( view != null ) {
                        view.setVisibility(View.GONE);
                    }

                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }

                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }

                }

                view = trackInfoView.findViewById( R.id.album_heading );
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ( trackAlbum != null && trackAlbum.length() > 0 ) {

                    if ( view != null ) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null ) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {

                    if ( view != null ) {
                        view.setVisibility(View.GONE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }

                }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ( trackYear != null && trackYear.length() > 0 ) {

                    if ( view != null ) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if ( textView != null ) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {

                    if ( view != null ) {
                        view.setVisibility(View.GONE);
                    }

                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }

                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }

                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ( trackShoutcast != null && trackShoutcast.length() > 0 ) {

                    if ( view != null ) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if ( textView != null ) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {

                    if ( view != null ) {
                        view.setVisibility(View.GONE);
                    }

                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }

                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }

                }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ( trackDescription != null && trackDescription.length() > 0 ) {

                    if ( view != null ) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if ( textView != null ) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description exists,
                        // because the ScrollView is looked up only inside that branch.
                        view = trackInfoView.findViewById(R.id.scrollview);

                        if ( view != null ) {
                            final ScrollView scrollView = (ScrollView) view;
                            // Deferred with post so the scroll applies after the new description
                            // text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                }
                else {

                    if ( view != null ) {
                        view.setVisibility(View.GONE);
                    }

                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }

                    if ( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }

                }
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the radio entry matching the stored shuffle mode and then the stored repeat mode
        // each time the menu is about to show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();

            if ( subMenu != null ) {
                MenuItem menuItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if ( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();

            if ( subMenu != null ) {
                MenuItem menuItem = null;
                Playlist.RepeatMode mode = getRepeatMode();

                // Any mode other than ONE_TRACK and ALL_TRACKS checks the Off entry.
                switch (mode) {

                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if ( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                // Codes 1, 2 and 3 are the context-menu groups; on grant the stored index is set
                // as ringtone, notification or alarm sound, and a denial does nothing.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every result, including codes passed to the base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an expandable list is refreshed according to the manager's
        // stored status: an expanded list is expanded again, a saved one reloaded with a one-day
        // age limit.
        if ( playlistExpandable ) {
            AdHelper.refresh();

            PlaylistStatus status = Audio21032_PlaylistManager.readStatus(this);

            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is under way, which is how onCreate
        // detects one.
        if ( this.pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl );
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if ( this.showingTrackInfo && this.trackInfoView != null ) {
            View scrollView = this.trackInfoView.findViewById( R.id.scrollview );

            if ( scrollView != null ) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Every key here must match the reads in onCreate; the dialog strings are saved even when
        // no dialog is showing.
        outState.putString("TrackInfoTitle", this.trackTitle );
        outState.putString("TrackInfoAlbum", this.trackAlbum );
        outState.putString("TrackInfoArtist", this.trackArtist );
        outState.putString("TrackInfoYear", this.trackYear );
        outState.putString("TrackInfoShoutcast", this.trackShoutcast );
        outState.putString("TrackInfoDescription", this.trackDescription );

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText );
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type comes from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The START intent creates the service if needed through BIND_AUTO_CREATE;
        // onServiceConnected then does the reconciling.
        if ( !serviceBound && !serviceBindRequested ) {

            serviceBindRequested = true;

            Intent playIntent = new Intent("com.mivorio.dev27966.app215859.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start; onStop unbinds it when cacheConnected is set.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when none is held, and onStop unregisters
        // and nulls it, so one instance of each is registered at a time.
        if ( serviceReceiver == null ) {

            IntentFilter serviceIntentFilter = new IntentFilter("com.mivorio.dev27966.app215859.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev27966.app215859.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev27966.app215859.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev27966.app215859.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev27966.app215859.broadcast.ERROR");

            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();

            if ( serviceReceiver != null ) {
                localBroadcastManager.registerReceiver( serviceReceiver, serviceIntentFilter );
            }
        }

        if ( ringtoneReceiver == null ) {

            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev27966.app215859.SetRingtoneService.ERROR");

            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, ringtoneIntentFilter );
            }
        }

        if ( playlistReceiver == null ) {

            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if ( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Paints the controls from whatever service reference is already held; a fresh connection
        // calls this again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The list is saved only while the manager is not already saving or expanding, so two
        // writes to the same file are not started at once.
        if ( playlistExpandable && !Audio21032_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, because its loops read
        // cacheService.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when either flag is set and clears both, so the next onStart binds again.
        if ( serviceBound || serviceBindRequested ) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        // cacheService is nulled with the unbind so later calls take their intent fallbacks.
        if ( cacheConnected ) {
            unbindService(cacheServiceConnection);
            cacheConnected = false;
            cacheService = null;
        }

        if ( serviceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( serviceReceiver );
            serviceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so refreshPlaybackUi and setTrackTitle look them up again; the
        // progress updater stops once seekBar is null.
        titleView = null;
        seekBar = null;

        // Any refresh spinner is removed and the deferred request cleared.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int controlColor) {

        // -1 means no header color was found, and the controls bar keeps its background.
        if ( headerColor != -1 ) {
            this.toolbarColor = headerColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );

            if ( controlsLayout != null ) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // controlColor may also be -1, in which case applyToolbarColors derives it from the theme.
        applyToolbarColors(controlColor);

    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text: the title, any artist, album and year in parentheses separated by
     * commas, then the URI when shareable. For example title "Blue", no artist, album "Sky" and
     * year "1999" give "Blue (Sky, 1999)". Without a title the URI is used, and the result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if ( item != null ) {
            String title = item.title;

            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one of the three details is
                // present; a title alone stays bare.
                if ( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";

                    if ( hasArtist ) {
                        details = details + artist;

                        if ( hasAlbum ) {
                            details = details + ", " + album;
                        }

                        if ( hasYear ) {
                            details = details + ", " + year;
                        }
                    }
                    else if ( hasAlbum ) {
                        details = details + album;

                        if ( hasYear ) {
                            details = details + ", " + year;
                        }
                    }
                    else if ( hasYear ) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // A shareable URI follows the title after one space.
                text = item.hasShareableUri() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else {
                // An item with no title falls back to its URI; with neither, the text is empty.
                String url = item.uri;

                if ( url != null && url.length() > 0 ) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound: stores the request, then makes sure external storage can be
     * written before startSetRingtone runs. Without permission, a rationale dialog or the system
     * prompt is shown and onRequestPermissionsResult finishes the job; with permission the sound
     * is set now.
     */
    private void requestSoundPermission(int requestCode, int position) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        // Storage permission is checked by its plain string name.
        if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ) {

            // When the system says a rationale is due, the user first sees an explanation; OK
            // requests the permission with the stored code, and Cancel, back or any other button
            // clears the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio21032.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No rationale needed: the system prompt appears directly and its answer arrives in
            // onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }

        // Maps the group to the RingtoneManager type; any other code sets nothing.
        switch (requestCode) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Permission was already held, so the request is complete and the pending values are
        // cleared.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a finished lookup: the pending state is cleared at once, then the handler swaps the
     * progress dialog for dialog 2 filled with the item and metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // Cleared before posting, so a save taken before the post runs no longer reports a lookup
        // in progress.
        clearTrackInfo();

        if ( handler != null ) {
            // All dialog work goes through the handler so it runs in order on the handler's
            // thread, after the current call has returned.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the task and its item without cancelling the task.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Resets the scroll offset so a newly filled info dialog opens at the top of its description.
     */
    void prepareTrackInfoDialog() {
                    trackInfoScrollY = 0;
    }

    /**
     * Turns a lookup result into the five dialog strings; artist, album and year are always
     * emptied, the description comes from the item, and the shoutcast block is built only from
     * usable metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;

        if ( metadata != null && metadata != TrackMetadata.empty() ) {
            String separator = System.getProperty("line.separator");

            // A non-empty song title is placed under the item title after a blank line, e.g.
            // "Radio X" then two separators then "Song Y".
            trackTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;

            // The shoutcast block lists online or offline status (online when streamStatus is
            // non-zero), current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        // Cleared on every result so values from an earlier item never carry over.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * One listener serves both buttons, telling them apart by the which argument; cancel goes to a
     * separate listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null URL; otherwise true unless it equals the last URL whose lookup failed, so
     * with lastBadUrl null any URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Resolves the cache file name to a path through the cache service and checks it on disk;
     * false when the service is unbound or the name is null or empty.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Write-settings permission exists from API 23 (M); on older versions it is treated as
     * granted.
     */
    private boolean canWriteSettings() {

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A device without a TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager systemService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return systemService == null || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Marks the position as current, then, when the adapter has an item there and the service is
     * bound, hands the service this list and asks it to play that index; with no service only the
     * local index changes.
     */
    private void playTrack(int position) {

        if ( playlist != null ) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter, so it reflects the list the adapter currently shows.
        PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ( myAdapter != null ) {
            item = (AudioItem) myAdapter.getItem( position );
        }

        // Start position 0 and autoplay off are set before the play intent so the track starts
        // from the beginning under explicit control.
        if ( item != null && audioService != null ) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev27966.app215859.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Drops the cached title view so refreshPlaybackUi sets the new track title rather
            // than keeping the old one.
            titleView = null;

            // If the connection is not up yet, binding is requested again with the play intent;
            // otherwise the UI is refreshed at once.
            if ( !serviceBound ) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Turns a RingtoneManager type into a display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int type ) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString(id);
    }

    /**
     * Last step of setting a sound: checks storage, playlist, index, stream type and phone
     * support, then hands the item, playlist folder and type to SetRingtoneService, whose result
     * comes back as a local broadcast.
     */
    private void startSetRingtone(int index, int type) {

        // External storage must be mounted; otherwise a toast names the sound type, for example
        // the alarm sound.
        String state = Environment.getExternalStorageState();
        if ( !Environment.MEDIA_MOUNTED.equals(state) ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if ( playlist != null ) {
            item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if ( item != null ) {

            // Live streams cannot be set, as there is no file to copy.
            if ( item.type.isLiveStream() ) {

                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else {

                // A ringtone needs a phone radio; notification and alarm sounds do not.
                if ( !hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class );
                intent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the current playlist in the RecyclerView, restores the saved scroll row, runs any
     * pending autoplay and starts a cache sync.
     */
    private void refreshList() {

        if ( recyclerView == null ) {
            return;
        }

        // The adapter is created once and afterwards only given the new list, keeping the
        // RecyclerView's adapter instance.
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio21032));
        }
        else {

            PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( myAdapter != null ) {
                myAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity class; "listIndex" is written by
        // savePlaylistState.
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );

        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);

            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service; when either is missing the pending values
        // stay for onServiceConnected.
        if ( playlist != null && audioService != null ) {

            if ( autoPlayTrack >= 0 ) {

                boolean sameList = playlist.matches(audioService.getPlaylist());

                // Playback is started only when the service is still loading or is paused on
                // another list, so a track already playing from this list is not restarted.
                if ( audioService.isLoading() || (audioService.isPaused() && !sameList) ) {
                    playTrack(autoPlayTrack);
                }

                // The requested index is consumed even when the conditions above prevented
                // playback.
                autoPlayTrack = -1;
            }
            else if ( pendingAutoPlay ) {

                boolean sameList = playlist.matches(audioService.getPlaylist());

                if ( audioService.isLoading() || (audioService.isPaused() && !sameList) ) {
                    playTrack(0);
                }
            }

            // Cleared whichever branch ran, as long as both playlist and service were present.
            pendingAutoPlay = false;
        }

        // Runs even when the cache service is not bound; the task then finds nothing to do.
        startCacheSync();
    }

    /**
     * Keeps at most one sync running: the previous task is cancelled, and its loops stop at the
     * next isCancelled check, before the new task starts.
     */
    private void startCacheSync() {

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Asks Audio21032_PlaylistManager to rebuild the playlist from the resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED and the refresh spinner shows until
     * then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio21032_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio21032/playlist_215859_27966_21032";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The manager receives a base playlist with this screen's path, modes and id through its
        // static setter before the intent starts.
        Audio21032_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILES_RES_ID", R.array.Audio21032_track_files);
        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio21032_track_titles);
        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio21032_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio21032_track_types);
        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", "Audio21032_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshAction();
    }

    /**
     * Asks the manager to load "Audio21032_playlist.json" with the given age limit; success
     * arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.action.LOAD", null, this, Audio21032_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", "Audio21032_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The list is passed through the manager's static field and the intent carries only the file
     * name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.action.SAVE", null, this, Audio21032_PlaylistManager.class );
        intent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", "Audio21032_playlist.json");

        Audio21032_PlaylistManager.setCurrentPlaylist( playlist );
        startService(intent);
    }

    /**
     * A named preferences file, unlike getPreferences, so the stored shuffle and repeat modes do
     * not depend on this activity's class name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.mivorio.dev27966.app215859.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, with OFF when none is stored; the playlist and service are
     * consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if ( prefs != null ) {
            // valueOf expects an exact enum name such as "ONE_TRACK", the form setRepeatMode
            // stores with name(); other text throws IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf( prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // valueOf does not return null, so this fallback runs only when prefs is null.
        if ( mode == null ) {

            if ( playlist != null ) {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if ( prefs != null ) {
            mode = Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if ( mode == null ) {

            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Records the first fully visible row, the playback state and the current track index in the
     * activity's private preferences.
     */
    private void savePlaylistState() {

        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            if ( listIndex == -1 ) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );

            if ( prefs != null ) {
                SharedPreferences.Editor edit = prefs.edit();

                if ( edit != null ) {
                    edit.putInt("listIndex", listIndex);

                    if ( playlist != null ) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the player controls from the service: when it plays this list, the seek bar gets
     * duration and position and a seek listener, and the progress loop restarts if playing;
     * otherwise everything resets to no track.
     */
    private void refreshPlaybackUi() {

        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ( this.seekBar != null ) {

            // A service playing some other list is shown as no track here.
            if ( audioService != null && isPlayingThisPlaylist() ) {
                this.seekBar.setEnabled(true);

                if ( audioService.hasTrack() ) {
                    this.seekBar.setMax(audioService.getDuration());

                    // The service title replaces the label only when no real title is shown yet,
                    // so a title set from a broadcast is not overwritten.
                    if ( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    String str;
                    if ( position != -1 ) {
                        this.seekBar.setProgress(position);
                        str = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        str = "0:00";
                    }

                    setCurrentTime(str);

                    int duration = audioService.getDuration();
                    str = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

                    setTotalTime(str);

                    // Starts the once-a-second updater; it reschedules itself only while playing.
                    if ( this.audioService.isPlaying() ) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; only user drags act, and they seek the
                // service only while it still plays this list, though the time label follows the
                // drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if ( fromUser && audioService != null ) {
                            if ( isPlayingThisPlaylist() ) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no matching playback the bar is disabled, times show 0:00, blinking stops
                // and the list is redrawn so no row stays marked.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if ( a != null ) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows Pause only when playing and the service's list matches this one; in every other case
     * Play is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // A playing service on another list still leaves Play visible here.
        boolean isThisPlaylist = playing && isPlayingThisPlaylist();
        View view;

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        view = playButton;

        if ( view != null ) {

            if ( isThisPlaylist ) {
                view.setVisibility(View.GONE);
            }
            else {
                view.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        view = pauseButton;

        if ( view != null ) {

            if ( isThisPlaylist ) {
                view.setVisibility(View.VISIBLE);
            }
            else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and dims it with secondaryColor; SHUFFLE keeps the current icon
     * and tints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;

        if ( imageButton != null ) {

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            imageButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Active repeat modes take primaryColor and OFF takes secondaryColor; ONE_TRACK shows the
     * repeat-one icon and the other modes the plain repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        int color;

        if ( view != null ) {
            // The SRC_IN filter applied after the switch replaces any filter set inside it.
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the indicator,
     * stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist list = null;

        if ( playlist != null ) {
            playlist.shuffleMode = mode;

            // Only switching to SHUFFLE reorders; turning shuffle off keeps the current order.
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if ( a != null ) {
                    a.notifyDataSetChanged();
                }
            }
        }

        if ( audioService != null ) {
            list = audioService.getPlaylist();
        }

        if ( list != null ) {
            list.shuffleMode = mode;

            // The service list is shuffled only if its order differs from the local one (or there
            // is no local list), so a shared instance just shuffled above is not shuffled twice.
            if ( mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !list.hasSameOrder(playlist) : true) ) {
                list.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();

            if ( edit != null ) {
                // Stored by enum name, which getShuffleMode reads back with valueOf.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat, but applied through the service's setter and
     * stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();

            if ( edit != null ) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Shows the message in one reused short toast; null or empty messages are ignored.
     */
    private void showToast(String message) {

        if ( message != null && message.length() > 0 ) {

            // Created once with empty text and then only given new text.
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and that playlist matches
     * the service's; most controls use it to decide between driving the service and only moving
     * the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * First step for devices that block settings changes: stores the request and, on OK, opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * handles.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is scoped to this app's package through a "package:"
                                // URI.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev27966.app215859"));
                                startActivityForResult(settingsIntent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Colors the transport controls: play, pause, prev, next, the title and both times get
     * primaryColor, while shuffle and repeat get secondaryColor.
     */
    private void applyToolbarColors(int controlColor) {

        // With -1, primary comes from the toolbar theme's primary text color; if that theme
        // attribute does not resolve, primaryColor keeps its previous value.
        if ( controlColor == -1 ) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if ( themeId != 0 ) {
                controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = controlColor;
            }
        }
        else {
            primaryColor = controlColor;
        }

        // Secondary starts equal to primary and is replaced by the theme's secondary text color
        // when the theme resolves.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if ( themeId != 0 ) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if ( play != null ) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if ( pause != null ) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if ( title != null ) {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if ( currentTime != null ) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if ( next != null ) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicator tints set here hold until updateShuffleIndicator and updateRepeatIndicator
        // recolor them.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffle != null ) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeat != null ) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if ( totalTime != null ) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Stops the blink and forces the time label visible, so it is not left hidden by a blink that
     * stopped mid-cycle.
     */
    private void stopTitleBlink() {

        if ( blinker != null && currentTimeView != null ) {
            blinker.stop();
            // Needs both the blinker and the label; before the label is first looked up this does
            // nothing.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
    Hands the freshly loaded playlist to the service, keeping the service's current track
    when it is playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // With no service or no new list nothing happens.
        if ( audioService != null && newPlaylist != null ) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if ( servicePlaylist != null ) {

                Playlist.prepareForMerge();

                // When the service already holds the current list, no index is mapped; only the
                // playback state is copied before the hand-over.
                if ( !servicePlaylist.isIdentical(playlist) ) {

                    // A service playing an unrelated list is left alone, without even receiving
                    // the new list.
                    if ( !servicePlaylist.matches( newPlaylist ) ) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.currentIndex();

                    // The service's own index is trusted only while it points, in the new list, at
                    // the item the service is playing. Otherwise the item is looked up in the new list,
                    // first as the same item and then by URL. For example, a track that moved from
                    // index 4 to 6 after a refresh is found at 6.
                    if ( serviceIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem()) ) {

                        AudioItem item = audioService.getCurrentItem();

                        if ( item != null ) {
                            serviceIndex = newPlaylist.indexOf(item);

                            if ( serviceIndex == -1 ) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }

                    // An index still at -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex(serviceIndex) ) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The new list takes over the service's playback state so the rows show it
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service ends up holding the new list with its start position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the track title label and remembers the text.
     */
    private void setTrackTitle(String text) {
        // Stored before any view lookup, so the text is saved in state even when the label is not
        // found.
        this.statusText = text;

        if ( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if ( titleView != null ) {
            titleView.setText(text);
        }
    }

    /**
     * Writes the current-time label, looking it up once and then reusing it.
     */
    private void setCurrentTime(String text) {

        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {

        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if ( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Puts a spinner on the refresh item when it exists; otherwise sets progressPending so
     * onCreateOptionsMenu adds it when the menu is built.
     */
    private void updateRefreshAction() {

        boolean need = false;

        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        else {
            // No menu item yet, so the request is deferred.
            need = true;
        }

        progressPending = need;
    }

    /**
     * Removes the spinner and clears any deferred spinner request.
     */
    private void hideRefreshAction() {

        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ( !"com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.mivorio.dev27966.app215859.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the results of LOAD, EXPAND and SAVE requests sent to Audio21032_PlaylistManager
     * and installs a newly loaded or expanded list on screen and in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ( "com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {

                // Worked out against the old playlist before it is replaced: true when the service
                // exists and either has no list or has one matching this screen's list.
                boolean sameService = true;

                if ( audioService == null ) {
                    sameService = false;
                }
                else {
                    Playlist list = audioService.getPlaylist();

                    if ( list != null && !list.matches(playlist) ) {
                        sameService = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The new list is fetched from the manager's static field, then given the stored
                // modes, which win over those in the file.
                Playlist newPlaylist = Audio21032_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the list is redrawn so the current index already matches
                    // the service's track.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager after every successful
                    // load.
                    savePlaylist();

                    // A service that was following the old list is handed the new instance as
                    // well.
                    if ( sameService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {

                        if ( blinker != null ) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the list from resources, which also saves it.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, except that it does not save, since the expand
                // request already asked the manager to save, and the refresh spinner is then
                // hidden.
                boolean sameService = true;

                if ( audioService == null ) {
                    sameService = false;
                }
                else {
                    Playlist list = audioService.getPlaylist();

                    if ( list != null && !list.matches(playlist) ) {
                        sameService = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio21032_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A service that was following the old list is handed the new instance.
                    if ( sameService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden even when the manager returned no list.
                hideRefreshAction();
            }
            else if ( "com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ( "com.mivorio.dev27966.app215859.Audio21032.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as an enum name; valueOf throws for text that is not a
                // PlaylistStatus name.
                String status = intent.getStringExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.STATUS");

                if ( status != null ) {
                    // Only an expand error changes the UI, by removing the spinner; load and save
                    // errors are absorbed.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);

                    switch (stat) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts from AudioService by updating the seek bar, times, buttons,
     * title and list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored while the service plays a different list, so this screen
            // never shows another list's progress.
            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            // The state arrives as an AudioService.PlaybackState name and is parsed with valueOf.
            if ( "com.mivorio.dev27966.app215859.broadcast.STATE_CHANGED".equals(action) ) {
                String state = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.STATE");
                intent.getIntExtra( "com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter a;

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:

                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // On stop a real title is blanked, while the no_track text is left in
                        // place.
                        if ( statusText != null && !statusText.equals( getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // A full refresh restarts the one-second progress updater, which ended
                        // when playback paused or stopped.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Pausing starts the blink that stopTitleBlink ends on stop, play or
                        // prepare.
                        if ( blinker != null ) {
                            blinker.start();
                        }

                        break;

                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Preparing already shows Pause, since playback is about to start.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                }

                // Rows are redrawn after every state change so their playing marks follow the
                // service.
                a = recyclerView.getAdapter();

                if ( a != null ) {
                    a.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev27966.app215859.broadcast.POSITION_CHANGED".equals(action) ) {

                // Position updates apply only while seekBar is held, which it is not after onStop.
                if ( seekBar != null ) {
                    int position = intent.getIntExtra( "com.mivorio.dev27966.app215859.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ( "com.mivorio.dev27966.app215859.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {

                String str = intent.getStringExtra( "com.mivorio.dev27966.app215859.extra.NOW_PLAYING_TEXT" );

                // An empty text shows no_track; a stopped service with a real title showing gets a
                // blank label instead of the new text.
                if ( str == null || str.length() == 0 ) {
                    str = getString(R.string.no_track);
                }
                else if ( (audioService != null) &&  ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                    str = "";
                }

                setTrackTitle(str);
            }
            else if ( "com.mivorio.dev27966.app215859.broadcast.TRACK_CHANGED".equals(action) ) {
            }
            else if ( "com.mivorio.dev27966.app215859.broadcast.ERROR".equals(action) ) {
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.ERROR_MESSAGE");

                if ( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the cache settings
     * and with what the service is playing; it reads the activity's fields from its worker thread
     * and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the task reaches the playlist and both services
         * only through it.
         */
        Audio21032 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... objects) {

            // Does nothing without a playlist and a bound cache service, returning false.
            Playlist list = activity.playlist;
            boolean changed = false;

            if ( list != null && activity.cacheService != null ) {
                // keepCachedFiles decides whether downloaded files stay pinned; startDownload
                // decides whether queued entries start downloading.
                boolean keepCachedFiles = CacheSettings.isAvailable();
                boolean startDownload = CacheSettings.isDownloadAllowed();

                if ( activity.audioService != null ) {
                    boolean sameAudioList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The service's current item is compared only when it plays this list;
                    // otherwise an empty item is used and sameAudioList being false keeps every
                    // row out of the current-track branch.
                    AudioItem item = (sameAudioList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // Each loop checks isCancelled so a newer sync or onStop can cut the pass
                    // short between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);

                        if ( listItem == null ) {
                            continue;
                        }

                        String key = listItem.uri;
                        boolean sameAudioItem = listItem.isSameAs(item);

                        if ( activity.cacheService.isTracked(key) ) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            // A pinned entry stays pinned only if files are kept and its file is
                            // still on disk; otherwise it is unpinned.
                            if ( cacheItem.pinned ) {

                                if ( !(keepCachedFiles && activity.hasCachedFile(cacheItem.fileName)) ) {
                                    activity.cacheService.setPinned(key, false);
                                    changed = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {

                                // A downloaded, unpinned entry is pinned when its file is kept and
                                // present, and reset to NONE otherwise.
                                if ( keepCachedFiles && activity.hasCachedFile(cacheItem.fileName) ) {
                                    activity.cacheService.setPinned(key, true);
                                }
                                else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries start only when downloads are allowed and the item is
                            // downloadable and not a live stream.
                            if ( startDownload && (state == CacheItem.CacheState.QUEUED) ) {

                                if ( listItem.isDownloadable() && !listItem.type.isLiveStream() ) {
                                    activity.cacheService.startDownload(listItem.uri);
                                }
                            }
                            else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAudioList || !sameAudioItem) ) {

                                // An entry still marked playing or streaming that is no longer the
                                // service's current track in this list is marked STOPPED.
                                activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED according
                        // to the service; in any other state its entry is left untouched and no
                        // change is counted.
                        if ( sameAudioList && sameAudioItem ) {

                            if ( activity.audioService.isPlaying() ) {

                                if ( activity.audioService.isStreaming() ) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if ( activity.audioService.isPaused() ) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the pinning rules run; playing states are not
                    // touched.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if ( item == null ) {
                            continue;
                        }

                        String key = item.uri;

                        if ( activity.cacheService.isTracked(key) ) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            // A pinned entry whose file is kept and present is skipped; otherwise
                            // it is unpinned and counted as a change.
                            if ( cacheItem.pinned ) {

                                if ( keepCachedFiles && activity.hasCachedFile(cacheItem.fileName) ) {
                                    continue;
                                }

                                activity.cacheService.setPinned(key, false);
                            }
                            else {

                                // Unpinned entries that are not DOWNLOADED are skipped; downloaded
                                // ones are pinned or reset to NONE by the same rule as above.
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                    continue;
                                }

                                if ( keepCachedFiles && activity.hasCachedFile(cacheItem.fileName) ) {
                                    activity.cacheService.setPinned(key, true);
                                }
                                else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            // The flag is returned boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object o) {

            Boolean changed = (Boolean) o;

            // The list is redrawn only for a pass that changed something and was not cancelled.
            if ( !isCancelled() && changed ) {

                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();

                    if ( a != null ) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

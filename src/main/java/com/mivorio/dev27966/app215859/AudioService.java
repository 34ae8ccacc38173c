/*
 * Runs one MediaPlayer over the current Playlist as a started and bound service. onStartCommand
 * routes the action intents, play and playTrack pick the track and its data source, and the
 * MediaPlayer callbacks move on from prepared, finished or failed tracks. Every state change goes
 * through setState, which mirrors it into the playlist and sends a local broadcast, so screens
 * follow playback without polling. A PLAY naming another playlist is parked in the pending fields
 * until the static onPlaylistLoaded hook, reached through the volatile instance, posts that
 * playlist to the main thread, where all player work runs.
 */
package com.mivorio.dev27966.app215859;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist on a MediaPlayer. Driven by the PLAY, PAUSE, STOP, PREV and NEXT intents and by
 * the bound screens; reports through local broadcasts. A PLAY from a PendingIntent may name a
 * playlist this service does not hold: its load intent is fired and the track is played once the
 * manager hands that playlist to onPlaylistLoaded or onPlaylistExpanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared; Stopped is both the initial state and what
     * stop and fail leave behind.
     */
    enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Actions read by onStartCommand; they are private, so the package reaches them through
     * getPlayAction and its siblings at the end of the class.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev27966.app215859.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev27966.app215859.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev27966.app215859.audio.action.STOP";
    private static final String ACTION_PREV = "com.mivorio.dev27966.app215859.audio.action.PREV";
    private static final String ACTION_NEXT = "com.mivorio.dev27966.app215859.audio.action.NEXT";

    /**
     * Extras of a PLAY intent, read by handlePlay; the player type is also echoed back in every
     * state broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev27966.app215859.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev27966.app215859.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app215859.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.mivorio.dev27966.app215859.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev27966.app215859.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Actions of the local broadcasts, each sent through broadcast() with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev27966.app215859.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev27966.app215859.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev27966.app215859.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev27966.app215859.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev27966.app215859.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.mivorio.dev27966.app215859.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev27966.app215859.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev27966.app215859.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app215859.extra.ERROR_MESSAGE";

    /**
     * The channel is created in onCreate on API 26 and later and used by buildNotification for the
     * foreground notification.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 21028;

    /** The running instance, for the static hooks the managers call from their worker threads. */
    private static volatile AudioService instance;

    /** Where the next track starts, in ms. */
    public int startPosition;

    /**
     * Null until setPlaylist or a deferred PLAY delivers one; play, PREV, NEXT and onCompletion do
     * nothing while it is null.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    /**
     * Built anew by playTrack before the state becomes Preparing and released by stop, so pause
     * and resume can use it without a null check.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer; it guards position, duration and
     * seeking, which need a prepared player.
     */
    private boolean prepared;
    /**
     * True when the current track is read straight from its uri rather than from an asset or a
     * cached file.
     */
    private boolean streaming;
    /** False when a PAUSE came while the track was still preparing. */
    private boolean playWhenPrepared;
    /** Whether a list handed over by setPlaylist starts playing by itself. */
    private boolean autoPlay;

    /** A PLAY waiting for its playlist: id, track index and title. */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is set; a later deferred PLAY overwrites all three.
     */
    private int pendingIndex;
    private String pendingTitle;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    /**
     * Unwraps the ServiceBinder's serviceReference; cacheService stays null while the cache
     * service is not running and goes back to null when it disconnects.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * May be called off the main thread; instance is read once, so a concurrent onDestroy cannot
     * null it between the check and the post. The work then moves to the main looper, where all
     * player state lives. With no running service the playlist is dropped.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * An expanded playlist is handled exactly like a loaded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler, so playlist deliveries run on the same thread as the commands and
        // the MediaPlayer callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from API 26; earlier versions build the notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        // Only looks at the cache while the screens keep AudioCacheService running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
        // Published last, so the static hooks never see a service whose handler is still unset.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so hooks arriving during teardown stop posting to this service.
        instance = null;
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            // STOP also ends the service itself, unlike PAUSE.
            stop();
            stopSelf();
        }
        else if ((ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) && playlist != null) {
            // A track is played only when the cursor actually moved. For example, NEXT on index 4
            // of 5 tracks with repeat OFF leaves index 4, so nothing restarts; with ALL_TRACKS it
            // wraps to 0 and track 0 plays.
            int before = playlist.currentIndex();
            if (ACTION_PREV.equals(action)) {
                playlist.previous();
            }
            else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            if (playlist.currentIndex() != before) {
                playTrack(playlist.currentIndex());
            }
        }
        // The system does not restart this service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // -1 when absent; play then falls back to the title, the current index or 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A PLAY is deferred when it names a playlist other than the held one, or when no list is
        // held. An intent without a playlist id always plays from the current list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The track is played when the manager hands this playlist to onPlaylistLoaded.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = title;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            // Nothing plays now; any current track keeps its state until the list arrives.
            return;
        }
        // Clears an older deferred PLAY, so a late delivery of its list cannot override this
        // request.
        pendingPlaylistId = null;
        play(index, title);
    }

    private void playPending(Playlist loaded) {
        // Only the list the last deferred PLAY asked for is taken, and other deliveries are
        // ignored. A match clears the pending id, so a second delivery of the same list does not
        // play again.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex, pendingTitle);
        }
    }

    /** Plays the track at index (or titled title); the track already in the player resumes or goes on. */
    private void play(int index, String title) {
        if (playlist == null) {
            return;
        }
        // Example: index 2 with title "B", when B now sits at 4, gives 4. An index that is still
        // out of range falls back to the current track, or to 0 when the cursor is not valid
        // either.
        index = findTrack(index, title);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        // Asking for the track already loaded (per AudioItem.areSame) does not restart it. A
        // paused track resumes; a preparing or playing one only gets playWhenPrepared set, which
        // for a preparing track undoes an earlier PAUSE.
        if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            else {
                playWhenPrepared = true;
            }
            return;
        }
        playTrack(index);
    }

    /** The index, or where the track of that title is when the list has moved it. */
    private int findTrack(int index, String title) {
        // The title wins when it disagrees with the track at index, and the first track with that
        // title is taken. If no track has it, the index comes back unchanged, valid or not.
        AudioItem item = playlist.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Only one MediaPlayer exists at a time; releasing the previous one also clears prepared
        // before the new one is built.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        // A new track plays once it is ready, unless a PAUSE arrives while it prepares.
        playWhenPrepared = true;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcast(text);
        setState(PlaybackState.Preparing);
        // Using the same id each time replaces the notification, so it shows the new track's
        // title.
        startForeground(NOTIFICATION_ID, buildNotification());
        try {
            // Source order: a bundled asset under the playlist folder, then a cached file, then
            // the uri itself as a stream; only the last sets streaming.
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has already taken what it needs from the descriptor, so it is
                // closed right away.
                fd.close();
            }
            else if (cacheService != null && cacheService.isCached(item.uri)) {
                player.setDataSource(cacheService.getFilePath(item.uri));
            }
            else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparation goes on in the background and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure, such as a missing asset or a bad uri, stops playback and is
            // reported like a player error.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Applied to every track that gets prepared, not only the first, for as long as the value
        // stays positive.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // A PAUSE during preparation leaves the track ready but paused at its start position.
        if (playWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        }
        else {
            setState(PlaybackState.Paused);
        }
    }

    /** The end of a track: ONE_TRACK plays it again, otherwise the next one; OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            return;
        }
        // Example with 5 tracks and OFF: finishing index 2 plays 3, and finishing index 4 stops.
        // With ALL_TRACKS, finishing index 4 wraps to 0 through advance.
        int index = playlist.currentIndex();
        Playlist.RepeatMode mode = playlist.repeatMode;
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            playTrack(index);
        }
        else if (mode == Playlist.RepeatMode.ALL_TRACKS || index < playlist.size() - 1) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.currentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // After Stopped, which blanks the screens' title, so the message stays shown.
        stop();
        // Carries only the message; the Stopped state was broadcast just before.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /**
     * Only Playing and Preparing react; a PAUSE while Paused or Stopped does nothing.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            playWhenPrepared = false;
        }
    }

    /**
     * Reached only from play in the Paused state, so the player is prepared.
     */
    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Releases the player, reports Stopped and removes the notification. The service keeps running
     * unless the caller also stops it, as STOP does.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so getPosition and hasTrack go back to "no
        // track".
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is written into the playlist as well, so it travels with the list.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is the one from the last PLAY, or 0 before any PLAY.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /** Local broadcasts, in category DEFAULT like the screens' filters. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getTrackTitle())
                .build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Replaces the list even while a track plays. With autoPlay on and playback stopped,
        // play(-1, null) starts at the list's own cursor, or at 0.
        this.playlist = playlist;
        if (autoPlay && state == PlaybackState.Stopped) {
            play(-1, null);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    int getPosition() {
        // -1 when no track is prepared, including while one is still preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    boolean hasTrack() {
        // A track that is still preparing counts as no track.
        return prepared;
    }

    String getTrackTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void seekTo(int ms) {
        // Ignored until prepared; the broadcast echoes the requested ms, not a position read back
        // from the player.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL here and OFF for repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // A repeat mode set while no playlist is held is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * These accessors expose the private action strings to the package.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}

/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it intents whose actions it supplies. The
 * playlist is either built straight from resource arrays in onCreate or loaded and expanded by
 * Audio21028_PlaylistManager, whose results come back as local broadcasts; each new playlist is
 * merged into the service's copy before the list is redrawn. onStart binds the player and cache
 * services and registers the receivers, and onStop undoes all of it, so the service fields are
 * only filled between those two calls. Row context menus set a track as ringtone, notification or
 * alarm sound after a settings-then-storage permission chain, share text, show a track info dialog
 * fed by background metadata tasks, and start or cancel cache downloads. CacheSyncTask reconciles
 * cache entry states with the playlist and the current playback in the background.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.mivorio.dev27966.app215859.Playlist.PlaylistSource;
import com.mivorio.dev27966.app215859.Playlist.RepeatMode;
import com.mivorio.dev27966.app215859.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for the control buttons and, through the two
 * PlaylistAdapter interfaces, receives row taps (onItemClick) and builds row context menus
 * (onCreateItemContextMenu), so one instance owns all playback, menu and dialog state.
 */
public class Audio21028 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private static boolean loggingEnabled = true;
    /**
     * Label resource id; -1 means not yet resolved. onCreate fills it from AppLabels.getLabelId,
     * and both share paths use it to build the fallback "listening to" text when no track text is
     * available.
     */
    int appLabelId = -1;
	private View trackInfoView;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private MenuItem refreshMenuItem;
    private CacheBinding cacheLoader;
	/**
	 * Set when startRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
	 * replays the spinner when it sees this flag, and the flag is saved across recreation as
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate when the
	 * playlist is expandable and restored from saved state.
	 */
	private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays must go through the
     * playlist manager. It gates saving the playlist in onStop and reloading or re-expanding it in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or recycler update starts track 0; each place that
     * acts on it clears it again, and onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
	/**
	 * True while the track info dialog (id 2) is open. It is saved to the bundle, and onCreate
	 * uses it to force a fresh playlist load (max age 0) after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info description; captured in onSaveInstanceState and
	 * applied after layout in bindTrackInfoFields.
	 */
	int trackInfoScrollY;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so the broadcast
	 * receiver and updatePlayerUi can compare against the no_track string.
	 */
	private String statusText;
	/**
	 * The trackInfo strings are the contents of the info dialog; showTrackInfo fills them,
	 * bindTrackInfoFields reads them, and all are saved to the bundle so a recreated dialog shows
	 * the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is parcelled as "GettingTrackInfo" so a recreated
	 * activity knows a fetch was under way, and onPrepareDialog for dialog 3 reads it to decide
	 * which task to start.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared by every task callback.
	 */
	TrackInfoTask metadataLoader;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    private Playlist playlist;
    /**
     * Pending sound request: 1 ringtone, 2 notification, 3 alarm, -1 none. The same value doubles
     * as the runtime permission request code, so onRequestPermissionsResult can map the answer
     * back to a RingtoneManager type.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index the pending sound request applies to; -1 when no request is pending. Cleared
     * together with pendingPermissionRequest on every denial, cancel or completion.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;

    /**
     * The html reported by the last failed live-stream info fetch. Volatile so a write made on one
     * thread is seen by reads on another; isNewHtml compares against it to avoid repeating a fetch
     * for the same stream.
     */
    volatile String lastBadHtml;

    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Single Toast reused by showToast so rapid mode toggles replace the visible text instead of
     * queueing toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; both colors start from the same fixed value and are replaced by
     * applyToolbarColors, which runs in onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Marks that bindService has been called but the connection may not be up yet. onStart skips
     * binding while it is set, and onStop unbinds if it or serviceBound is set, which keeps each
     * bind paired with one unbind.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * These flags gate both the context menu entries built in onCreateItemContextMenu and the
     * handlers in onContextItemSelected, so an entry and its action are switched on and off
     * together.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is pinned with an icon or
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Visibility of the current time on the next blink step; toggled after every step.
     */
    private boolean titleBlinkOn = false;
    // Blinks the current time while playback is paused
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
        // Each step flips the current time view between visible and invisible, so two steps make
        // one full blink.
        @Override
        public void run() {
            // The view is looked up lazily and nulled in onStop, so steps that arrive before it is
            // found are skipped.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created when the activity is constructed, on the main thread, so task callbacks can post
     * dialog and Toast work back to it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played
     * once, by whichever of onServiceConnected or updateRecyclerView first has both a playlist and
     * a service, and then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Named preferences that hold the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE". They are separate from getPreferences, which savePlaybackState uses for the
     * list position and track index.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev27966.app215859.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name goes through ShuffleMode.valueOf, so an unknown name throws
     * IllegalArgumentException. With nothing stored the default "SEQUENTIAL" is parsed. Only a
     * null preferences object reaches the fallback chain: the local playlist's mode, then the
     * service's, then SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode() {
        SharedPreferences sp = getAudioPreferences();
        ShuffleMode mode = sp != null ? ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as loadShuffleMode with the key "REPEAT_MODE": nothing stored parses the default
     * "OFF", an unknown stored name throws, and a null preferences object falls back to the local
     * playlist, then the service, then OFF.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences sp = getAudioPreferences();
        RepeatMode mode = sp != null ? RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row so updateRecyclerView can scroll back to it, plus the
     * playlist's playback state name and current index. Runs from onPause and before a manual
     * refresh; without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list;
            // 0 is stored instead so the later scrollToPosition gets a valid index.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be paused or killed.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; if the item has a shareable uri, a space and the uri follow. Without
     * a title the uri alone is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part appears only when at least one of artist, album and year
                // is present; the present ones are listed in that order, joined by ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The shareable uri is appended only on the titled branch; an untitled item
                // already uses its uri as the whole text.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Called from metadata task callbacks. The loader and pending item are cleared at once so
     * later cancels find nothing to stop, then the dialog work is posted to handler: the progress
     * dialog is removed, the info fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata data) {
        resetTrackInfoState();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than dismissing it also drops the managed instance,
                    // so the next showDialog(3) runs onPrepareDialog again and starts a new fetch.
                    removeDialog(3);
                    String shoutcast;
                    // Data that is null, or the same object as TrackMetadata.empty(), yields a
                    // dialog with only the item title and no stream status section.
                    if (data == null || data == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title is placed below the item title after a blank
                        // line, e.g. "Station", line break, line break, "Current Song".
                        trackInfoTitle = data.getSongTitle().length() > 0 ? item.title + sep + sep + data.getSongTitle() : item.title;
                        // A nonzero streamStatus selects the online text. Listener counts, peak,
                        // maximum and bitrate follow on separate lines, each made from a formatted
                        // string resource.
                        shoutcast = getString(data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
                        shoutcast += getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + sep;
                        shoutcast += getString(R.string.metadata_peak_listeners, data.peakListeners) + sep;
                        shoutcast += getString(R.string.metadata_max_listeners, data.maxListeners) + sep;
                        shoutcast += getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty so bindTrackInfoFields hides those
                    // three rows for both stream and file results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoView();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears both the task reference and the pending item; showTrackInfo calls it before posting
     * so cancel handlers see no running task.
     */
    void resetTrackInfoState() {
        metadataLoader = null;
        pendingItem = null;
    }

    /**
     * Resets the saved scroll offset so a freshly shown info dialog starts at the top of its
     * description.
     */
    void updateTrackInfoView() {
                    trackInfoScrollY = 0;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getResources().getString(R.string.Audio21028_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A color of -1 means no title color: the primary text color of the toolbar theme is used, if
     * that theme attribute resolves, and otherwise activeColor keeps its value. Play, pause,
     * previous, next, title and both time labels get activeColor; the shuffle and repeat
     * indicators get inactiveColor until their update methods recolor them by mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resTheme));
            }
        }
        else {
            activeColor = color;
        }

        // inactiveColor falls back to activeColor, so without a toolbar theme the indicators look
        // the same as the other controls.
        inactiveColor = activeColor;
        int resTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resTheme != 0) {
            // The secondary text color is taken from the themed context, with activeColor passed
            // to the helper as well.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resTheme), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A bodyColor of -1 leaves the controls background and toolbarColor unchanged; the title color
     * is always forwarded, and applyToolbarColors handles -1 itself.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The blinker may stop while the time is hidden, so the view is forced visible afterwards.
     * Nothing happens until the current time view has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when no title view is found, so later comparisons with the
     * no_track string still see what was meant to be shown.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Views are looked up lazily and cached; onStop nulls titleView and playTrack resets it,
        // forcing a fresh lookup the next time a title is set.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button is shown only when the caller reports playing or preparing and this
     * activity's playlist is the one in the service; in every other case the play button is shown.
     * Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playingOrPreparing) {
        boolean playing = playingOrPreparing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three types produced from request codes 1
	 * to 3.
	 */
	private String getSoundTypeName(int type) {
		int id = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(id);
	}

    /**
     * A null TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, a device
     * without telephony, returns false, which hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the check is skipped; from
	 * 23 on Settings.System.canWrite is asked.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * First step of the sound-setting chain, used when system settings may not be written. The
	 * request is remembered, then a confirm dialog opens; OK starts the system write-settings
	 * screen for this package with request code 50, and onActivityResult continues from there.
	 * Cancel, negative or any other button clears the pending request.
	 */
	private void requestSettingsPermission(final int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev27966.app215859"));
						// Request code 50 is the only code onActivityResult acts on.
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}

		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Second step of the chain. Without the storage grant it either shows a rationale dialog whose
	 * OK asks for the permission or asks directly; the request code is the type 1 to 3 so
	 * onRequestPermissionsResult can tell ringtone, notification and alarm apart. With the grant
	 * in place it sets the sound at once and clears the pending request.
	 */
	private void requestStoragePermission(final int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio21028.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							}
							default:
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}

				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing but still clears the pending request.
            int rt;
            switch (type) {
                case 1:
                    rt = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(index, rt);
                    break;

                case 2:
                    rt = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, rt);
                    break;

                case 3:
                    rt = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, rt);
                    break;
            }
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

    /**
     * After the write-settings screen returns, the chain continues with the storage step only if
     * the grant now exists and both a type and a track are still pending; otherwise the request is
     * dropped. The result code is not checked, only the actual permission. The superclass gets
     * every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the remembered track as ringtone, notification or alarm sound when the
     * first result is a grant. An empty grantResults array, which comes back when the request is
     * interrupted, counts as a denial. The pending request is cleared after every outcome,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and phone service when a ringtone is asked for. Each failure shows a long toast and
	 * stops. When all pass, SetRingtoneService is started with the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		int duration = Toast.LENGTH_LONG;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// An index outside the playlist gives a null item, which leads to the "could not get
			// selected item" toast rather than an exception.
			AudioItem item = playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (playlist != null) {
				if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, duration).show();
                        return;
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                        return;
                    }
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, duration).show();
			}
		}
		else {
			String typeName = getSoundTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, msg, duration).show();
		}
	}

    /**
     * Null never counts as new. Any other value is new unless it equals lastBadHtml; for example,
     * with lastBadHtml "a", "a" gives false and "b" gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers back presses and outside touches, which fire neither button.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

    /**
     * Null or empty text is ignored. The Toast is created once with empty text and then only has
     * its text replaced, so a new message shows over the previous one instead of waiting behind
     * it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is passed through the manager's
     * static setCurrentPlaylist, which must happen before the service is started so the service
     * finds it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.action.SAVE", null, this, Audio21028_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", "Audio21028_playlist.json");
        Audio21028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the shuffle
     * drawable and tints it inactive. Any other mode gets the inactive look as well and returns
     * early.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists. The local one is shuffled and the list redrawn
     * when turning shuffle on. The service's copy gets the mode too, and is shuffled only when its
     * order differs from the local one, so a playlist the two share, as after onServiceConnected
     * adopts the service's instance, is not shuffled twice. The mode is then stored under
     * "PLAYLIST_MODE" and the optional toast shown.
     */
    private void setShuffleMode(ShuffleMode mode, String onToast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // recyclerView is set in onCreate, before any click or menu event can reach this
                // method.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !pl.hasSameOrder(playlist))) {
                pl.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (onToast != null && onToast.length() > 0) {
            showToast(onToast);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable. OFF
     * is tinted inactive, the other two active; the SRC_IN filter applied after the switch is the
     * one that stays.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, then the indicator. The mode is
     * stored under "REPEAT_MODE" so loadRepeatMode returns it later, for example when the repeat
     * button cycles to the next mode.
     */
    private void setRepeatMode(RepeatMode mode, String onToast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (onToast != null && onToast.length() > 0) {
            showToast(onToast);
        }
    }

    /**
     * Polls the service position once per second while it reports playing. Each run reschedules
     * itself through seekBar.postDelayed, so the loop ends on its own once playback stops or the
     * seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means there is none; the bar receives -1, which a SeekBar
                // clamps to its minimum, and the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Dispatches clicks from the control buttons by view id; views with other ids, and a null
     * view, are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the local playlist to the service with start position 0, then sends
                    // the service's play action for the playlist's current index, or 0 without a
                    // playlist, with player type 0. Without a service the click does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.mivorio.dev27966.app215859.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.prev) {
                // While the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, so a later play
                // starts from the new index.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles against the stored mode: SEQUENTIAL switches to SHUFFLE, every other
                // mode back to SEQUENTIAL, each with a confirmation toast.
                ShuffleMode mode = loadShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode mode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current step
                // from preferences rather than from the indicator.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioService. serviceBound or bindRequested drives unbinding in onStop, and
     * bindRequested stops a second bind while this callback is still pending.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service; get() can return null, which is why
            // every later use of audioService is null-checked.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before reconciling playlists, then again indirectly if a track
            // is started below.
            updatePlayerUi();
            if (audioService != null) {
                // A service that is paused on this playlist makes the current time blink right
                // away, matching what the Paused broadcast does.
                if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A service without tracks is given the local playlist without autoplay. A service
                // already holding a matching playlist is kept as is, and its instance is adopted
                // locally and by the adapter, so both sides share the current index and shuffle
                // order.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(pl)) {
                    playlist = pl;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // A pending auto-play index takes precedence over refreshPending; whichever fires,
                // both are cleared so a later reconnection does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are refreshed last, since loadShuffleMode and loadRepeatMode may fall
            // back to the playlist or service set up just above.
            ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache file is switched and prepared before the sync starts, because
            // CacheSyncTask reads entries through cacheService as soon as it runs.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.prepareLoad("Audio21028_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheService itself is left set here; onStop is where it is nulled.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Any running sync is cancelled before a new one starts. owner must be assigned before
     * execute, since doInBackground reads everything through it.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * True only when a service and a local playlist exist and the local playlist matches the one
     * the service holds; many UI updates and every service broadcast are gated on this.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Sets the local current index, then takes the item from the adapter at the same position.
     * When both the item and the service exist it hands over the playlist without autoplay and
     * sends the play action with the index. The same intent binds the service if it is not bound
     * yet; otherwise the UI is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app215859.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi treat the title as unset and
            // replace it with the new track's title.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Has two modes. With no service, or a service playing another playlist, it disables and
     * resets the seek bar, shows "0:00" twice and the no_track title, stops blinking and redraws
     * the list. Otherwise it syncs the bar, times and title from the service, restarts the poller
     * while playing, and installs a seek listener.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is cached
                    // yet, nothing was shown, or the no_track text is showing, so text set by
                    // broadcasts is not overwritten on every refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentText;
                    if (position == -1) {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    else {
                        seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    }
                    setCurrentTimeText(currentText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00", for example while a stream has no known
                    // length.
                    String totalText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while this playlist is active; the time label
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the superclass hook, then loads an ad into the content ad layout.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Builds the UI, restores dialog and title state, then decides where the playlist comes from:
     * if the manager is idle, expandable playlists are loaded through it and others built directly
     * from resource arrays; if it is busy, only the flags are recomputed. Services are not bound
     * here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio21028_activity_title);

		// The controls are a ViewStub filled with the music_controls layout. An inflated id of -1
		// (View.NO_ID) lets the inflated root keep its own id; if inflation returns null the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
		}

        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons are
        // only wired to this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

		// The recycler is assumed present in the layout; a fixed size lets it skip relayout when
		// only item contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        boolean wasShowingTrackInfo = false;
        // wasShowingTrackInfo is true when the info dialog was open or a fetch was still pending.
        // Either case later forces the saved playlist to be reloaded regardless of age.
        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            wasShowingTrackInfo |= pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, so a rotation does not flash the no_track text
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // An idle manager means this activity starts the playlist work itself. If the manager is
        // already loading or expanding, its broadcast will deliver the result; a fresh start only
        // recomputes the expandable flag, and the spinner is started when an expansion is running.
        if (!Audio21028_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio21028_track_types, R.array.Audio21028_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to 24 * 60 * 60 * 1000 = 86,400,000 ms old; with the
                // info dialog open or pending, the age limit is 0.
                long maxAgeMillis = showingTrackInfo || wasShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
            else {

                // Non-expandable playlists are built synchronously from the four track resource
                // arrays, tagged AUTOMATIC, given the stored modes and this class's name as id,
                // and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio21028/playlist_215859_27966_21028";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio21028_track_files, R.array.Audio21028_track_titles,
                        R.array.Audio21028_track_descriptions, R.array.Audio21028_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                updateRecyclerView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio21028_track_types, R.array.Audio21028_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion starts the spinner; a plain load shows none.
            if (Audio21028_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

		// The hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // Theme-derived colors are applied now, so the controls are tinted before
        // onToolbarSwatchReady may supply swatch colors.
        applyToolbarColors(-1);
    }

    /**
     * The share item is pinned to the toolbar with an icon or removed, depending on
     * shareMenuEnabled. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is started on it now. The three-argument superclass call
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, mirroring the check setRingtone makes
            // before starting the service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id picks the
     * action. NO_POSITION and unknown groups go to the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            Intent intent;
            switch (item.getGroupId()) {
				// Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
				// reads pendingItem and starts the matching metadata task.
				case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isAudio = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
							showDialog(3);
                        }
                    }
					break;
				}
                // Write-settings permission is checked first; when it is already granted the chain
                // moves straight to the storage permission, which then sets the sound.
                case 1: {
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(1, position);
                        }
                        else {
                            requestStoragePermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(2, position);
                        }
                        else {
                            requestStoragePermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(3, position);
                        }
                        else {
                            requestStoragePermission(3, position);
                        }
                    }
                    break;
                }
                // Builds "listening to" text for the row and sends it through an ACTION_SEND
                // chooser; a missing playlist or item shows an error toast instead and no activity
                // is started.
                case 4: {
                    if (shareEnabled) {
                        intent = null;
                        int errorCode = -1;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorCode = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorCode, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorCode = R.string.error_no_playlist;
                            Toast.makeText(this, errorCode, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Downloads a non-live, downloadable track and plays it afterwards. A play intent
                // for AudioService carries the index, player type, playlist id, manager key
                // prefix, title and a PendingIntent that reloads the saved playlist file. It is
                // wrapped in a PendingIntent and given to the cache service, directly when bound
                // or through a DOWNLOAD intent otherwise.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // PendingIntents with equal intents and the same request code are
                            // shared by the system, so separate downloads would otherwise share
                            // one auto-play intent.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent service = new Intent("com.mivorio.dev27966.app215859.audio.action.PLAY", null, this, AudioService.class);
                            service.putExtra("com.mivorio.dev27966.app215859.extra.TRACK_INDEX", position);
                            service.putExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                service.putExtra("com.mivorio.dev27966.app215859.extra.PLAYLIST_ID", playlist.id);
                            }
                            service.putExtra("com.mivorio.dev27966.app215859.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio21028_PlaylistManager.getPrefsKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                service.putExtra("com.mivorio.dev27966.app215859.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio21028_PlaylistManager.createLoadIntent(this, "Audio21028_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            service.putExtra("com.mivorio.dev27966.app215859.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, service, 0);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev27966.app215859.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Plain download without auto-play for downloadable, non-live tracks, through the
                // bound cache service or a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev27966.app215859.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Both groups play the row through playTrack, which binds the service first if
                // needed.
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean active = playlist.matches(audioService.getPlaylist());
                        if (active && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean active = playlist.matches(audioService.getPlaylist());
                        if (active && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                }
                // For the current track of the active playlist it seeks to 0 and resets the cached
                // progress. For any other row it only resets the cached progress, which needs the
                // cache service. The list is redrawn only when one of these happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean active = playlist.matches(audioService.getPlaylist());
                        if (active && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else {
                            active = false;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                active = true;
                            }
                        }
                        if (active) {
                            RecyclerView.Adapter radapter = recyclerView.getAdapter();
                            if (radapter != null) {
                                radapter.notifyDataSetChanged();
                            }

                            return true;
                        }
                    }
                    break;
                }
                // Removes the cached copy of the row's track, through the bound cache service or a
                // DELETE intent to AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {

                            if (cacheService != null) {
                                cacheService.deleteCached(track.uri);
                                return true;
                            }
                            else {
                                Intent service = new Intent("com.mivorio.dev27966.app215859.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", track.uri);
                                startService(service);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
		return true;
	}

    /**
     * Managed dialogs: 2 shows track info from the trackInfo fields, 3 is an indeterminate
     * progress dialog while metadata loads. Closing dialog 2 by OK or cancel clears
     * showingTrackInfo so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so bindTrackInfoFields can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
            }
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running task and removes the
						// dialog, so the next request builds and prepares it anew.
						if (metadataLoader != null) {
							metadataLoader.cancel(true);
							metadataLoader = null;
							pendingItem = null;
							removeDialog(3);
						}
					}

				};
				dialog.setOnCancelListener(listener);
				return dialog;
			}
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            bindTrackInfoFields();
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
				if (item.type.isLiveStream()) {
                    final TrackInfoTask.OnTrackInfoTaskListener listener = new TrackInfoTask.OnTrackInfoTaskListener() {
                        @Override
                        public void onCancelled() {
                            metadataLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onExecuted(String html, TrackMetadata data) {
                            // A success clears the remembered failure, so isNewHtml lets the next
                            // stream through.
                            lastBadHtml = null;
                            showTrackInfo(item, data);
                        }

                        @Override
                        public void onError(final String html, final Exception ex) {
                            metadataLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The exception message is shown when there is one; when
                                        // the same html already failed before, the generic
                                        // metadata error is shown instead. The html is then
                                        // remembered.
                                        String msg = ex != null && ex.getMessage() != null
                                                ? ex.getMessage()
                                                : getString(R.string.error_getting_metadata);
                                        if (!isNewHtml(html)) {
                                            msg = getString(R.string.error_getting_metadata);
                                        }
                                        lastBadHtml = html;
                                        Toast.makeText(Audio21028.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

					// A stream whose uri equals the last failed html is not fetched again; the
					// dialog opens with only the title, through TrackMetadata.empty().
					if (isNewHtml(item.uri)) {
						pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataLoader = task;
						task.execute(new String[] { item.uri });
					}
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
			    }
			    else {
                    pendingItem = item;
                    final TrackInfoTask.OnTrackInfoTaskListener listener = new TrackInfoTask.OnTrackInfoTaskListener() {
						@Override
						public void onCancelled() {
							metadataLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
							}
						}

						@Override
						public void onExecuted(String html, TrackMetadata data) {
							showTrackInfo(item, data);
						}

						@Override
                        public void onError(final String html, final Exception ex) {
                            metadataLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String msg = ex != null && ex.getMessage() != null
                                                ? ex.getMessage()
                                                : getString(R.string.error_getting_metadata);
                                        if (!isNewHtml(html)) {
                                            msg = getString(R.string.error_getting_metadata);
                                        }
                                        Toast.makeText(Audio21028.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
					};

					if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataLoader = task;
                        try {
                            String url = item.uri;
                            String root = playlist.folder;
                            // A non-empty playlist folder prefixes the asset path: folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; an empty or null folder opens
                            // the uri as given.
                            if (root != null && !"".equals(root)) {
                                url = root + '/' + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg = getString(R.string.error_getting_metadata);
                                        Toast.makeText(Audio21028.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
					}
					else {
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        metadataLoader = task;
                        task.execute(new String[] { item.uri });
					}
				}
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = getString(R.string.no_track);
                        Toast.makeText(Audio21028.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Fills dialog 2 only while it is meant to be showing and its view exists. The title falls
     * back to track_has_no_title. Artist, album, year, stream status and description each show
     * their heading, divider and text only when the text is non-empty, and are hidden otherwise.
     */
    void bindTrackInfoFields() {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    CharSequence title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View hdr = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                hdr = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                hdr = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                hdr = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hdr != null) {
                        hdr.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Scrolling is posted so it runs after the new description text is
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hdr != null) {
                        hdr.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age. The
     * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent service = new Intent("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.action.LOAD", null, this, Audio21028_PlaylistManager.class);
        service.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", "Audio21028_playlist.json");
        service.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(service);
    }

    /**
     * Builds a base playlist with the stored modes and this class's name as id and publishes it
     * through the static setter, then sends the resource array ids and file name with
     * SAVE_AFTER_EXPANDING so the manager expands, saves and broadcasts PLAYLIST_EXPANDED. The
     * spinner runs until that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio21028_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio21028/playlist_215859_27966_21028";
        expander.source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = loadShuffleMode();
        expander.shuffleMode = shuffleMode;
        RepeatMode repeatMode = loadRepeatMode();
        expander.repeatMode = repeatMode;
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Audio21028_PlaylistManager.setCurrentPlaylist(playlist);
        service.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILES_RES_ID", R.array.Audio21028_track_files);
        service.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio21028_track_titles);
        service.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio21028_track_descriptions);
        service.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio21028_track_types);
        service.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.FILENAME", "Audio21028_playlist.json");
        service.putExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshProgress();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        // Playback goes through playTrack, so a tap also binds the service when it is not bound
        // yet.
        playTrack(position);
        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, restarts the cache
     * sync and scrolls back to the saved row. With a service present it then handles a pending
     * auto-play index or refreshPending once.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio21028));
        } 
		else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
        	}
        }
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistActive = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is loading, or
                // when it is paused on a different playlist; a service playing something else is
                // left alone.
                if (audioService.isLoading() || audioService.isPaused() && !playlistActive) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (!refreshPending) {
                // Nothing pending: return without touching refreshPending.
                return;
            }
            else {
                boolean playlistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || audioService.isPaused() && !playlistActive) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    // Brings the service's playlist in line with a newly loaded one before handing it over
    private void mergeServicePlaylist(Playlist pl) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives pl. When the service's playlist is the local one, only the playback state is
        // copied. When it matches neither the local one nor pl, the method returns and the service
        // keeps its own playlist.
        if (audioService != null && pl != null) {
            Playlist aPlaylist = audioService.getPlaylist();
            if (aPlaylist != null) {
                // Static preparation step that runs before the isIdentical and matches comparisons
                // below.
                Playlist.prepareForMerge();
                if (!aPlaylist.isIdentical(playlist)) {
                    if (!aPlaylist.matches(pl)) {
                        return;
                    }
                    // Example: the service is on index 4, and pl's item 4 is the item the service
                    // is playing, so 4 is kept. If pl holds that item at 2, indexOf finds 2; if
                    // only the uri survived, indexOfUri finds it.
                    int newIndex = aPlaylist.currentIndex();
                    // The service playlist's own current index is trusted only if it points, in
                    // pl, at the item the service is actually playing. Otherwise the item is searched
                    // for in pl, first by item and then by uri, so a track whose other fields
                    // changed on reload is still found by its address.
                    if (newIndex == RecyclerView.NO_POSITION || !AudioItem.areSame(pl.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = pl.indexOf(currentItem);
                            if (newIndex == RecyclerView.NO_POSITION) {
                                newIndex = pl.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = RecyclerView.NO_POSITION;
                        }
                    }
                    // An index that was not found is not applied, so pl keeps its own current
                    // index.
                    if (pl.isValidIndex(newIndex)) {
                        pl.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so UI checks based on
                // it stay consistent after the swap.
                pl.playbackState = audioService.getPlaybackState();
            }
            // The new playlist is given to the service with start position 0.
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * The scroll offset is captured only while the info dialog is open; the text fields are saved
	 * either way so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the player service once (guarded by serviceBound and bindRequested) and the cache
		// service if not bound, registers the three receivers on the local broadcast manager, then
		// refreshes the UI from whatever state exists so far.
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev27966.app215859.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Only broadcasts in the default category with these actions reach the receiver; the
            // receiver itself then ignores them unless this playlist is active.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215859.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215859.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215859.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215859.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215859.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app215859.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and track state are saved on every pause, so updateRecyclerView can restore the
        // scroll row after a restart.
        savePlaybackState();
        retainingInstance = false;
	}

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart. A previously expanded playlist is
        // expanded again; a saved one is reloaded if no older than 24 hours; other manager states
        // leave the current playlist as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio21028_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
	protected void onStop() {
		// Saves the playlist unless the manager is busy with it, cancels the sync, unbinds both
		// services, unregisters the receivers, drops cached views and stops the spinner. Unbinding
		// also happens when only bindRequested is set, pairing a bind whose connection has not
		// arrived yet.
		super.onStop();
        if (playlistExpandable && !Audio21028_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next UI update looks them up again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A still-running metadata task is cancelled so its callbacks stop posting to this
		// activity after destruction.
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
        pendingItem = null;
        audioService = null;
		super.onDestroy();
        return;
	}

    /**
     * Removes the spinner action view and clears the deferred flag.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * With a refresh item the spinner is shown now; without one the request is remembered in
     * progressRunning and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = loadShuffleMode();
                int sid = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(sid);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int sid = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        sid = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        sid = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = subMenu.findItem(sid);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items this method handles return true. Unhandled ones, and the shuffle entries, which never
     * set handled, go to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll and track state first, then expands the playlist again, which
            // starts the spinner.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Prefers the service's current track: its title, unless it equals the no_track text,
            // plus its shareable uri. Without a service track, the local current item is used
            // through buildNowPlayingText.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != RecyclerView.NO_POSITION) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to the app label chosen by appLabelId.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles service broadcasts only while this activity's playlist is the one the service
         * plays; all others are dropped at the top.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev27966.app215859.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.STATE");
                int player = intent.getIntExtra("com.mivorio.dev27966.app215859.extra.PLAYER_TYPE", 0);
                // The state string must be one of the PlaybackState names; valueOf throws for
                // anything else.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Playing refreshes the whole UI, shows pause and stops blinking; Paused shows
                    // play and starts the blinking time; Stopped resets position and time and
                    // blanks a real title; Preparing shows the new title with a zero position.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }
                // Each state change redraws the list so the row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev27966.app215859.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev27966.app215859.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev27966.app215859.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, the new text is blanked instead, matching the Stopped branch.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);
            }
            else if ("com.mivorio.dev27966.app215859.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev27966.app215859.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line rather than as a toast.
                String msg = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app215859.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev27966.app215859.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playlist manager results: load, load failure, expansion, save and error.
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, since the comparison has to use
                // the old playlist. A service without a playlist counts as matching.
                boolean matchesBeforeMerge = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                // The loaded playlist is taken from the manager's static holder, then given the
                // stored modes before being merged into the service and shown.
                Playlist pl = Audio21028_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the merged playlist back through the manager, so modes and index
                    // changes reach the saved file.
                    savePlaylist();
                    // When the service's playlist matched before the swap, it now receives the new
                    // playlist.
                    if (matchesBeforeMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it by expansion, which saves it again
                // afterwards.
                expandPlaylist();
            }
            else if ("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without saving again (the manager already saved
                // after expanding), followed by stopping the spinner.
                boolean matchesBeforeMerge = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pl = Audio21028_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (matchesBeforeMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            else if ("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev27966.app215859.Audio21028.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf; only an expansion error
                // changes the UI, by stopping the spinner.
                String name = intent.getStringExtra("com.mivorio.dev27966.app215859.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {

                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the owner's playlist in the background and brings each tracked cache entry in line
     * with the cache settings and current playback. onPostExecute redraws the list only when an
     * entry changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio21028 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // Nothing runs without both a playlist and a bound cache service; the result is then
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean autoDeleteEnable = CacheSettings.isAvailable();
                boolean autoDownloadEnable = CacheSettings.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playlistActive = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When another playlist is active, every item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked on every item, so cancelling from startCacheSync or
                    // onStop ends the walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrackActive = item.isSameAs(currentItem);
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                boolean keepCacheItem;
                                // A pinned entry stays pinned only if CacheSettings.isAvailable()
                                // is true and its file name is non-empty and the file exists;
                                // otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    keepCacheItem = autoDeleteEnable && owner.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!keepCacheItem) {
                                        owner.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    keepCacheItem = autoDeleteEnable && owner.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (keepCacheItem) {
                                        owner.cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is downloadable and not a live stream. Entries marked
                                // playing or streaming that are not the active current track are
                                // set to STOPPED.
                                if (autoDownloadEnable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !currentTrackActive)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused, whether or not the cache tracked it
                            // before.
                            if (playlistActive && currentTrackActive) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the pinned and downloaded checks run; playback
                    // states are left untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isTracked(uri)) {
                                boolean keepCacheItem;
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    keepCacheItem = autoDeleteEnable && owner.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!keepCacheItem) {
                                        owner.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    keepCacheItem = autoDeleteEnable && owner.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (keepCacheItem) {
                                        owner.cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null && owner.cacheService == null) {

            }
            // Boxed so onPostExecute can read the flag from the raw Object result.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Unboxes the result of doInBackground, which is always a Boolean.
            boolean changed = (Boolean)o;
            // The adapter is redrawn only when at least one entry changed, and never after
            // cancellation.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
}

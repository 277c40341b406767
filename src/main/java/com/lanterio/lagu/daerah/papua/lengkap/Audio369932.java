/*
 * Shows one playlist of audio tracks with player controls and keeps it in step with a bound
 * playback service, a bound cache service and a playlist manager service. onCreate builds the
 * playlist from resource arrays, or asks the manager to load or expand it. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of that. When the
 * player binds, it adopts or receives the playlist. Service broadcasts then update the title, seek
 * bar and buttons, and a background task syncs each track's cache state. The playlist,
 * audioService and cacheService fields are shared by all of these paths, so most methods check
 * them for null first.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.Manifest;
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
 * The adapter calls back into this activity: onItemClick for a tapped row and onCreateContextMenu
 * for a long press. The click listener handles the player control buttons.
 */
public class Audio369932 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Static helper shared by every instance; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ReachabilityChecker themeHelper = new AndromoActivity.ReachabilityChecker();

    int appNameResId = -1;

    /**
     * Holds the last swatch color from onToolbarSwatchReady, which also paints the player controls
     * background with it.
     */
    private int toolbarColor;

    // Pending sound request (request code and track index).
    private int pendingRequestCode = -1;
    /**
     * A pending sound request is stored as a request code and a track index. Both hold -1 when
     * nothing is pending. startSetSound or requestWriteSettingsPermission sets them, and a
     * declined dialog, a permission result or a failed settings check resets them.
     */
    private int pendingTrackIndex = -1;

    // Player type read from the podcast preferences.
    private PlayerType playerType = PlayerType.STREAM;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Receivers stay null while unregistered. onStart registers one only when its field is null,
     * and onStop unregisters it and nulls it again, so each is registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Playlist
    private Playlist playlist;
    /**
     * Found in onCreate. Many methods call getAdapter on it directly, so it is expected to exist
     * once onCreate has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast is reused, so each showToast replaces the text already on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;

    // Audio service.
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested records that bindService was called, so onStop still unbinds when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioCacheService cacheService;
    private AudioCacheControl pendingLoader;
    /**
     * Set only when the cache connection arrives. onStop unbinds the cache service only when it is
     * true.
     */
    private boolean cacheBound;

    /**
     * All bits set except bit 29, giving 0xDFFFFFFF. The value stays in use when
     * applyToolbarColors finds neither a swatch color nor a toolbar theme.
     */
    private int activeColor = -1 & ~(1 << 29);
    private int inactiveColor = -1 & ~(1 << 29);

    // The "now playing..." text view.
    private TextView trackTitleView;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view was missing. It is
     * saved in the instance state and compared with the no_track string to decide whether the
     * title may be replaced.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created each time the cache service connects, and cancelled and dropped in onStop, so its
     * result cannot redraw a stopped screen.
     */
    private CacheRefreshTask cacheTask;

    private boolean retainingInstance;

    /**
     * These flags gate both adding the context menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item. While it is null, showRefreshProgress
     * only sets startProgressWhenReady, and the menu creation starts the progress later.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to play once the service is available. onCreate clears it, and
     * playerConnection or refreshList clear it again after use.
     */
    private boolean autoPlayFirst;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It also decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Flips on every blink tick, so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    // Handler instance for running tasks or code on the UI thread.
    private final Handler handler = new Handler();

    // Track information dialog data.
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, restored with a posted scrollTo after layout.
     * showTrackInfo resets it to 0 for a new dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is in progress; it is saved
     * as a parcelable so a recreated activity can restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running loader, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoLoader trackInfoTaskRef;
    /**
     * isNewHtml compares a live stream URL with this value and skips the remote fetch when they
     * are equal. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    // Current display rotation value.
    private int displayRotationValue = -1;

    // Starting track index (only used the first time the activity is started)
    private int autoPlayTrackIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its service reference is read. The result
            // may be null, and the null checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Set up the player user interface
            updateControls();

            // The blink state is not kept across bindings, so a service already paused on this
            // playlist restarts the blinking time label here.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Get the active playlist from the service and adopt it if it matches the current playlist.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this screen's list with
                // auto-play off, so binding alone does not start playback.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // The service may return an empty playlist, so the number of items is checked too.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(activePlaylist)) {
                    // Remember the active playlist
                    playlist = activePlaylist;

                    // Update the auto-play start index.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Reset the list adapter's playlist reference.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // An explicit start index from the intent wins over autoPlayFirst. For example,
                // AutoPlayTrack 3 plays index 3, then both requests are cleared so a later rebind
                // does not restart it.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // The indicators are refreshed after the service is known, because it may now hold the
            // playlist the icons describe.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here. The audioService reference stays, and onStop and
            // onDestroy manage it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Unlike the player connection, this path uses the service at once without a null
            // check.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            // changeFile is called with the shared file name first, then mergeAndDelete with this
            // activity's file name. The refresh task starts only after both calls, so it works on
            // their result.
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio369932_cache.dat");

            // The activity field is set before execute because doInBackground reads every piece of
            // state through it.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio369932.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The service is gone, so the loader tied to it is dropped along with the bound flag.
            pendingLoader = null;
        }
    };

    // Blinks the current playback time while the player is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Runnable used to update the displayed playback progress.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int currentTime = audioService.getCurrentPosition();
            // -1 means the position is unknown; the bar still receives -1 but the label shows
            // "0:00". Any other value, for example 65000 ms, is formatted by TimeFormatter.
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormatter.format(currentTime));
            }
            else {
                seekBar.setProgress(currentTime);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio369932_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent activities come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * "Audio".toLowerCase() gives "audio", so this always returns "audio_event". Callers here
     * discard the value.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts. Any other type throws
     * IllegalArgumentException; setAsSound only receives the three types from its callers.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Returns true when no TelephonyManager is available, so an unknown device counts as a phone.
     * It returns false only for PHONE_TYPE_NONE, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String msg)
    {
        // Null and empty messages are ignored, so callers can pass an optional message as it is.
        if (msg == null) {
            return;
        }
        else if (msg.length() == 0) {
            return;
        }

        if (toast == null) {
            // Created with empty text once, then reused; its text is replaced before each show.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Returns false when there is no cache service or the key is null or empty. Otherwise it
     * checks whether the file exists at the path the service builds for that key.
     */
    private boolean cacheFileExists(String key)
    {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getFilePath(key)).exists();
    }

    /**
     * Registered in onStart for exactly these five actions. The action strings here must stay the
     * same as the filter in onStart, or events stop arriving.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String ACTION_MEDIA_PLAYBACK_STATE_CHANGED =
                    "com.lanterio.lagu.daerah.papua.lengkap.broadcast.STATE_CHANGED";
            final String ACTION_NOW_PLAYING_TEXT_CHANGED =
                    "com.lanterio.lagu.daerah.papua.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String ACTION_POSITION_CHANGED =
                    "com.lanterio.lagu.daerah.papua.lengkap.broadcast.POSITION_CHANGED";
            final String ACTION_MEDIA_TRACK_CHANGED =
                    "com.lanterio.lagu.daerah.papua.lengkap.broadcast.TRACK_CHANGED";

            final String ACTION_BROADCAST_ERROR =
                    "com.lanterio.lagu.daerah.papua.lengkap.broadcast.ERROR";

            String action = intent.getAction();

            // Ignore if the player is not the one running on the current playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (ACTION_MEDIA_PLAYBACK_STATE_CHANGED.equals(action)) {
                String stateCode = intent.getStringExtra(
                        "com.lanterio.lagu.daerah.papua.lengkap.extra.STATE");
                intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown name, so the STATE extra must be the exact
                // name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateCode)) {
                    case Preparing:
                        // Preparing shows the service's now-playing text, switches to the pause
                        // button and resets the progress to zero before the new track starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so the Stopped case looks it up again before
                        // resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Clear the status text unless it shows "no track".
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // Playing runs the full control sync, which sets the duration, position
                        // and progress updater, and then forces the pause button.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused starts the blink; the next Preparing, Stopped or Playing event
                        // stops it.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Force the now playing list to be updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Update the playback position in the UI
                if (seekBar != null) {
                    // Update the seek bar position
                    int position = intent.getIntExtra(
                            "com.lanterio.lagu.daerah.papua.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update the time display
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Update the visible "now playing" text
                String text = intent.getStringExtra(
                        "com.lanterio.lagu.daerah.papua.lengkap.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Otherwise, if the service is stopped and
                // the title shows something other than no_track, the text is replaced with "". For
                // example, "Song A" arriving while stopped clears the title instead of showing it.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if (!ACTION_MEDIA_TRACK_CHANGED.equals(action) && ACTION_BROADCAST_ERROR.equals(action)) {
                String errorMsg = intent.getStringExtra(
                        "com.lanterio.lagu.daerah.papua.lengkap.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String ACTION_RINGTONE_SET = "com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_SET";
            final String ACTION_ERROR = "com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.ERROR";

            String action = intent.getAction();

            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_ERROR.equals(action);
            }
        }
    }

    /**
     * Receives results from the playlist manager service started by loadPlaylist, expandPlaylist
     * and savePlaylist. The playlist itself comes through the manager's static getLastPlaylist,
     * not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String ACTION_PLAYLIST_EXPANDED = "com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String ACTION_PLAYLIST_SAVED = "com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String ACTION_PLAYLIST_LOADED = "com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String ACTION_PLAYLIST_NOT_LOADED = "com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

            final String ACTION_ERROR = "com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.ERROR";

            final String EXTRA_STATUS = "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.STATUS";

            String action = intent.getAction();
            Playlist newPlaylist;
            // The service's list is replaced only when the service exists and its list is null or
            // equal to this screen's old list. If the service plays some other playlist, it keeps
            // it.
            boolean needToSetService = false;

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                if (audioService != null) {
                    needToSetService = true;
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        // Only replace the service's playlist if it matches the current one.
                        if (!serviceList.isSamePlaylist(playlist)) {
                            needToSetService = false;
                        }
                    }
                }

                // The current repeat and shuffle modes are read before the swap and applied to the
                // loaded list, so loading never changes the user's choices.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // A null result leaves the screen's playlist and the service as they were.
                newPlaylist = Audio369932_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // mergePlaylist runs before the list is redrawn. It carries the service's
                    // current track and state into the new list, and it can hand the list to the
                    // service itself.
                    mergePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save new playlist
                    savePlaylist();

                    if (needToSetService) {
                        audioService.setPlaylist(playlist);

                        // Update the auto-play start index.
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    // After a reload, the blink restarts if the service is still paused on this
                    // playlist, as it does when the player connects.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // When the manager reports that no saved list was loaded, the list is rebuilt by
                // expanding the resource arrays.
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                if (audioService != null) {
                    needToSetService = true;
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        // Only replace the service's playlist if it matches the current one.
                        if (!serviceList.isSamePlaylist(playlist)) {
                            needToSetService = false;
                        }
                    }
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                newPlaylist = Audio369932_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    mergePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needToSetService) {
                        audioService.setPlaylist(playlist);

                        // Update the auto-play start index.
                        audioService.startIndex = 0;
                    }
                }

                // The progress indicator is hidden even when getLastPlaylist returned null, so it
                // cannot keep spinning after the expand finished.
                hideRefreshProgress();
            }
            else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_ERROR.equals(action)) {
                String code = intent.getStringExtra(EXTRA_STATUS);
                if (code != null) {
                    // LoadStatus.valueOf throws on any name that is not a LoadStatus
                    // constant. Only a null extra is skipped.
                    LoadStatus status = LoadStatus.valueOf(code);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error changes the screen, by stopping the refresh
                        // progress. Loading and saving errors are ignored.
                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs off the UI thread and syncs the cache service's entry for each playlist track with the
     * pinning setting, the files on disk and the player's current state. It returns a Boolean
     * saying whether the list must be redrawn, and onPostExecute acts on it on the UI thread.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute. All state is read through it, including fields
         * the UI thread may change meanwhile.
         */
        Audio369932 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean needRefresh = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean pinningEnabled = CacheSettings.isPinningEnabled();
                boolean queueingEnabled = CacheSettings.isQueueingEnabled();

                // With a player, the loop also marks the playing item and clears stale play
                // markers. Without one, only pinning is synced.
                if (activity.audioService != null) {
                    boolean isInCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no track
                    // here counts as current.
                    AudioItem playing = isInCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    needRefresh = false;

                    // isCancelled is checked on each pass, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrentItem = item.isSameAs(playing);

                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A pinned entry is unpinned when pinning is off or its file is gone.
                            // For example, pinning on but the file deleted gives setFlag(url,
                            // false) and a redraw.
                            if (cacheItem.pinned) {
                                if (!(pinningEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    // The cache file is gone or pinning is off, so unpin the item.
                                    activity.cacheService.setFlag(url, false);
                                    needRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (pinningEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                needRefresh = true;
                            }

                            CacheItem.CacheState cacheItemState = cacheItem.state;

                            // Queued entries start downloading only when queueing is enabled, the
                            // item is downloadable and it is not a live stream.
                            if (queueingEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            }
                            else if ((cacheItemState == CacheItem.CacheState.PLAYING)
                                    || (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                if ((!isInCurrentPlaylist) || (!isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // The current item gets STREAMING, PLAYING or PAUSED from the service.
                        // When the service is neither playing nor paused, continue skips the
                        // redraw flag for it.
                        if (isInCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }

                            needRefresh = true;
                        }
                    }
                }
                else {
                    // Without a player, the same pinning rules apply but no playback state is
                    // written. A pinned entry that is still valid, or an entry that is not
                    // downloaded, is skipped without a redraw.
                    int count = activity.playlist.size();
                    needRefresh = false;

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                if (pinningEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlag(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (pinningEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            needRefresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needRefresh = (Boolean) result;
            if ((!isCancelled()) && (needRefresh) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles the return from the system write-settings screen. If permission was granted and
        // a request is pending, the sound setup resumes. Otherwise the pending request is dropped.
        // The superclass sees every result.
        switch (requestCode) {
            case REQUEST_CODE_ANDROID_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        startSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the view id of the player control buttons registered in onCreate.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play does nothing until the service is bound. Then the playlist goes to the service
            // and it starts at the playlist's current index, or at 0 when there is no playlist.
            if (audioService == null) {
                return;
            }

            // Hand the playlist to the service and reset its start index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // The action and class come from the bound service, so the intent starts that same
            // service.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }

            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);

            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            // Pause and stop are ignored while no service is bound.
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            // If the service plays this playlist, it moves to the previous track. Otherwise only
            // the local cursor moves and the rows redraw, and nothing plays.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    // Force the now playing list to be updated.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // The same split as previous: the service advances when it plays this list; otherwise
            // the local list advances with the MANUAL reason.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Force the now playing list to be updated.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle goes SEQUENTIAL to SHUFFLE; any other mode goes back to SEQUENTIAL. The
            // string shows as a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle from OFF to ONE to ALL and back to OFF

            Playlist.RepeatMode repeatMode = getRepeatMode();

            // An unknown mode leaves the repeat setting unchanged.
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position set in onCreateContextMenu, and the group id
        // selects the action. An id of -1 goes to super.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from onCreateContextMenu, and groups 11 to 19 are handled in
        // the later cases. Every handled group returns true, even when its flag is off or its item
        // is missing.
        switch (item.getGroupId()) {
            case eContextMenuType_Ringtone:
                // Setting a sound first needs permission to write system settings. Without it, the
                // request is stored and the settings dialog is shown; onActivityResult resumes the
                // request from there.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(REQUEST_CODE_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                    }
                }
                return true;
            case eContextMenuType_Notification:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(REQUEST_CODE_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                    }
                }
                return true;
            case eContextMenuType_Alarm:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(REQUEST_CODE_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
                    }
                }
                return true;
            case eContextMenuType_Share:
                if (shareMenuEnabled) {
                    // The share text describes the chosen row, falling back to a line with the app
                    // name when it is empty. The intent is a plain-text SEND.
                    Intent shareIntent = null;

                    AudioItem sharedItem = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        sharedItem = playlist.getItem(position);
                        if (sharedItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else {
                            String shareText = describeTrack(sharedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppLabels.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                return true;
            case eContextMenuType_TrackInfo:
                if (playlist == null) {
                    return true;
                }

                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();

                    // Store the selected item to start or continue the task.
                    trackInfoItem = selectedItem;

                    // Show the progress dialog
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }

                return true;
            // Group 11 downloads the track and has it played afterwards. Tracks that are missing,
            // not downloadable or live streams are ignored.
            case 11:
            {
                if (playlist == null) {
                    return true;
                }

                final AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem == null) {
                    return true;
                }
                if (!downloadItem.isDownloadable()) {
                    return true;
                }
                if (downloadItem.type.isLiveStream()) {
                    return true;
                }

                // A fresh request code keeps this PendingIntent from matching an earlier one for
                // the same service, which would otherwise be reused with its old extras because
                // the flags are 0.
                final int requestCode = IdGenerator.next();
                final Playlist parentPlaylist = playlist;
                final String audioItemTitle = downloadItem.title;

                // The player intent names AudioService directly and carries the track index, the
                // playlist id, the manager's action prefix and the title if it is not empty.
                final Intent handlerIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.audio.action.PLAY",
                        null,
                        Audio369932.this,
                        AudioService.class);
                handlerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", position);
                handlerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);

                if (parentPlaylist != null) {
                    handlerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_ID",
                            parentPlaylist.id);
                }

                handlerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio369932_PlaylistManager.getActionPrefix());
                if (audioItemTitle != null) {
                    if (!audioItemTitle.isEmpty()) {
                        handlerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TITLE", audioItemTitle);
                    }
                }

                // Add an intent to use for loading the playlist
                Intent loadPlaylistIntent = Audio369932_PlaylistManager.createLoadIntent(Audio369932.this,
                        "Audio369932_playlist.json");
                PendingIntent loadIntent = PendingIntent.getService(Audio369932.this, IdGenerator.next(),
                        loadPlaylistIntent, 0);
                handlerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                PendingIntent handlerPendingIntent = PendingIntent.getService(Audio369932.this,
                        requestCode,
                        handlerIntent,
                        0);
                if (handlerPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly. Otherwise the cache service is started
                // with a DOWNLOAD intent carrying the URL, AUTOPLAY true and the player
                // PendingIntent.
                if (cacheService != null) {
                    cacheService.download(downloadItem.url, false, true, handlerPendingIntent);
                }
                else {
                    Intent cacheServiceIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", downloadItem.url);
                    cacheServiceIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY", true);
                    cacheServiceIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY_INTENT",
                            handlerPendingIntent);
                    startService(cacheServiceIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
            // Group 12 is a plain download with AUTOPLAY false. It applies the same item checks as
            // group 11.
            case 12:
                // Get the selected item
                if (playlist == null) {
                    return true;
                }

                selectedItem = playlist.getItem(position);
                if (selectedItem == null)
                    return true;
                if (!selectedItem.isDownloadable()) {
                    return true;
                }
                if (selectedItem.type.isLiveStream()) {
                    return true;
                }

                if (cacheService != null) {
                    cacheService.downloadFile(selectedItem.url);
                }
                else {
                    Intent cacheServiceIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", selectedItem.url);
                    cacheServiceIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY", false);
                    startService(cacheServiceIntent);
                }
                return true;
            // Group 13 cancels a download only through a bound cache service; without one it does
            // nothing.
            case 13:
                if (playlist == null) {
                    return true;
                }
                if (cacheService == null) {
                    return true;
                }

                final AudioItem downloadingItem = playlist.getItem(position);
                if (downloadingItem == null) {
                    return true;
                }
                cacheService.cancelDownload(downloadingItem.url);
                return true;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Group 16 pauses only when the service plays this playlist and the row is its current
            // track. Any other row is ignored.
            case 16:
                if (audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        if (playlist.isCurrentIndex(position)) {
                            // Reset the auto-play start index.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                return true;
            // Group 17 stops under the same condition as the pause group.
            case 17:
                if (audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        if (playlist.isCurrentIndex(position)) {
                            // Reset the auto-play start index.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                return true;
            // Group 18 resets the saved position. The current playing track also seeks to 0; any
            // row clears its cached value when the cache service is bound, then the list redraws.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                        // Reset the auto-play start index.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Set the elapsed time of the current item to zero.
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setCacheValue(playlist.getUrlAt(position), 0);
                        }
                        updateList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setCacheValue(playlist.getUrlAt(position), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }

                }
                return true;
            // Group 19 deletes the cached file, directly or through a DELETE intent to the cache
            // service.
            case 19:
                if (playlist == null) {
                    return true;
                }

                selectedItem = playlist.getItem(position);
                if (selectedItem == null)
                    return true;

                if (cacheService != null) {
                    cacheService.deleteFile(selectedItem.url);
                }
                else {
                    Intent cacheServiceIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", selectedItem.url);
                    startService(cacheServiceIntent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained first, because the receivers registered in onStart use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title of this activity.
        setToolbarTitle(R.string.Audio369932_activity_title);

        // Inflate the player layout so we can get references to the controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get references to the playback buttons and set click listeners.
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that content changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId is -1 until resolved here. It is later passed to AppLabels.getAppName for share
        // text.
        if (appNameResId == -1) {
            appNameResId = AppLabels.getAppNameResId(this);
        }

        boolean forceGetPlaylist = false;

        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation forces the playlist to be reloaded regardless of
            // its age.
            if (trackInfoItem != null) {
                forceGetPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service event arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the auto-play track index from the starting intent.
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track is played automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable list is loaded from the saved file and a plain
        // list is built from the resource arrays at once. When it is busy, its next broadcast
        // delivers the list.
        if (!Audio369932_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio369932_track_types,
                    R.array.Audio369932_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Start background service to load the list
                boolean ignoreUpdateTime = ((showingTrackInfo) || (forceGetPlaylist));
                // The maximum age is 0 when the track info dialog or its fetch was active,
                // otherwise 86400000 ms, which is 24 hours.
                long maxAge = ignoreUpdateTime ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This storage key must match the one in expandPlaylist, so both paths build the
                // same playlist identity.
                builder.storageKey = "Audio369932/playlist_837028_495624_369932";
                builder = builder.fromResources(this,
                        R.array.Audio369932_track_files,
                        R.array.Audio369932_track_titles,
                        R.array.Audio369932_track_descriptions,
                        R.array.Audio369932_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name is used as the playlist id.
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        else {
            // A fresh start while the manager is busy still works out the refresh flag. A
            // recreated activity already restored these from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio369932_track_types,
                        R.array.Audio369932_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the progress indicator, or defers it until the
            // menu exists.
            if (Audio369932_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set volume keys to change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable ads
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display's current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 means no swatch color yet, so the colors come from the toolbar theme or keep their
        // defaults.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The delayed load fills the same ad container as onCreate.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built once per id here and refilled in onPrepareDialog before each
        // show. Both ways of closing the info dialog clear showingTrackInfo, so a recreated
        // activity does not reopen it.
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in a field, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    });

                return builder.create();
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling acts only when a loader exists. It cancels the loader, forgets the
                // item and removes the dialog so the next showDialog builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int menuId = R.menu.audio_list_options_menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(menuId, menu);

        // Share is pinned to the action bar when enabled and removed from the menu otherwise.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. Progress requested before the menu existed
        // starts now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // The loader is cancelled and the service reference dropped. Unbinding has already
        // happened in onStop.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int idItemGotoCurrent = R.id.goto_current_track;
        final int idItemRefresh = R.id.refresh;
        final int idItemShuffleOff = R.id.shuffle_mode_off;
        final int idItemShuffleOn = R.id.shuffle_mode_on;
        final int idItemRepeatAll = R.id.repeat_mode_all;
        final int idItemRepeatOff = R.id.repeat_mode_off;
        final int idItemRepeatSingle = R.id.repeat_mode_single;
        final int idItemShare = R.id.share;
        final int idItemStop = R.id.stop;

        boolean handled = false;

        switch (item.getItemId()) {
            case idItemGotoCurrent:
                // Scrolls only to a valid current index. Without a playlist or a current track it
                // shows a toast.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case idItemRefresh:
                // Preferences are saved before expanding, so the scroll position survives the
                // rebuilt list.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case idItemRepeatOff:
                // Repeat items count as handled only when a playlist exists. A null message means
                // no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case idItemRepeatAll:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case idItemRepeatSingle:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case idItemShare:
                String shareText = "";
                Intent shareIntent;
                // The service's now-playing text comes first, followed by a space and the item URL
                // when it is shareable. For example, "Song A" becomes listening_to with "Song A"
                // plus its URL. Without a service track, the local current item is described
                // instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if ((title.length() > 0) &&
                                (!title.equals(getString(R.string.no_track)))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.url;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            shareText = describeTrack(currentItem);
                        }
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabels.getAppName(this, appNameResId));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass still receives them and its
            // answer becomes the result.
            case idItemShuffleOff:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case idItemShuffleOn:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case idItemStop:
                if (audioService != null) {
                    // Send a stop intent to the service
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // An unhandled item returns true only when the superclass handles it.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the first visible row and the playlist state whenever the screen leaves the
        // foreground.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called before each showing of a managed dialog. The info dialog is filled from the saved
        // fields, and the progress dialog starts the right loader.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Filled only while the dialog is meant to show. Each section below is hidden when
                // its text is null or empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set the title
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // The no-title string is used when the title is null or empty.
                            String title = getString(R.string.track_has_no_title);
                            if (trackInfoTitle != null) {
                                if (trackInfoTitle.length() > 0) {
                                    title = trackInfoTitle;
                                }
                            }

                            textView.setText(title);
                        }

                        // Set the artist
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the album
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the year
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the Shoutcast information
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the description
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // Posted so the scroll runs after layout. Scrolling before
                                    // layout would have no content height to scroll within.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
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
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Live streams use the remote loader unless the URL equals lastBadHtml, in which
                // case empty metadata is shown at once. Assets are read through a file descriptor;
                // everything else goes through the stream loader.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;

                            RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(new Audio369932TrackInfoDownloadListener(this, item));
                            trackInfoTaskRef = task;
                            task.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        if (item.isAsset()) {
                            AssetTrackInfoLoader task = new AssetTrackInfoLoader(new Audio369932TrackInfoCallback(this, item));
                            trackInfoTaskRef = task;
                            try {
                                // A recreated screen may not have its playlist back from the
                                // manager yet; its folder is that of the storage key.
                                String playlistFolder = playlist != null ? playlist.folder : "Audio369932";
                                String audioFile = item.url;
                                String assetSubFolder = "";
                                if (playlistFolder != null) {
                                    if (!"".equals(playlistFolder)) {
                                        assetSubFolder = playlistFolder;
                                    }
                                }

                                // The asset path is the folder plus the item URL. For example,
                                // folder "Audio369932" and "track1.mp3" give
                                // "Audio369932/track1.mp3"; an empty folder leaves the URL as it
                                // is.
                                if (assetSubFolder.length() > 0) {
                                    audioFile = assetSubFolder + "/" + audioFile;
                                }

                                // openFd throws IOException for an asset it cannot open, such as a
                                // missing file.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // On failure, the fetch is forgotten and the dialog still opens
                                // with title and description only. The call is posted so it runs
                                // after the current dialog preparation.
                                trackInfoTaskRef = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamTrackInfoLoader task = new StreamTrackInfoLoader(new Audio369932TrackInfoCallback(this, item));
                            trackInfoTaskRef = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // With no stored item, a failure runnable is posted to the handler.
                    if (handler != null) {
                        handler.post(new Audio369932TrackInfoFailedRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subItem;

        int shuffleMode_itemId;

        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleOption = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                shuffleMode_itemId = (shuffleOption == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = subMenu.findItem(shuffleMode_itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }

        }

        int repeatMode_itemId;

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatOption = getRepeatMode();
                // OFF and any unknown mode both check the off entry.
                switch (repeatOption) {
                    case OFF:
                    default:
                        repeatMode_itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMode_itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMode_itemId = R.id.repeat_mode_all;
                        break;
                }

                subItem = subMenu.findItem(repeatMode_itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type code passed by startSetSound. On a grant, the pending
        // index is used. The pending request is then cleared for every outcome, including codes
        // passed to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload. EXPANDED asks for a fresh expansion, SAVED loads a
        // copy up to 24 hours old, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            LoadStatus status = Audio369932_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, so onCreate restarts only real fetches.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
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

    @Override
    protected void onStart()
    {
        super.onStart();

        // Attempt to connect the service to listen for playback events.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind flag prevents a second bindService while one is pending. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent playIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                playIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Connect the cache service too; it starts the cache-state task when it connects.
        if (!cacheBound) {
            // The cache connection starts the refresh task when it arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the Audio service receiver
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Register the ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register the playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Until the player connects, this shows the no-track state.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            // Save the loaded playlist
            if (!Audio369932_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling the task before unbinding stops its loop from calling a cache service this
        // screen no longer holds.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service, also while the connection is pending or after it was lost
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are nulled so the next use finds them again. updateControls also rewrites the
        // title when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleColor)
    {
        // -1 means no swatch color; the background is left unchanged and only the title colors are
        // applied.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            // Set the player controls background color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(vibrantTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "Title (Artist, Album, Year)", leaving out missing parts, then appends the URL when
     * it is shareable. For example, title "Song" with album "Best" and year "1999" gives "Song
     * (Best, 1999)". Without a title, the URL alone is used. The result is wrapped in
     * listening_to, and a null item wraps an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String trackInfo = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if ((haveArtist) || (haveAlbum) || (haveYear)) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;

                        if (haveAlbum) {
                            details += ", " + album;
                        }

                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            details += album;

                            if (haveYear) {
                                details += ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                details += year;
                            }
                        }
                    }

                    title = details + ")";
                }

                trackInfo = title;

                if (item.hasShareableUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null) {
                    if (url.length() > 0) {
                        trackInfo = item.url;
                    }
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    private SharedPreferences getPrefs()
    {
        // A named private file holds the shuffle and repeat choices. It is separate from
        // getPreferences, which keeps the list position.
        return getSharedPreferences("com.lanterio.lagu.daerah.papua.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // First check preferences, then the current playlist, then the audio service

        Playlist.RepeatMode result = null;

        SharedPreferences prefs = null;
        prefs = getPrefs();
        if (prefs != null) {
            String key = "REPEAT_MODE";

            Playlist.RepeatMode defaultOption = Playlist.RepeatMode.OFF;

            // valueOf returns a constant or throws, so once preferences exist, the stored name
            // (default OFF) decides the result. A stored name that is not a RepeatMode constant
            // throws.
            String optionName = prefs.getString(key, defaultOption.name());
            result = Playlist.RepeatMode.valueOf(optionName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                }
                else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // First check preferences, then the current playlist, then the audio service

        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = null;
        prefs = getPrefs();
        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            Playlist.ShuffleMode defaultOption = Playlist.ShuffleMode.SEQUENTIAL;
            // The same rule as repeat mode applies, with SEQUENTIAL as the default name.
            String optionName = prefs.getString(key, defaultOption.name());
            result = Playlist.ShuffleMode.valueOf(optionName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                }
                else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Hands a newly loaded list to the service, carrying over its current track and playback
     * state. Nothing happens without a service or a new list. It also returns without changes when
     * the service's list matches neither the old local list nor the new one.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        AudioService service = audioService;
        if ((service == null) || (newPlaylist == null)) {
            return;
        }

        Playlist oldPlaylist = service.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.beginSync();

            if (!oldPlaylist.matches(playlist)) {
                if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // Carry the service's current track over to the new playlist.
                int index = oldPlaylist.getCurrentIndex();
                // When the service's stored index is -1 or no longer points at its current item,
                // the item is looked up in the new list, first as an item and then by URL. For
                // example, a current item not found either way gives -1 and the index is left as
                // it was.
                if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), service.getCurrentItem())) {
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOf(currentItem.url);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The playback state is copied whenever the service had a list, so the rows show
            // playing or paused correctly.
            newPlaylist.playbackState = service.getPlaybackState();
        }

        service.setPlaylist(newPlaylist);
        service.startIndex = 0;
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String changeMessage)
    {
        // The local list is shuffled at once when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle this playlist.
                playlist.shuffle();
            }
        }

        Playlist newPlaylist = null;

        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        }

        if (newPlaylist != null) {
            newPlaylist.shuffleMode = newShuffleMode;

            // The service's list is shuffled too, unless it already has the local list's order.
            // This avoids a second shuffle when both lists are the same instance.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service list unless it already has the local list's order.
                boolean shufflePlaylist = true;

                if (playlist != null) {
                    if (newPlaylist.hasSameOrder(playlist)) {
                        shufflePlaylist = false;
                    }
                }

                if (shufflePlaylist) {
                    newPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newShuffleMode);

        // Set the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                String value = newShuffleMode.name();
                editor.putString(key, value);
                // commit writes synchronously, so the choice is stored before any reload reads it
                // through getShuffleMode.
                editor.commit();
            }
        }

        if (changeMessage != null) {
            if (changeMessage.length() > 0) {
                showToast(changeMessage);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String changeMessage)
    {
        // Updates the service, the local list, the icon and the preference in that order. A
        // message shows as a toast only when it is not empty.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIcon(newRepeatMode);

        // Set the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                String value = newRepeatMode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }

        if (changeMessage != null) {
            if (changeMessage.length() > 0) {
                showToast(changeMessage);
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back or outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the request, then checks storage write permission. If permission is missing, it
     * shows a rationale dialog or asks directly. If it is present, it sets the sound now and
     * clears the pending request.
     */
    private void startSetSound(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check whether we have permission to write to external storage.
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when the button
                                // is pressed, and onRequestPermissionsResult receives the answer.
                                ActivityCompat.requestPermissions(Audio369932.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel operation
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Cancel operation
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Set the sound
            switch (requestCode) {
                // An unknown code sets nothing, but the pending request is still cleared below.
                case REQUEST_CODE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playback is active and the service plays this playlist.
        // For example, another screen's playlist playing leaves the play button visible here.
        boolean isCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isCurrentPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isCurrentPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when both exist and the service's list equals this one. It does not check whether
     * anything is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleOption)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveColor;

            // SHUFFLE keeps the current drawable and uses the active color. Any other mode resets
            // the drawable and uses the inactive color.
            switch (shuffleOption) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in the
            // active color. OFF and unknown modes use the repeat icon in the inactive color.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyToolbarColors(int vibrantTitleColor)
    {
        // Without a swatch color, the active color comes from the toolbar theme's primary color
        // when a theme is set. Otherwise it keeps its previous value.
        if (vibrantTitleColor == -1) {
            // Without a swatch color, take the active color from the toolbar theme if one is set.
            int user_theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (user_theme_id != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, user_theme_id));
            }
        }
        else {
            activeColor = vibrantTitleColor;
        }

        // The inactive color equals the active one unless a toolbar theme derives a dimmer one
        // from it.
        inactiveColor = activeColor;
        int user_theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (user_theme_id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, user_theme_id), activeColor);
        }

        // Update the track title color and the icon tints
        ImageView imageControl;

        imageControl = (ImageView) findViewById(R.id.play);
        if (imageControl != null) {
            imageControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageControl = (ImageView) findViewById(R.id.pause);
        if (imageControl != null) {
            imageControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textControl = (TextView) findViewById(R.id.track_title);
        if (textControl != null) {
            textControl.setTextColor(activeColor);
        }

        textControl = (TextView) findViewById(R.id.time_current);
        if (textControl != null) {
            textControl.setTextColor(activeColor);
        }

        imageControl = (ImageView) findViewById(R.id.prev);
        if (imageControl != null) {
            imageControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageControl = (ImageView) findViewById(R.id.next);
        if (imageControl != null) {
            imageControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start in the inactive color. The icon update methods recolor them
        // when a mode is on.
        imageControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageControl != null) {
            imageControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageControl != null) {
            imageControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textControl = (TextView) findViewById(R.id.time_total);
        if (textControl != null) {
            textControl.setTextColor(activeColor);
        }
    }

    /**
     * Sets the local index first. If the adapter has no item at that index, nothing is sent to the
     * service. Otherwise the list goes to the service and a play intent with the index follows.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                // Hand the playlist to the service and reset its start index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the view reference makes updateControls rewrite the title for the new
                // track.
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the same intent; its
                // connection callback then updates the controls.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service is missing
     * or plays another list, everything resets to the no-track state.
     */
    private void updateControls()
    {
        // Find the seek bar (it could move when the orientation changes)
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Set the play/pause buttons
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        }
        else {
            // Update the duration
            seekBar.setMax(audioService.getDuration());

            // The title is rewritten only when no view is cached, no status exists or it shows
            // no_track, so an error message set by the receiver is kept.
            if ((trackTitleView == null) || (statusText == null)
                    || statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            // Update the display.

            String buffer;
            int currentTime = audioService.getCurrentPosition();

            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                buffer = TimeFormatter.format(currentTime);
            }
            else {
                seekBar.setProgress(0);
                buffer = "0:00";
            }

            setCurrentTime(buffer);

            int duration = audioService.getDuration();
            if (duration != -1) {
                buffer = TimeFormatter.format(duration);
            }
            else {
                buffer = "0:00";
            }

            setTotalTime(buffer);

            // While playing, the progress updater is posted to continue the once-a-second updates.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek, and only on the service's current playlist. The time label
                // still follows the drag on another list.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Set the play/pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void stopBlink()
    {
        // Does nothing until the time view has been found. It then forces the label visible, so a
        // blink cannot leave it hidden.
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTime(String timeText)
    {
        // The views are found lazily and cached in fields. onStop nulls some of them so they are
        // looked up again.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText)
    {
        // statusText is stored even when the view is missing, so the saved state and later checks
        // see the latest text.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private boolean canWriteSettings()
    {
        // Writing system settings needs explicit permission from API 23 on. Older versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants write-settings permission
                        // for this package. onActivityResult receives the return under
                        // REQUEST_CODE_ANDROID_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanterio.lagu.daerah.papua.lengkap"));
                        startActivityForResult(intent, REQUEST_CODE_ANDROID_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel operation
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        // Cancel operation
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Returns false for null or for the URL stored in lastBadHtml, and true for any other URL.
     */
    private boolean isNewHtml(String badHtml)
    {
        if (badHtml == null) {
            return false;
        }

        if (badHtml.equals(lastBadHtml)) {
            return false;
        }

        return true;
    }

    // Fills the track information dialog fields from the item and its stream metadata.
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        // With stream metadata, a non-empty song title is added under the item title after a blank
        // line. For example, "Radio X" becomes "Radio X", two line separators, then the song
        // title.
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                    item.title + lineSep + lineSep + metadata.getSongTitle() :
                    item.title;

            // Any non-zero stream status counts as online.
            String serverStatus = getString((metadata.streamStatus != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);

            // The metadata section has five lines: status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast = serverStatus +
                    lineSep +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)) +
                    lineSep +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)) +
                    lineSep +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)) +
                    lineSep +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate));
        }
        else {
            // No stream information
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so those sections stay hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // The fetch is forgotten at once, so a later cancel of the progress dialog has no task to
        // cancel.
        trackInfoTaskRef = null;
        trackInfoItem = null;

        if (handler != null) {
            // Posted to the handler, so loader callbacks can call this while the dialog work still
            // runs on the thread that created the handler.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    fillTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    // Called by the helper classes: the same steps as showTrackInfo, in their own order.
    void clearTrackInfo() { trackInfoTaskRef = null; trackInfoItem = null; }

    /**
     * Resets the description scroll offset so the next dialog opens at the top.
     */
    void refreshTrackInfo() { trackInfoScrollY = 0; }

    // onPrepareDialog fills the views on the following showDialog(DIALOG_ID_TRACK_INFO).
    void updateTrackInfoViews() { }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, the device is a phone. Only then does it
     * start SetRingtoneService with the item, the folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        else {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Live streams cannot be used as sounds.
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasCellularPhone()) {
                if (soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
            setSoundIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.AUDIO_ITEM", item);
            setSoundIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setSoundIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(setSoundIntent);
        }
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist. The saved top row is
     * then restored and any pending auto-play is handled.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            Context context = this;
            PlaylistAdapter.ItemClickListener clickListener = this;
            PlaylistAdapter.ContextMenuListener menuListener = this;

            Playlist list = playlist;
            int itemLayoutId = R.layout.audio_list_row_audio369932;

            PlaylistAdapter adapter = new PlaylistAdapter(context, clickListener, menuListener, list, itemLayoutId);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the top track index (in case the orientation changed).
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The index comes from savePreferences and defaults to 0.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // An auto-play index plays only when the service is stopped, or paused on another
                // playlist. The index is consumed either way. For example, AutoPlayTrack 2 with
                // the service paused on this same list does not play, and the index becomes -1.
                if (autoPlayTrackIndex >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                }
                else {
                    // Without a request to play the first track, it returns here.
                    if (!autoPlayFirst) {
                        return;
                    }

                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }

                autoPlayFirst = false;
            }
        }
    }

    private void expandPlaylist()
    {
        // Uses the application context, so the expansion request is not tied to this activity
        // instance.
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio369932_PlaylistManager.class);

        // Set the unexpanded playlist to use to create the expanded playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio369932/playlist_837028_495624_369932";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Audio369932_PlaylistManager.setLastPlaylist(builder.build());

        int filesId = R.array.Audio369932_track_files;
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILES_RES_ID", filesId);

        int titlesId = R.array.Audio369932_track_titles;
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TITLES_RES_ID", titlesId);

        int descriptionsId = R.array.Audio369932_track_descriptions;
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);

        int typesId = R.array.Audio369932_track_types;
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);

        String filename = "Audio369932_playlist.json";
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);

        // The manager is asked to save after expanding, which is why the expanded broadcast branch
        // does not save again.
        boolean saveAfterExpanding = true;
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
        showRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.action.SAVE",
                null,
                this,
                Audio369932_PlaylistManager.class);
        // The intent carries only the file name, so the playlist is placed in the static slot
        // before the service starts.
        String filename = "Audio369932_playlist.json";
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);
        Audio369932_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.action.LOAD",
                null,
                this,
                Audio369932_PlaylistManager.class);
        String filename = "Audio369932_playlist.json";
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);

        // The manager reports back with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
        // triggers an expansion.
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePreferences()
    {
        if (layoutManager != null) {
            // The first fully visible row is saved, with 0 when none is fully visible, and
            // refreshList scrolls back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save the current playlist state to the preferences.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showRefreshProgress()
    {
        // With the menu item present, its action view expands at once. Otherwise the request is
        // kept until onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        // Stop the progress indicator
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag stops a later menu creation from restarting progress that already
        // finished.
        startProgressWhenReady = false;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row already removed, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);

                    menu.add(eContextMenuType_TrackInfo, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    if (hasCellularPhone()) {
                        menu.add(eContextMenuType_Ringtone, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(eContextMenuType_Notification, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(eContextMenuType_Alarm, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(eContextMenuType_Share, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * These group ids must match the cases in onContextItemSelected and stay clear of the ids 11
     * to 19 handled there.
     */
    private static final int eContextMenuType_TrackInfo = 6;
    private static final int eContextMenuType_Ringtone = 1;
    private static final int eContextMenuType_Notification = 2;
    private static final int eContextMenuType_Alarm = 3;
    private static final int eContextMenuType_Share = 4;

    // Dialog ids
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    // Activity request codes
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_ANDROID_WRITE_SETTINGS = 50;

}

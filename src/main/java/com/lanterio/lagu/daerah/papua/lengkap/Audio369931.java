package com.lanterio.lagu.daerah.papua.lengkap;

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

public class Audio369931 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Holds the last real swatch colour from onToolbarSwatchReady; a swatch of -1 leaves it
     * unchanged, so the music controls keep their previous background.
     */
    private int toolbarColor;
    /**
     * The text last handed to setTrackTitle, kept even when no title view exists yet. It is saved
     * as "StatusText" and shown again in onCreate, and several methods compare it with the
     * no_track string to decide whether a real title is on screen.
     */
    private String statusText;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so it is null
     * until the first connection; every use below checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's callback until onStop or a disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download and delete actions fall back to starting AudioCacheService
     * with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new sync task is started on every cache connection and cancelled in onStop, so at most the
     * latest one is referenced here.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once when dialog 2 is first created; onPrepareDialog fills it on every show, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * This scroll offset and the trackInfo strings below hold what dialog 2 shows. They are set by
     * fillTrackInfo or the track info loader callback, and survive recreation through the
     * saved-state bundle under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is loading. Non-null means a load is pending or running; it
     * is saved as "GettingTrackInfo" so a recreated screen shows the progress dialog again.
     */
    AudioItem pendingItem;
    /**
     * The running track info loader; the progress dialog's cancel listener and onDestroy both
     * cancel it and clear the field.
     */
    TrackInfoLoader pendingTask;
    /**
     * URL of the last stream whose status page gave no metadata; isNewBadHtml compares against it.
     * Being volatile, a write made on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding through the playlist manager; it selects the
     * manager path in onCreate and makes onStop and onRestart save or reload through the manager.
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the menu entry whose expanded action view shows progress, progressPending
     * asks for that view once the entry exists, and refreshPending keeps the entry in the menu at
     * all. updateRefreshItem sets progressPending only when the entry does not exist yet, and
     * onCreateOptionsMenu applies it later.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshPending;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl boundTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppLabels, and the share actions use it to
     * name the app when no track text is available.
     */
    int sourceIndex = -1;
    /**
     * The set-as request (1 ringtone, 2 notification, 3 alarm) and the track index waiting for a
     * permission answer; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingOperation = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the shown
     * text instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both tints are overwritten by applyToolbarColors, which onCreate calls; activeTint colours
     * the transport controls and an enabled mode icon, inactiveTint a mode icon that is off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * bindRequested turns true as soon as bindService is called and serviceBound only once the
     * connection arrives. onStart checks both, so a bind that is still pending is not requested a
     * second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which set-as and share entries the context menu offers and whether those
     * entries act when chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the time label blink: the next blinker run shows the label when true and hides it
     * when false, then flips it.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; the loader
     * callbacks use it to run their dialog changes there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent.
     * onServiceConnected or refreshAdapter plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Called when the AudioService bind completes; it refreshes the controls and then reconciles
     * the activity's playlist with the service's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes out of the binder's reference, and the checks below allow
            // audioService to be null afterwards.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Refreshing after serviceBound is set lets isPlayingThisPlaylist answer against the
            // live service instead of showing the no-track state.
            refreshPlaybackUi();
            isProgressLogEnabled();
            // When the service is paused on this playlist the blink is stopped, as the Paused
            // state broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopLabelBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds tracks keeps them: if they form the same playlist
                // the activity adopts the service's object, so both share one current index; if
                // they differ, the service copy stays and the activity's list is not handed over.
                // A service with no tracks receives the activity's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoStartEnabled());
                        isAutoStartEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }
                isAutoStartEnabled();
                // An index from the launching intent wins over startPlaybackPending, which would
                // play track 0. Both are reset afterwards, so a later reconnection does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Runs even when there is no playlist yet, so the shuffle and repeat icons match the
            // stored preferences after every connection.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound drops here; bindRequested stays set, so onStart does not bind
            // again and onStop still unbinds the connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // changeFile and mergeAndDelete run before the sync task starts, so the task reads the
            // cache records only after both calls.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio369931_cache.dat");
            // The task gets the activity through its field rather than as an outer-class
            // reference; onStop cancels it, and its loop checks isCancelled for each track.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio369931.this;
            cacheTask.execute();
            isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and boundTask are reset; audioCacheService keeps its last value.
            cacheBound = false;
            boundTask = null;
            isAutoStartEnabled();
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Reading labelVisible before flipping it makes consecutive runs alternate between
                // visible and invisible.
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and shows it on the bar and the time
     * label. A position of -1 shows "0:00". It reschedules itself only while isPlaying is true, so
     * the loop ends by itself when playback stops, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        Audio369931.this.setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        Audio369931.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here skips the trailing call; when seekBar is null nothing is
                    // rescheduled, which is how onStop ends the loop after clearing the field.
                    return;
                }
                isProgressLogEnabled();
            }
        }
    };

    private static boolean isPlaybackLogEnabled() {
        return true;
    }

    private static boolean isProgressLogEnabled() {
        return false;
    }

    private static boolean isNowPlayingLogEnabled() {
        return true;
    }

    /**
     * Always returns false, so every setAutoPlay call that takes its value passes false.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Converts a position or duration in milliseconds to display text through TimeFormatter;
     * callers pass -1 only after checking for it.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369931_activity_title);
    }

    private static String getEventName() {
        // Yields "audio_event": "Audio" lowered to "audio" plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else uses it, because onStart registers all three receivers through
        // this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369931_activity_title);
        // The controls are inflated from a stub into the music_controls layout; with NO_ID as
        // inflated id the root keeps the id from its own layout. The lookups below run after
        // inflation, so controls from that layout can be found.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields; setPlayControls looks them up again
        // only while a field is still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The list must exist in the layout; setHasFixedSize and the linear layout manager are set
        // before refreshAdapter attaches an adapter.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the value stays for the activity's lifetime.
        if (this.sourceIndex == -1) {
            this.sourceIndex = AppLabels.getAppNameResId(this);
        }

        boolean trackInfoRestored;
        // trackInfoRestored turns true when a details dialog was open or a details load was
        // running, and then onCreate loads the playlist with a maximum age of 0 instead of the
        // usual one.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRestored;
            // These keys must stay identical to the ones onSaveInstanceState writes; the item must
            // be Parcelable to travel in the bundle.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoRestored = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }
        // autoPlayTrack defaults to -1, meaning no track; the notification flag is read but not
        // kept.
        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            this.autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            startupIntent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackPending = false;
        // When the manager is not already loading: an expandable playlist is requested from the
        // manager with a maximum age of 86400000 ms (24 hours), or 0 when a track info dialog is
        // shown or restored, and the result arrives as a broadcast. Otherwise the playlist is
        // built here and shown at once.
        if (!Audio369931_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio369931_track_types,
                    R.array.Audio369931_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                loadPlaylist(!showingTrackInfo && !trackInfoRestored ? 86400000L : 0L);
            } else {
                // Uses the same storage key, creation mode and class-name id as expandPlaylist, so
                // a playlist built here and one from the manager carry the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio369931/playlist_837028_495624_369931";
                builder = builder.fromResources(this, R.array.Audio369931_track_files,
                        R.array.Audio369931_track_titles, R.array.Audio369931_track_descriptions,
                        R.array.Audio369931_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading, for example after a configuration change, so no new
            // request is sent and PlaylistManagerReceiver gets the result. Only a fresh start
            // recomputes the expandable flags; a recreated screen keeps the ones from the bundle.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio369931_track_types,
                        R.array.Audio369931_track_files);
            }
            // An expansion in progress shows the refresh progress again, or marks it pending until
            // the menu exists.
            if (Audio369931_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the tints from the toolbar theme, as no swatch colour
        // is known yet.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while unbound; onStop always unbinds it, so
        // starts and stops stay paired.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so one start and stop pair registers each receiver exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before any connection arrives; on a first start audioService is null, so this shows
        // the no-track state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state on every pause, so refreshAdapter can scroll
        // back after a restart.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the manager path reacts: an EXPANDED stored status expands again, a SAVED one
        // reloads the file with the 24-hour maximum age, and other states do nothing.
        if (this.playlistExpandable) {
            AdLoader.resume();
            LoadStatus status = Audio369931_PlaylistManager.getStoredStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two save requests for the same file are
        // not sent.
        if (this.playlistExpandable && !Audio369931_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound; its loop stops at the
        // next isCancelled check and onPostExecute does nothing.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A requested bind is undone, also when its connection is still pending or was lost. Both
        // flags are cleared so the next onStart binds again.
        if (this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // Receivers are unregistered and nulled here so the next onStart registers fresh ones;
        // broadcasts sent while stopped are not received.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached title view makes the next setTrackTitle look it up again and makes
        // refreshPlaybackUi take the title from the service again, since it checks for a null
        // view.
        this.trackTitleView = null;
        // With seekBar null, a pending progressUpdater run finds no bar and does not reschedule
        // itself, ending the one-second loop.
        this.seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A running details loader is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a load is pending; onCreate then finds it and shows the
        // progress dialog again.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while dialog 2 is open and inflated; otherwise the key
        // is absent and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed by id: 2 shows the gathered track details and 3 is the "getting
        // track info" progress. Each is created once per id and prepared again on every
        // showDialog.
        switch (id) {
            case 2:
                // The content view is kept in a field so onPrepareDialog can fill it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a recreated screen does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and forgets the item, so neither
                // a late callback nor a saved bundle brings the dialog back; removeDialog makes
                // the next showDialog(3) create a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is shown while no details are wanted or before the
            // view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            // An empty or null title shows the track_has_no_title string instead.
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String titleText;
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleText = getString(R.string.track_has_no_title);
                } else {
                    titleText = this.trackInfoTitle;
                }
                titleView.setText(titleText);
            }
            View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, status and description sections each hide their heading,
            // line and text when the value is null or empty, and show all three otherwise.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            View descHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            View descLineView = this.trackInfoView.findViewById(R.id.description_line);
            TextView descTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descHeadingView != null) {
                    descHeadingView.setVisibility(View.GONE);
                }
                if (descLineView != null) {
                    descLineView.setVisibility(View.GONE);
                }
                if (descTextView != null) {
                    descTextView.setVisibility(View.GONE);
                }
                return;
            }
            if (descHeadingView != null) {
                descHeadingView.setVisibility(View.VISIBLE);
            }
            if (descLineView != null) {
                descLineView.setVisibility(View.VISIBLE);
            }
            if (descTextView != null) {
                descTextView.setText(this.trackInfoDescription);
                descTextView.setVisibility(View.VISIBLE);
                // The scroll offset is restored only when a description is shown; it is posted so
                // it runs after the current pass, once the new text is in the view.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the details load for pendingItem. A null item means the load already
            // ended or was cancelled, so the dialog is removed in a posted task that runs after
            // this callback returns.
            final AudioItem item = this.pendingItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams get server metadata unless their URL is the one that last failed; a URL
            // equal to lastBadHtml goes straight to the dialog with empty metadata.
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.url)) {
                    this.pendingItem = item;
                    RemoteTrackInfoLoaderCallback metadataCallback = new RemoteTrackInfoLoaderCallback() {
                        @Override
                        public final void onMetadataLoaded(String url, ShoutcastMetadata metadata) {
                            // A status page that failed is remembered, so it is not fetched again.
                            if (metadata == null) {
                                lastBadHtml = url;
                            }
                            showTrackInfo(item, metadata);
                        }
                    };
                    RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(metadataCallback);
                    this.pendingTask = loader;
                    loader.execute(new String[]{item.url});
                    return;
                }
                showTrackInfo(item, ShoutcastMetadata.empty());
                return;
            }
            // Other tracks are read with a loader whose callback clears the pending fields at once
            // and posts the dialog change to the handler.
            this.pendingItem = item;
            TrackInfoLoaderCallback infoCallback = new TrackInfoLoaderCallback() {
                @Override
                public final void onTrackInfoLoaded(AudioItem loadedItem,
                        final String title, final String album, final String artist, final String year,
                        final String description) {
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                // A loaded title or description that is null or empty falls back
                                // to the playlist item's own value; for example an empty loaded
                                // title with item title "Song" shows "Song". The status section is
                                // blanked because it belongs to live streams only.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = description != null && description.length() > 0
                                        ? description : item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
            };
            // Asset tracks are read from the app's assets through a file descriptor; other tracks
            // are read from their URL by StreamTrackInfoLoader.
            if (item.isAsset()) {
                AssetTrackInfoLoader loader = new AssetTrackInfoLoader(infoCallback);
                pendingTask = loader;
                try {
                    String url = item.url;
                    // A recreated screen may not have its playlist back from the manager yet; its
                    // folder is that of the storage key.
                    String folder = playlist != null ? playlist.folder : "Audio369931";
                    // An empty or null folder leaves the URL as the whole path; for example folder
                    // "Audio369931" and URL "a.mp3" give "Audio369931/a.mp3".
                    String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    // When the asset cannot be opened, the dialog still opens, showing only what
                    // the playlist item itself holds.
                    e.printStackTrace();
                    pendingTask = null;
                    this.pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                fillTrackInfo(item, ShoutcastMetadata.empty());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                    return;
                }
            }
            StreamTrackInfoLoader loader = new StreamTrackInfoLoader(infoCallback);
            this.pendingTask = loader;
            loader.execute(new String[]{item.url});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is pinned to the toolbar with its own icon when allowed, otherwise
        // removed.
        if (this.showShareAction) {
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
        // The refresh entry exists only for a playlist that can be expanded; if progress was
        // requested before the menu existed, it is shown now that the entry is available.
        if (this.refreshPending) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument variant with the extra flag set to
        // false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the stored mode, so the menu reflects the
                // preferences each time it opens.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // OFF and any other mode keep the "off" entry checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 means none was found; then only the text colours are updated.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        String message;
        switch (item.getItemId()) {
            case R.id.share:
                message = "";
                // With a loaded service track, the text is listening_to with the now-playing
                // title, unless that title is empty or the no_track string, followed by the item's
                // URL after a space when the item has a shareable URL. Without one, the playlist's
                // current item is described instead.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = describeTrack(this.playlist.getCurrentItem());
                }
                String shareText;
                // An empty message falls back to listening_to with the app name, so the share text
                // is never empty.
                if (message.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getAppName(this, this.sourceIndex));
                } else {
                    shareText = message;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position before asking the manager to expand again; the result
                // arrives as a PLAYLIST_EXPANDED broadcast.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The shuffle entries report unhandled, so the base class also gets them and supplies
            // the return value.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // base class gets them.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent to the service as a start command with its stop action, which
                    // it handles whether or not this playlist is the one playing.
                    Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        boolean result;
        // Handled items return true; all others go to the base class.
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        // Menu entries carry the track index as item id and the action as group id, as
        // onCreateContextMenu adds them; an id of -1 belongs to another menu and goes to the base
        // class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Setting a sound needs the system write-settings grant first and then storage
                    // permission; without the grant the settings screen is offered, and
                    // onActivityResult continues with the same request.
                    if (canWriteSettings()) {
                        setAsWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Shares the text built by describeTrack, or listening_to with the app name when
                // that text is empty; a missing playlist or item shows an error toast instead.
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppLabels.getAppName(this, this.sourceIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Dialog 3's prepare step starts the loader for this item, so pendingItem
                        // must be set before showDialog.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Downloads a track and then plays it; only downloadable tracks that are not live
                // streams qualify.
                if (this.playlist != null && (audioItem = this.playlist.getItem(trackIndex)) != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, because
                    // PendingIntents that differ only in extras would otherwise be treated as the
                    // same one.
                    int pendingId = IdGenerator.next();
                    String title = audioItem.title;
                    Intent innerIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.audio.action.PLAY",
                            (Uri) null, this, AudioService.class);
                    innerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", trackIndex);
                    innerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
                    if (this.playlist != null) {
                        innerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_ID", this.playlist.id);
                    }
                    innerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio369931_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        innerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TITLE", title);
                    }
                    // The service also receives a pending load intent for the playlist file,
                    // together with the playlist id and manager prefix.
                    Intent loadIntent = Audio369931_PlaylistManager.createLoadIntent(this, "Audio369931_playlist.json");
                    innerIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPending = PendingIntent.getService(this, pendingId, innerIntent, 0);
                    // Without a PendingIntent nothing is downloaded; the error toast is shown and
                    // the item counts as handled.
                    if (playPending == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // The bound cache service is called directly; otherwise the same request goes
                    // to AudioCacheService as a DOWNLOAD intent with the autoplay extras.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.url, false, true, playPending);
                    } else {
                        Intent downloadIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DOWNLOAD",
                                (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY_INTENT", playPending);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case 12:
                // Downloads only, without playing; the same direct-or-intent choice as the
                // previous case applies.
                if (this.playlist != null && (audioItem = this.playlist.getItem(trackIndex)) != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadFile(audioItem.url);
                    } else {
                        Intent downloadIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DOWNLOAD",
                                (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                break;
            case 13:
                // Cancelling works only through a bound cache service; without one the entry does
                // nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            // Both groups play the chosen track, the same as a click on the row.
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service is on this playlist and the chosen
                // track is its current one, so they never interrupt another playlist.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pause);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stop);
                }
                break;
            case 18:
                // Resets the stored playback position of the track to 0. For the service's current
                // track it also seeks to 0; otherwise only the cache record is reset, and only
                // with a bound cache service. The list is redrawn only when something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean clear = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCacheValue(this.playlist.getUrlAt(trackIndex), 0);
                        }
                        clear = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setCacheValue(this.playlist.getUrlAt(trackIndex), 0);
                        clear = true;
                    }
                    if (clear) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file directly through the bound service, or through a DELETE
                // intent to AudioCacheService when none is bound.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(selectedItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DELETE",
                                    (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int id) {
        // Entries are added only for a valid index; the track index goes in as item id and the
        // action as group id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; without one the header falls
                // back to the generic menu title.
                contextMenu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on a device whose telephony service reports a phone type.
            if (ringtoneEnabled && hasCellularPhone()) {
                contextMenu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored; others play the track at that position.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service and plays its current
                    // index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            (Uri) null, this, audioService.getClass());
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // While the service plays this playlist, previous and next go through the service;
                // otherwise they only move the activity's own playlist cursor and redraw the list
                // without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between sequential and shuffle and confirms the new mode with a toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
        }
    }

    private SharedPreferences getPrefs() {
        // The shuffle and repeat modes live in this named preferences file, apart from the
        // per-activity preferences that savePlaybackState writes.
        return getSharedPreferences("com.lanterio.lagu.daerah.papua.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; as with repeat, an unknown stored name makes
            // valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // A result of -1, when no row is fully visible, is stored as 0 so refreshAdapter
            // scrolls to the top.
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            // These activity-private preferences hold the list position, and with a playlist also
            // its playback state and current index; commit writes them before returning.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same playlist as the
        // activity's; many controls act only then.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void setPlayControls(boolean playing) {
        // The pause button appears only when playing is requested and the service is on this
        // playlist; for example playing=true for another playlist still shows the play button.
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        // The activity's copy is reshuffled when shuffle is turned on; turning it off only changes
        // the mode.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        // The service copy is shuffled only when hasSameOrder reports a different order from the
        // activity's, or when the activity has no playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon and the stored preference follow the mode even when neither playlist exists.
        updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message skips the toast, which is how the menu entries change the mode
        // silently.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service and the activity's playlist both receive the mode before it is stored.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            // SEQUENTIAL resets the drawable and uses the inactive tint, SHUFFLE keeps the
            // drawable and uses the active tint; any other value gets the inactive look and
            // returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case SHUFFLE:
                    tint = this.activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int tint;
            // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the
            // active tint and OFF with the inactive one.
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.activeTint;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = this.activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        // Both modes come from preferences, so the icons match what getShuffleMode and
        // getRepeatMode return.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.action.EXPAND",
                (Uri) null, this.getApplicationContext(), Audio369931_PlaylistManager.class);
        // The manager receives a template playlist with the storage key, modes and class-name id
        // through its static setter before the EXPAND request starts, so it must be set first.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio369931/playlist_837028_495624_369931";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio369931_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369931_track_files);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369931_track_titles);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369931_track_descriptions);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369931_track_types);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", "Audio369931_playlist.json");
        // The manager is asked to save after expanding; the result comes back as PLAYLIST_EXPANDED
        // and the refresh progress is shown meanwhile.
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    private void loadPlaylist(long cacheMilliseconds) {
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.action.LOAD",
                (Uri) null, this, Audio369931_PlaylistManager.class);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", "Audio369931_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.action.SAVE",
                (Uri) null, this, Audio369931_PlaylistManager.class);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", "Audio369931_playlist.json");
        // The current playlist is handed to the manager through its static setter before SAVE is
        // started, as the request itself carries only the file name.
        Audio369931_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateRefreshItem() {
        boolean needProgress;
        // With a refresh entry present the progress view is expanded now and nothing stays
        // pending; without one progressPending stays true until onCreateOptionsMenu finds the
        // entry.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            needProgress = false;
        } else {
            needProgress = true;
        }
        this.progressPending = needProgress;
    }

    private void hideRefreshItem() {
        // Also clears any pending progress, so a later menu creation does not show it again.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    private void resetProgress() {
        // The bar is looked up again when onStop cleared the field.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshPlaybackUi() {
        // The bar is looked up on every call, since onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service or another playlist playing, the bar is disabled and zeroed, the
            // title shows no_track, the time label blinks and the list is redrawn to drop any
            // playing mark.
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayControls(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.startLabelBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // The bar's maximum is the track duration, so positions in milliseconds map straight
            // onto it.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service title replaces the shown one only when no view is cached yet, or the
                // shown text is null or no_track.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                // -1 from the service means the position is unknown; the bar and label then show
                // zero.
                int position = this.audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTime(currentTime);
                int totalTime = this.audioService.getDuration();
                setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                // The one-second poll starts only while the service is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. Only user drags reach the service, and only
            // while it is on this playlist; the label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                    if (user && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.setPlayControls(this.audioService.isPlaying());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. If the grant now exists and a request is pending, it continues with the storage
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingOperation != -1) {
                    setAsWithPermission(this.permissionRequestCode, this.pendingOperation);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingOperation = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAsWithPermission(int dialogId, int id) {
        // The request is recorded first, because the permission answer may arrive in a later
        // callback.
        this.permissionRequestCode = dialogId;
        this.pendingOperation = id;
        // A result other than PERMISSION_GRANTED means storage access is still needed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirmation dialog comes before the
            // permission request; otherwise the request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button other than the positive one clears the pending
                            // request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio369931.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingOperation = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingOperation = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
                return;
            }
            // The set-as code 1, 2 or 3 doubles as permission request code, so
            // onRequestPermissionsResult can tell which sound type to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, dialogId);
            return;
        }
        // With permission already granted the track is set at once, mapping 1, 2 and 3 to
        // ringtone, notification and alarm.
        switch (dialogId) {
            case 1:
                setTrackAs(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(id, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending request is cleared after it runs, so a later permission answer does not
        // repeat it.
        this.permissionRequestCode = -1;
        this.pendingOperation = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the set-as codes from setAsWithPermission, each mapped back to its
        // RingtoneManager type.
        int type = 0;
        switch (requestCode) {
            case 1:
                // Only a granted first result sets the track. The pending request is cleared
                // on every code, including ones passed to the base class.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setTrackAs(this.pendingOperation, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAs(this.pendingOperation, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setTrackAs(this.pendingOperation, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.permissionRequestCode = -1;
        this.pendingOperation = -1;
    }

    private void setTrackAs(int id, int type) {
        // The checks run in order: external storage mounted, playlist present, valid index and
        // item, not a live stream, and a phone for ringtones. Each failure shows its own toast and
        // stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(id)) {
                    item = this.playlist.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist's folder and the type;
                    // its answers come back as local broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        int label;
        // Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to their labels; any other type
        // throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    label = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    label = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            label = R.string.alarm_sound;
        }
        return getString(label);
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings grant does not exist as a runtime setting, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // Returns false only when the telephony service reports PHONE_TYPE_NONE.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private void requestWriteSettingsPermission(int requestCode, int id) {
        // The request is recorded before the dialog, so onActivityResult can continue it after the
        // settings screen closes.
        this.permissionRequestCode = requestCode;
        this.pendingOperation = id;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; the result comes
                        // back with code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lanterio.lagu.daerah.papua.lengkap"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingOperation = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingOperation = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing the dialog runs the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // Created once with empty text, then each message replaces the text and shows it
                // again.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void applyToolbarColors(int toolbarContentColor) {
        int themeResource;
        // -1 takes the active tint from the primary colour of the toolbar theme; any other value
        // is used as given.
        if (toolbarContentColor == -1) {
            themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResource));
            }
        } else {
            this.activeTint = toolbarContentColor;
        }
        // The inactive tint equals the active one unless the toolbar theme attribute resolves, in
        // which case it is derived from the active tint.
        this.inactiveTint = this.activeTint;
        themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResource), this.activeTint);
        }
        // The transport controls and time labels take the active tint; both mode icons start
        // inactive until updateModeIcons sets them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeTint);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it is saved and restored even when the
        // view is missing.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void startLabelBlink() {
        // Needs the time label, which setCurrentTime caches; the label is made visible at the
        // start of each blink.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopLabelBlink() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present details are appended in parentheses, comma-separated, in the order
                // artist, album, year; for example title "T", artist "A" and year "Y" give "T (A,
                // Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A shareable URL is added after a space; an item without a title falls back to
                // its URL alone, if any.
                if (item.hasShareableUrl()) {
                    message = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    message = title;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    message = item.url;
                }
            }
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, message);
    }

    // Fills the track info dialog fields from the item and, for live streams, the server metadata.
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcast;
        // With real metadata the song title is added after a blank line and the status section
        // lists online state, listeners, peak, maximum and bitrate, one per line.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = getString(metadata.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so their dialog sections hide.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // The pending fields are cleared at once, while the dialog change is posted to the
        // handler's thread.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    private boolean isCachedFileAvailable(String filename) {
        // True only with a bound cache service, a non-empty file name, and a file that exists at
        // the service's path for it.
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getFilePath(filename)).exists();
    }

    private boolean isNewBadHtml(String url) {
        // A null URL is never new; while lastBadHtml is null, any non-null URL is new.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private void setCurrentTime(String time) {
        // The label is looked up once and cached; startLabelBlink relies on this field being
        // filled.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void refreshAdapter() {
        int index;
        boolean samePlaylist;
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as row click and context menu
        // listener; later calls only swap the playlist.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_audio369931);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row savePlaybackState stored, 0 by default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The requested track plays only while the service is active, or while it is
                // paused on another playlist; the request is consumed either way.
                if (this.audioService.isActive() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.startPlaybackPending) {
                return;
            } else {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isActive() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.startPlaybackPending = false;
        }
    }

    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter;
        AudioItem item = null;
        // The playlist's current index is set even when nothing can be played, so the list marks
        // the chosen row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item comes through the adapter, so recyclerView must exist and hold one.
        adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the refresh below take the title from the
            // service.
            this.trackTitleView = null;
            // Without a live connection the same play intent is also bound, and the refresh is
            // left to onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    // Brings the service playlist position in line with a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // Without a service playlist the new playlist is handed over as is; otherwise the code
            // first decides whether the service's position must be carried into it.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // If the service's playlist neither matches the activity's old one nor is the same
                // as the new one, the service keeps its own playlist and this method returns.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if the item at that index is the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by URL.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(serviceItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new playlist takes over the service's playback state before replacing the
                // service's copy.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Brings the cache records of the playlist's tracks in line with the cache settings, the files
     * on disk and the service's playback, off the main thread; it returns whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio369931 activity;

        @Override
        protected final Object doInBackground(Object[] noParams) {
            // The task reads the activity's fields directly; onStop cancels it.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isPinningEnabled();
                boolean autoCache = CacheSettings.isQueueingEnabled();
                // With a service, the per-track pass also sets play states; without one only pin
                // and download states are checked.
                if (activity.audioService != null) {
                    boolean isShowing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise the empty item is used, which isSameAs compares against.
                    AudioItem currentItem = isShowing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    modified = false;
                    // isCancelled is checked before each track, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned record stays pinned only with caching enabled and its
                                // file present. An unpinned DOWNLOADED record is pinned when both
                                // hold, and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With queueing enabled a QUEUED track is downloaded if
                                // downloadable and not live; a PLAYING or STREAMING record on a
                                // track that is not the service's current one is set to STOPPED.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isShowing || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current track is set to STREAMING or PLAYING while
                            // playing, to PAUSED while paused, and left alone otherwise.
                            if (isShowing && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download checks run, with the same
                    // outcomes as above.
                    int size = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object modified) {
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && ((Boolean) modified).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another playlist's
            // events never touch these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lanterio.lagu.daerah.papua.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.STATE");
                intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
                // The state string must name an AudioService.PlaybackState constant, or valueOf
                // throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControls(true);
                        startLabelBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the bar and shows the play button; a real title is blanked,
                    // while no_track stays.
                    case Stopped:
                        resetProgress();
                        setPlayControls(false);
                        startLabelBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlaybackLogEnabled();
                        refreshPlaybackUi();
                        setPlayControls(true);
                        startLabelBlink();
                        break;
                    case Paused:
                        setPlayControls(false);
                        stopLabelBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so the row marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar and label to the position the service reports, 0 when the extra is
            // missing.
            if ("com.lanterio.lagu.daerah.papua.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(formatTime(seekTo));
                    return;
                }
                isProgressLogEnabled();
                return;
            }
            if ("com.lanterio.lagu.daerah.papua.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLogEnabled();
                String nowPlaying = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // An empty text shows no_track; a new text is blanked while the service is
                    // stopped and a real title is shown.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only the ERROR action reaches this handling, and its message replaces the title when
            // present.
            if (!"com.lanterio.lagu.daerah.papua.lengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lanterio.lagu.daerah.papua.lengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's answers and installs each new playlist in the activity and,
     * where it applies, in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSamePlaylist;
            Playlist newPlaylist;
            String action = intent.getAction();
            if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSamePlaylist is decided from the old playlist, before it is replaced below. It
                // stays true when the service has no playlist yet. It is false whenever
                // audioService is null, so the audioService calls below never run without a
                // service.
                isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSamePlaylist = false;
                }
                // The stored modes are read before the playlist is swapped and then applied to the
                // new one, so the user's choice wins over the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes from the manager's static holder; a null one leaves
                // everything unchanged.
                newPlaylist = Audio369931_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackLogEnabled();
                    refreshPlaybackUi();
                    isProgressLogEnabled();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopLabelBlink();
                    }
                    isAutoStartEnabled();
                }
                return;
            }
            // A playlist that could not be loaded is built by expansion instead.
            if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED but without saving or refreshing the controls; the
            // refresh progress is hidden even when no playlist came back.
            if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio369931_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoStartEnabled();
                }
                hideRefreshItem();
                return;
            }
            // Only ERROR statuses are examined, and only ERROR_EXPANDING changes anything: it
            // takes down the refresh progress.
            if (!"com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (LoadStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Installs the audio_main layout when the base class asks for the content view.
        setContentView(R.layout.audio_main);
    }
}

/*
 * Shows one audio playlist as a list with a play bar, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is built straight
 * from resource arrays, or, when expandable, loaded and expanded by the
 * Audio369935_PlaylistManager service, which answers by local broadcast; the receiver then reads
 * the result from that manager's static current playlist. The playlist field is shared with the
 * service: on connect or reload, one object is chosen so both sides see the same current index.
 * onStart binds both services and registers three local receivers; onStop saves, unbinds and
 * unregisters them, and the two must stay paired. Shuffle and repeat modes live in shared
 * preferences, and the list position lives in this activity's own preferences.
 */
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

public class Audio369935 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enableTrackInfo = true;

    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Last text passed to setTrackTitleText, kept even when the title view is absent. It is saved
     * in the instance state, and several places compare it with the no_track string before they
     * overwrite the title.
     */
    private String statusText;
    /**
     * Set only when onToolbarSwatchReady gets a real color (not -1), and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection callback until onStop or a disconnect. It keeps onStart from
	 * binding the cache service a second time.
	 */
	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects. onStop cancels it, and its loops check
	 * isCancelled between rows.
	 */
	private CacheStateTask cacheStateTask;

	private View trackInfoView;
	/**
	 * The fields below hold the contents of track info dialog 2. They are filled by showTrackInfo
	 * or the local loader listener and saved in the bundle, so a recreated dialog can be refilled
	 * by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and cleared when a loader
	 * finishes or is cancelled. A value restored in onCreate marks that a fetch was under way.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info loader. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Written from the remote loader callback when a live stream returns null metadata.
	 * isNewBadPage then skips a fresh fetch for that same URL and shows empty metadata instead.
	 */
	volatile String lastBadPageUrl;

	/**
	 * When true, the playlist comes from the playlist manager service, and onStop hands it back to
	 * be saved.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate and cleared again after use by the service connection and
	 * refreshTrackList.
	 */
	private boolean autoPlayFirst;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * starts the spinner when this is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; only expandable playlists set it.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is open. It is cleared by the OK button or a cancel and saved in the
	 * instance state.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheControl pendingDownload;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate asks AppLabels. It is later passed to getAppName for the fallback share
	 * text.
	 */
	int themeIndex = -1;

	/**
	 * Request type 1, 2 or 3 (ringtone, notification, alarm) and the track index, kept across the
	 * write-settings screen and the permission prompt. -1 means nothing is pending, and every
	 * outcome resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Semi-transparent white defaults, replaced by applyToolbarColors in onCreate and again when
	 * the toolbar swatch arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound follows the playback connection callbacks. serviceStartRequested is set as soon
	 * as a bind is issued, so the pending bind is not repeated and onStop still unbinds it.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Switches for the row context menu entries; each is checked both when the menu is built and
	 * when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;
	/**
	 * Flipped on each blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. Dialog work from loader callbacks is posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is played once the
	 * service and playlist are both ready, then reset so a reconnect does not play it again.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, the playlist is reconciled: if the service already holds a non-empty list that
	 * isSamePlaylist accepts, this screen adopts the service's object, so both sides share one
	 * current index. Otherwise the service is given this screen's list, without auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
				{
					// The binder carries a reference to the service; get() may yield null, so
					// every later use below checks audioService.
					audioService = (AudioService) ((ServiceBinder) binder).service.get();
					serviceBound = true;

					// Runs before the playlist check, so the seek bar and buttons show the service
					// state even when this screen has no playlist yet.
					refreshPlaybackUi();

					if (audioService != null)
						{
							// A screen opened while this playlist is paused starts the blinking
							// time here, because the Paused broadcast that normally starts it has
							// already passed.
							if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
								if (blinkController != null) blinkController.start();
						}

					if ((playlist != null) && (audioService != null))
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
								{
									if (playlist.isSamePlaylist(servicePlaylist))
										{
											// From here on, the adapter rows and the service work
											// on the same object.
											playlist = servicePlaylist;
											audioService.startIndex = 0;
											audioService.setAutoPlay(false);
											PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
											if (adapter != null)
												{
													adapter.setPlaylist(servicePlaylist);
												}
										}
								}
							else
								{
									// The service has no list, or an empty one, so it takes this
									// screen's list; startIndex 0 and no auto-play mean nothing
									// starts by itself.
									audioService.setPlaylist(playlist);
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
								}

							// An explicit track from the launching intent wins over autoPlayFirst,
							// and both are cleared so the choice is used once.
							if (autoPlayTrack >= 0)
								{
									playTrack(autoPlayTrack);
									autoPlayTrack = -1;
									autoPlayFirst = false;
								}
							else if (autoPlayFirst)
								{
									playTrack(0);
									autoPlayFirst = false;
								}
						}

					// Icons are refreshed now because getShuffleMode and getRepeatMode can fall
					// back on the service once it is connected.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
				}

			@Override
			public final void onServiceDisconnected(ComponentName className)
				{
					// Only the flag changes; audioService keeps its last value, and
					// serviceStartRequested stays set, so onStop still unbinds.
					serviceBound = false;
				}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
				{
					// Same binder pattern as the playback connection; here the result is used
					// without a null check.
					audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
					cacheServiceBound = true;
					// Both calls run on every connect, before the cache-state task below reads the
					// cache entries.
					audioCacheService.changeFile("audio_cache.dat");
					audioCacheService.mergeAndDelete("Audio369935_cache.dat");
					// The rows' cache states are brought in line with the files once connected.
					cacheStateTask = new CacheStateTask();
					cacheStateTask.activity = Audio369935.this;
					cacheStateTask.execute();
				}

			@Override
			public final void onServiceDisconnected(ComponentName className)
				{
					cacheServiceBound = false;
					// A download prepared for the old connection is dropped along with it.
					pendingDownload = null;
				}
		};

	// Toggles the current time text while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() { @Override
		public final void run() { if (currentTimeView != null) { currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); blinkVisible = !blinkVisible; } } } );

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
		{
			// One tick of the progress loop: seekBar is null after onStop, which ends the loop.
			@Override
			public final void run()
				{
					if (audioService != null)
						{
							if (seekBar != null)
								{
									final int position = audioService.getCurrentPosition();
									// -1 from the service means there is no position, and the time
									// then reads 0:00.
									if (position != -1)
										{
											seekBar.setProgress(position);
											setCurrentTimeText(TimeFormatter.format(position));
										}
									else
										{
											seekBar.setProgress(position);
											setCurrentTimeText("0:00");
										}

									// Reposts itself only while playing, so the loop stops on
									// pause or stop; refreshPlaybackUi starts it again.
									if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
								}
						}
				}
		};

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
			// The base class is expected to set the content view here (see setContentView below),
			// so the view lookups that follow find the layout.
			super.onCreate(savedInstanceState);

			localBroadcastManager = LocalBroadcastManager.getInstance(this);

			setToolbarTitle(R.string.Audio369935_activity_title);

			ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
			if (viewStub != null)
				{
					viewStub.setLayoutResource(R.layout.music_controls);
					// NO_ID keeps the id written in the music_controls layout on the inflated
					// root. onToolbarSwatchReady looks up that root by R.id.music_controls to
					// color it.
					viewStub.setInflatedId(View.NO_ID);
					View inflatedView = viewStub.inflate();
					if (inflatedView == null) viewStub.setVisibility(View.GONE);
				}

			// Buttons are cached on first lookup; every control shares this activity as its click
			// listener, and onClick dispatches on the view id.
			if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null) playButton.setOnClickListener(this);
			if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null) pauseButton.setOnClickListener(this);
			ImageButton button = (ImageButton)findViewById(R.id.prev);
			if (button != null) button.setOnClickListener(this);
			button = (ImageButton)findViewById(R.id.next);
			if (button != null) button.setOnClickListener(this);
			button = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (button != null) button.setOnClickListener(this);
			button = (ImageButton)findViewById(R.id.indicator_repeat);
			if (button != null) button.setOnClickListener(this);

			recyclerView = (RecyclerView)findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);

			// Set only once, because -1 marks it as not yet filled.
			if (themeIndex == -1) themeIndex = AppLabels.getAppNameResId(this);

			// True when a track info fetch was under way at save time. The playlist file is then
			// loaded with a maximum age of 0 instead of one day.
			boolean needStatus = false;

			if (savedInstanceState != null)
				{
					// The restore keys must match those written in onSaveInstanceState, including
					// "LastBad7Html" as written.
					showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
					lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
					pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
					if (pendingInfoItem != null) needStatus = true;
					trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
					trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
					trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
					trackInfoYear = savedInstanceState.getString("TrackInfoYear");
					trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
					trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
					trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
					statusText = savedInstanceState.getString("StatusText");
					// Restores the title text before the services reconnect, so the bar does not
					// show empty text in the meantime.
					if (statusText != null) setTrackTitleText(statusText);
					startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
					needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
					playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
				}

			final Intent intent = getIntent();
			if (intent != null)
				{
					autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
					intent.getBooleanExtra("fromNotification", false);
				}

			autoPlayFirst = false;

			// The manager is asked only when it is not already busy. Otherwise the playlist
			// arrives later through PlaylistManagerReceiver.
			if (!Audio369935_PlaylistManager.isLoadingOrExpanding(this))
				{
					playlistExpandable = Playlist.isExpandable(this, R.array.Audio369935_track_types, R.array.Audio369935_track_files);
					if (playlistExpandable)
						{
							needRefreshAction = true;
							// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, passed as the file's
							// maximum age. The result comes back as a PLAYLIST_LOADED or
							// PLAYLIST_NOT_LOADED broadcast.
							loadPlaylistFile((showingTrackInfo || needStatus) ? 0 : 1000L * 60L * 60L * 24L);
						}
					else
						{
							Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
							builder.storageKey = "Audio369935/playlist_837028_495624_369935";
							// fromResources returns a second builder, and it is this one that is
							// configured and built; the four arrays give files, titles,
							// descriptions and types.
							Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio369935_track_files, R.array.Audio369935_track_titles, R.array.Audio369935_track_descriptions, R.array.Audio369935_track_types);
							resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
							resourceBuilder.shuffleMode = getShuffleMode();
							resourceBuilder.repeatMode = getRepeatMode();
							resourceBuilder.id = getClass().getName();
							playlist = resourceBuilder.build();

							// The list is available at once, so the adapter is attached now
							// instead of waiting for a broadcast.
							refreshTrackList();
						}
				}
			else
				{
					// A recreated screen keeps the flags restored from the bundle; only a fresh
					// start works them out again from the resources.
					if (savedInstanceState == null)
						{
							playlistExpandable = Playlist.isExpandable(this, R.array.Audio369935_track_types, R.array.Audio369935_track_files);
							needRefreshAction = playlistExpandable;
						}

					if (Audio369935_PlaylistManager.isExpanding(this))
						{
							startRefreshSpinner();
						}
				}

			// Volume keys adjust the music stream while this screen is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

			final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) lastRotation = display.getRotation();

			// -1 makes applyToolbarColors take its colors from the toolbar theme; the real swatch
			// may replace them later.
			applyToolbarColors(-1);
		}

	@Override
	protected void onStart()
		{
			super.onStart();

			playerType = PodcastPreferences.getPlayerType(this);

			// serviceStartRequested stops a second bind while the first connection is still
			// pending. It is reset only in onStop, which unbinds.
			if (!serviceBound)
				{
					if (!serviceStartRequested)
						{
							serviceStartRequested = true;
							// The START action and player type 0 travel with the bind intent.
							// BIND_AUTO_CREATE creates the service if it is not running.
							Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.audio.action.START", null, this, AudioService.class);
							intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
							bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
						}
				}

			// The cache service is bound beside the player; onStop unbinds it.
			if (!cacheServiceBound)
				{
					bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
				}

			// Each receiver is registered once per start; onStop unregisters it and nulls the
			// field, so the next onStart registers it again. All of them use the in-process
			// LocalBroadcastManager.
			if (audioServiceReceiver == null)
				{
					IntentFilter intentFilter = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.broadcast.STATE_CHANGED");
					intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
					intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.POSITION_CHANGED");
					intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.TRACK_CHANGED");
					intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.ERROR");
					intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
					audioServiceReceiver = new AudioServiceReceiver();
					if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
				}

			if (setRingtoneReceiver == null)
				{
					IntentFilter intentFilter = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_SET");
					intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.ERROR");
					intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
					setRingtoneReceiver = new SetRingtoneReceiver();
					if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
				}

			if (playlistManagerReceiver == null)
				{
					IntentFilter intentFilter = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentFilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.ERROR");
					intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
					playlistManagerReceiver = new PlaylistManagerReceiver();
					if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
				}

			// Playback may have changed while the screen was stopped; this redraws from the
			// service if it is still held.
			refreshPlaybackUi();
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
	protected void onResume()
		{
			super.onResume();
		}

	@Override
	protected void onPause()
		{
			super.onPause();
			// Saves the list scroll position and the playlist's state and current index each time
			// the screen leaves the foreground.
			savePlaybackState();
			configRetained = false;
		}

	@Override
	protected void onStop()
		{
			super.onStop();

			// Not sent while the manager is saving or expanding; expansion is started with
			// SAVE_AFTER_EXPANDING, so it saves itself.
			if (playlistExpandable && !Audio369935_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();

			if (cacheStateTask != null)
				{
					// Cancelling stops the background loop between rows, and onPostExecute then
					// skips the redraw.
					cacheStateTask.cancel(true);
					cacheStateTask = null;
				}

			// Also while the connection is pending or after it was lost.
			if (serviceStartRequested)
				{
					// Keyed on serviceStartRequested rather than serviceBound, so a bind still
					// waiting for its callback is released too.
					unbindService(playbackConnection);
					serviceBound = false;
					serviceStartRequested = false;
				}

			if (cacheServiceBound)
				{
					unbindService(cacheConnection);
					cacheServiceBound = false;
				}

			if (audioServiceReceiver != null)
				{
					localBroadcastManager.unregisterReceiver(audioServiceReceiver);
					audioServiceReceiver = null;
				}

			if (setRingtoneReceiver != null)
				{
					localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
					setRingtoneReceiver = null;
				}

			if (playlistManagerReceiver != null)
				{
					localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
					playlistManagerReceiver = null;
				}

			// Clearing seekBar ends the progress loop, whose runnable checks it. Clearing the
			// title view makes the next update look it up again.
			trackTitleView = null;
			seekBar = null;

			stopRefreshSpinner();
		}

	@Override
	public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);

			// The pending item is stored only when set, so a restore sees null and knows no fetch
			// was running.
			if (pendingInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingInfoItem);
			outState.putString("LastBad7Html", lastBadPageUrl);
			outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
			// The scroll offset is read only from an open dialog. Otherwise the last stored value
			// is saved again.
			if (showingTrackInfo && (trackInfoView != null))
				{
					final View scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						{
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
			outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
			outState.putBoolean("NeedRefreshAction", needRefreshAction);
			outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
			outState.putString("StatusText", statusText);
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

	@Override
    protected void onRestart()
		{
			super.onRestart();

			// An expandable list is refreshed from the manager's last status: EXPANDED starts a
			// new expansion, SAVED reloads the file with a one-day maximum age.
			if (playlistExpandable)
				{
					AdLoader.resume();
					final LoadStatus status = Audio369935_PlaylistManager.getStatus(this);
					if (status == LoadStatus.EXPANDED) expandPlaylist(); else if (status == LoadStatus.SAVED) loadPlaylistFile(1000L * 60L * 60L * 24L);
				}
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
			// Marks that the activity is being recreated for a configuration change; onPause
			// clears it again.
			configRetained = true;
			return super.onRetainCustomNonConfigurationInstance();
		}

		/**
		 * Builds "audio_event" from the lowercased type name.
		 */
		private static String getEventKey()
			{
				return "Audio".toLowerCase() + "_event";
			}

		@Override
		protected boolean getHandleCustomWindowColor() { return false; }

		@Override
		public String[] getParentClassNamesArray()
			{
				// Class names of the parent screens come from the activity_000_classes string
				// array.
				return getResources().getStringArray(R.array.activity_000_classes);
			}

		@Override
		protected boolean isDetailActivity() { return false; }

		@Override
		protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

		@Override
		protected boolean isToolbarEnabled()
			{
				return true;
			}

		/**
		 * statusText is recorded before the view lookup, so saved state and later comparisons see
		 * the text even when the view is missing.
		 */
		private void setTrackTitleText(final String title)
			{
				statusText = title;

				if (trackTitleView == null)
					{
						trackTitleView = (TextView)findViewById(R.id.track_title);
					}

				if (trackTitleView != null)
					{
						trackTitleView.setText(title);
					}
			}

		private void setCurrentTimeText(final String time)
			{
				if (currentTimeView == null)
					{
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}

				if (currentTimeView != null)
					{
						currentTimeView.setText(time);
					}
			}

		private void setTotalTimeText(final String time)
			{
				if (totalTimeView == null)
					{
						totalTimeView = (TextView)findViewById(R.id.time_total);
					}

				if (totalTimeView != null)
					{
						totalTimeView.setText(time);
					}
			}

		/**
		 * Leaves the time visible, because the blinker may stop during its invisible phase.
		 * Nothing happens until the time view has been looked up.
		 */
		private void stopBlinking()
			{
				if ((blinkController != null) && (currentTimeView != null))
					{
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
			}

		// A color of -1 means: take it from the toolbar theme
		private void applyToolbarColors(final int color)
			{
				if (color == -1)
					{
						final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
						if (toolbarThemeResId != 0)
							{
								final Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
								activeColor = ThemeUtils.getPrimaryColor(themedContext);
							}
					}
				else
					{
						activeColor = color;
					}

				inactiveColor = activeColor;
				final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
				if (toolbarThemeResId != 0)
					{
						final Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
						inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
					}

				ImageView image = (ImageView)findViewById(R.id.play);
				if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				image = (ImageView)findViewById(R.id.pause);
				if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				TextView textView = (TextView)findViewById(R.id.track_title);
				if (textView != null) textView.setTextColor(activeColor);

				textView = (TextView)findViewById(R.id.time_current);
				if (textView != null) textView.setTextColor(activeColor);

				image = (ImageView)findViewById(R.id.prev);
				if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				image = (ImageView)findViewById(R.id.next);
				if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				image = (ImageView)findViewById(R.id.indicator_shuffle);
				if (image != null) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

				image = (ImageView)findViewById(R.id.indicator_repeat);
				if (image != null) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

				textView = (TextView)findViewById(R.id.time_total);
				if (textView != null) textView.setTextColor(activeColor);
			}
	
		/**
		 * A mainColor of -1 leaves the bar background alone; titleTextColor is passed on as is, so
		 * a -1 there also falls back on the theme.
		 */
		@Override
		protected void onToolbarSwatchReady(final int mainColor, final int titleTextColor)
			{
				if (mainColor != -1)
					{
						toolbarColor = mainColor;
						final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
						if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
					}

				applyToolbarColors(titleTextColor);
			}

		@Override
		protected void setContentView()
			{
				// Called by the base class to install the layout that holds the list, the stub and
				// the ad area.
				setContentView(R.layout.audio_main);
			}

		// Dialog 2 shows the track info, dialog 3 is the progress dialog while loading it
		@Override
		protected void onPrepareDialog(final int id, final Dialog dialog)
			{
				super.onPrepareDialog(id, dialog);

				if (id == 2)
					{
		                if (showingTrackInfo && (trackInfoView != null))
							{
								TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
								// An empty title is replaced by the track_has_no_title string, so
								// the title row is never blank.
								if (textView != null) textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			
								View headingView = trackInfoView.findViewById(R.id.artist_heading);
								View lineView = trackInfoView.findViewById(R.id.artist_line);
								textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
								// Each optional section (artist, album, year, stream status,
								// description) hides its heading, rule and text together when its
								// field is null or empty.
								if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
									{
										if (headingView != null) headingView.setVisibility(View.GONE);
										if (lineView != null) lineView.setVisibility(View.GONE);
										if (textView != null) textView.setVisibility(View.GONE);
									}
								else
									{
										if (headingView != null) headingView.setVisibility(View.VISIBLE);
										if (lineView != null) lineView.setVisibility(View.VISIBLE);
										if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
									}
			
								headingView = trackInfoView.findViewById(R.id.album_heading);
								lineView = trackInfoView.findViewById(R.id.album_line);
								textView = (TextView)trackInfoView.findViewById(R.id.album_text);
								if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
									{
										if (headingView != null) headingView.setVisibility(View.GONE);
										if (lineView != null) lineView.setVisibility(View.GONE);
										if (textView != null) textView.setVisibility(View.GONE);
									}
								else
									{
										if (headingView != null) headingView.setVisibility(View.VISIBLE);
										if (lineView != null) lineView.setVisibility(View.VISIBLE);
										if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
									}
			
								headingView = trackInfoView.findViewById(R.id.year_heading);
								lineView = trackInfoView.findViewById(R.id.year_line);
								textView = (TextView)trackInfoView.findViewById(R.id.year_text);
								if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
									{
										if (headingView != null) headingView.setVisibility(View.GONE);
										if (lineView != null) lineView.setVisibility(View.GONE);
										if (textView != null) textView.setVisibility(View.GONE);
									}
								else
									{
										if (headingView != null) headingView.setVisibility(View.VISIBLE);
										if (lineView != null) lineView.setVisibility(View.VISIBLE);
										if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
									}
			
								headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
								lineView = trackInfoView.findViewById(R.id.shoutcast_line);
								textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
								if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
									{
										if (headingView != null) headingView.setVisibility(View.GONE);
										if (lineView != null) lineView.setVisibility(View.GONE);
										if (textView != null) textView.setVisibility(View.GONE);
									}
								else
									{
										if (headingView != null) headingView.setVisibility(View.VISIBLE);
										if (lineView != null) lineView.setVisibility(View.VISIBLE);
										if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
									}
			
								headingView = trackInfoView.findViewById(R.id.description_heading);
								lineView = trackInfoView.findViewById(R.id.description_line);
								textView = (TextView)trackInfoView.findViewById(R.id.description_text);
								if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
									{
										if (headingView != null) headingView.setVisibility(View.GONE);
										if (lineView != null) lineView.setVisibility(View.GONE);
										if (textView != null) textView.setVisibility(View.GONE);
									}
								else
									{
										if (headingView != null) headingView.setVisibility(View.VISIBLE);
										if (lineView != null) lineView.setVisibility(View.VISIBLE);
										if (textView != null)
											{
												textView.setText(trackInfoDescription);
												textView.setVisibility(View.VISIBLE);
						
												// The scroll position is restored only in this
												// description branch, so a box with no description
												// opens at the top.
												final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
												
												if (scrollView != null)
													{
														// Posted so the scroll runs after the new text has
														// been laid out; before that, the content is too
														// short to scroll to the saved offset.
														scrollView.post(new Runnable() { @Override
														public final void run() { scrollView.scrollTo(0, trackInfoScrollY); } } );
													}
											}
									}
							}
					}
				else if (id == 3)
					{
						// Copied into a final local, so the listeners below keep the item even
						// after the field is cleared.
						final AudioItem infoItem = pendingInfoItem;
						if (infoItem != null)
							{
								if (infoItem.type.isLiveStream())
									{
										// A URL that last returned no metadata is not fetched
										// again; the box opens with the stream's own title and
										// description only.
										if (isNewBadPage(infoItem.url))
											{
												pendingInfoItem = infoItem;
												RemoteTrackInfoLoader.Listener listener = new RemoteTrackInfoLoader.Listener() { @Override
													public void onMetadataLoaded(final ShoutcastMetadata metadata) { if (metadata == null) lastBadPageUrl = infoItem.url; showTrackInfo(infoItem, metadata); } };

												RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(listener);
	
												trackInfoTask = loader;
												loader.execute(new String[] { infoItem.url });
											}
										else
											{
												showTrackInfo(infoItem, ShoutcastMetadata.empty());
											}
									}
								else
									{
										pendingInfoItem = infoItem;
										TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() { @Override
											public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year)
												{
													trackInfoTask = null;
													pendingInfoItem = null;
													removeDialog(3);
													// An empty title from the file tags falls back on
													// the playlist title. The shoutcast field is set to
													// "", so that section stays hidden for files.
													trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : infoItem.title;
													trackInfoArtist = artist;
													trackInfoAlbum = album;
													trackInfoYear = year;
													trackInfoShoutcast = "";
													trackInfoDescription = infoItem.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													// The progress dialog is removed first, then dialog
													// 2 is shown and filled by onPrepareDialog.
													showDialog(2);
												} };
			
										// Asset tracks are read through a file descriptor opened
										// from the APK assets; other tracks are read from their
										// URL.
										if (infoItem.isAsset())
											{
												AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
	
												trackInfoTask = loader;
												try {
														// The folder, when set, is joined in front of the
														// asset name. For example, folder "a" and uri
														// "b.mp3" give "a/b.mp3". A recreated screen may not
														// have its playlist back from the manager yet; its
														// folder is that of the storage key.
														String asset = infoItem.url; final String audioFolder = playlist != null ? playlist.folder : "Audio369935"; if ((audioFolder != null) && !"".equals(audioFolder)) asset = audioFolder + "/" + asset;
														loader.execute(new AssetFileDescriptor[] { getAssets().openFd(asset) });
													} catch (IOException ioe) { ioe.printStackTrace(); trackInfoTask = null; pendingInfoItem = null;
														if (handler != null) handler.post(new Runnable() { @Override
														public final void run() { showTrackInfo(infoItem, ShoutcastMetadata.empty()); } } ); }
											}
										else
											{
												StreamTrackInfoLoader loader = new StreamTrackInfoLoader(listener);
	
												trackInfoTask = loader;
												loader.execute(new String[] { infoItem.url });
											}
									}
							}
						else if (handler != null)
							{
								handler.post(new Audio369935TrackInfoFailedRunnable(this));
							}
					}
			}

		/**
		 * Dialogs are created once and then reused by the activity until removeDialog.
		 * trackInfoView is kept so that onPrepareDialog can fill the same view.
		 */
		@Override
		protected Dialog onCreateDialog(final int id)
			{
				switch (id)
					{
						case 2:
							trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
							// Both OK and cancel clear showingTrackInfo, so a recreated screen
							// does not reopen the box.
							return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override
							public void onClick(DialogInterface dialogInterface, int which) { showingTrackInfo = false; } }).setOnCancelListener(new DialogInterface.OnCancelListener() { @Override
							public void onCancel(DialogInterface dialogInterface) { showingTrackInfo = false; } }).create();
			
						case 3:
							final ProgressDialog dialog = new ProgressDialog(this);
							dialog.setMessage(getString(R.string.getting_track_info));
							dialog.setIndeterminate(true);
							// Cancelling stops the loader and removes the dialog, so the next
							// request builds a fresh one.
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override
							public void onCancel(DialogInterface dialogInterface) { if (trackInfoTask != null) { trackInfoTask.cancel(true); trackInfoTask = null; pendingInfoItem = null; removeDialog(3); } } } );
							return dialog;

						default:
							return super.onCreateDialog(id);
					}
			}

		@Override
		protected void onDestroy()
			{
				// Cancelled so a late loader result does not open dialogs on a finished activity.
				if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
					}

				pendingInfoItem = null;

				audioService = null;

				super.onDestroy();
			}

		@Override
		public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
			{
				switch (requestCode)
					{
						case 1:
							// Request codes 1, 2 and 3 are the request types chosen in the context
							// menu; each maps to its RingtoneManager type.
							if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
								{
									startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
								}
							break;
			
						case 2:
							if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
								{
									startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
								}
							break;
			
						case 3:
							if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
								{
									startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
								}
							break;
			
						default:
							super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					}

				// Cleared for every result, including denial and codes handled by the base class.
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}

		@Override
		protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
			{
				// 50 is the request code used for the system write-settings screen. The result
				// code is not read; the permission is checked directly.
				if (requestCode == 50)
					{
						if (canWriteSystemSettings())
							{
								// Continues with the storage permission step only if a request
								// survived the trip to settings.
								if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) saveTrackWithPermission(pendingPermissionRequest, pendingTrackIndex);
							}
						else
							{
						     	pendingPermissionRequest = -1;
						     	pendingTrackIndex = -1;
							}
					}

				super.onActivityResult(requestCode, resultCode, data);
			}

		@Override
		public void onBackPressed()
			{
				super.onBackPressed();
			}

		@Override
		public void onClick(final View view)
			{
				if (view != null)
					{
						final int id = view.getId();
						if (id == R.id.play)
							{
								// Play hands the service this screen's playlist and starts at its
								// current index, or 0 without a playlist.
								if (audioService != null)
									{
										audioService.setPlaylist(playlist);
										audioService.startIndex = 0;
										Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
										intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
										intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
										startService(intent);

										getEventKey();
										getActivityTitleForAnalytics();
									}
							}

						else if (id == R.id.pause)
							{
								if (audioService != null)
									{
										Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
										startService(intent);
									}
							}
						else if (id == R.id.stop)
							{
								if (audioService != null)
									{
										Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
										startService(intent);
									}
							}

						else if (id == R.id.prev)
							{
								// While the service plays this playlist, prev and next go to the
								// service; otherwise only the local cursor moves and the rows are
								// redrawn.
								if (isPlayingThisPlaylist())
									{
										Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
										startService(intent);
									}
								else if (playlist != null)
									{
										playlist.previous();
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) adapter.notifyDataSetChanged();
									}
								else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
							}

						else if (id == R.id.next)
							{
								if (isPlayingThisPlaylist())
									{
										Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
										startService(intent);
									}
								else if (playlist != null)
									{
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) adapter.notifyDataSetChanged();
									}
								else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
							}

						else if (id == R.id.indicator_shuffle)
							{
								// The indicator toggles between sequential and shuffle and shows a
								// toast each time.
								if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
									{
										applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
								else
									{
										applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
							}

						else if (id == R.id.indicator_repeat)
							{
								// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
								// OFF.
								final Playlist.RepeatMode repeatModeValue = getRepeatMode();
								switch (repeatModeValue)
									{
										case OFF:
											applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;

										case ONE_TRACK:
											applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;

										case ALL_TRACKS:
											applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;

										default:
											break;
									}
							}
					}
			}

		@Override
		public void onItemClick(final int index)
			{
				// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
				if (index < 0) return;

				playTrack(index);
				getEventKey();
				getActivityTitleForAnalytics();
			}

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
                
			// Checks the radio entries in the shuffle and repeat submenus to match the stored
			// modes each time the menu opens.
			final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
			if (shuffleItem != null)
				{
					final SubMenu submenu = shuffleItem.getSubMenu();
					if (submenu != null)
						{
							MenuItem item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
							if (item != null) item.setChecked(true);
						}
				}

			final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
			if (repeatItem != null)
				{
					final SubMenu submenu = repeatItem.getSubMenu();
					if (submenu != null)
						{
							final Playlist.RepeatMode repeatModeValue = getRepeatMode();
							int resId = R.id.repeat_mode_off;
							switch (repeatModeValue)
								{
									case ONE_TRACK:
										resId = R.id.repeat_mode_single;
										break;

									case ALL_TRACKS:
										resId = R.id.repeat_mode_all;
										break;

									default:
										break;
								}
		
							MenuItem item = submenu.findItem(resId);
							if (item != null) item.setChecked(true);
						}
				}        
			return super.onPrepareOptionsMenu(menu);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu)
			{
				final MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.audio_list_options_menu, menu);

				// When visible, share is always shown in the toolbar with its own icon; otherwise
				// it is removed from the menu.
				if (shareOptionVisible)
					{
						final MenuItem menuItem = menu.findItem(R.id.share);
						if (menuItem != null)
							{
								menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
								menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
								menuItem.setIcon(R.drawable.ic_share_black_24dp);
							}
					}
				else
					{
						menu.removeItem(R.id.share);
					}

				// The refresh item is kept so the spinner can expand it; a spinner requested
				// before the menu existed starts here.
				if (needRefreshAction)
					{
						refreshMenuItem = menu.findItem(R.id.refresh);
						if (startProgressWhenReady) startRefreshSpinner();
					}
				else
					{
						refreshMenuItem = null;
						menu.removeItem(R.id.refresh);
					}

				return super.onCreateOptionsMenu(inflater, menu, false);
			}

		@Override
		public boolean onOptionsItemSelected(final MenuItem menuItem)
			{
				boolean handled = false;

				switch (menuItem.getItemId())
					{
						// Repeat entries need a playlist and fall through to the base class
						// without one; shuffle entries are applied either way.
						case R.id.repeat_mode_off:
							{ if (playlist != null) { applyRepeatMode(Playlist.RepeatMode.OFF, null); handled = true; } }
							break;

						case R.id.repeat_mode_single:
							{ if (playlist != null) { applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true; } }
							break;

						case R.id.repeat_mode_all:
							{ if (playlist != null) { applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); handled = true; } }
							break;

						case R.id.shuffle_mode_off:
							{ applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); }
							break;

						case R.id.shuffle_mode_on:
							{ applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); }
							break;

						case R.id.goto_current_track:
							{
								// Scrolls only to an index the playlist accepts as valid, and
								// otherwise shows a toast.
								if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()))
									layoutManager.scrollToPosition(playlist.getCurrentIndex());
								else
									Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
								handled = true;
							}
							break;

						case R.id.stop:
							{ if (audioService != null) { Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); startService(intent); } handled = true; }
							break;

						case R.id.refresh:
							{ savePlaybackState(); expandPlaylist(); getEventKey(); getActivityTitleForAnalytics(); handled = true; }
							break;

						case R.id.share:
							{
								String sendText = "";

								// Share text prefers the service's now-playing text (unless it is
								// no_track), then adds the track URL if shareable. Example: "Song"
								// with a shareable URL "u" gives the listening_to text for "Song",
								// then " u".
								if ((audioService != null) && audioService.hasTrack())
									{
										final String title = audioService.getNowPlayingText();
										if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
											sendText = getString(R.string.listening_to, title);

										final AudioItem currentItem = audioService.getCurrentItem();
										if ((currentItem != null) && currentItem.hasShareableUrl())
											{
												if (sendText.length() > 0) sendText += " ";
												sendText += currentItem.url;
											}
									}
								else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
									{
										sendText = buildNowPlayingText(playlist.getCurrentItem());
									}

		                        // With nothing to share, the text names the app instead.
		                        if (sendText.length() == 0) sendText = getString(R.string.listening_to, AppLabels.getAppName(this, themeIndex));
								final Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sendText);
								startActivity(intent);
								handled = true;
							}
							break;
					}

				return handled ? true : super.onOptionsItemSelected(menuItem);
			}

		// Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
		@Override
		public void onCreateContextMenu(final ContextMenu menu, final int index)
			{
				// Each entry's item id is the track index, which onContextItemSelected reads back
				// with getItemId. Only valid indexes get a menu.
				if ((playlist != null) && playlist.isValidIndex(index))
					{
						final AudioItem item = playlist.getItem(index);

						if (item != null)
							{
								menu.setHeaderTitle(item.title);
								menu.add(6, index, 0, R.string.audio_context_menu_track_info);
							}
						else
							{
								menu.setHeaderTitle(R.string.audio_context_menu_title);
							}

						// The ringtone entry appears only on devices with a phone radio, as
						// isOnMobileNetwork judges.
						if (ringtoneMenuEnabled && isOnMobileNetwork()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
						if (notificationMenuEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
						if (alarmMenuEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
						if (shareMenuEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
					}
			}

		// Groups 11 to 19 are the cache and playback actions of the list rows
		@Override
		public boolean onContextItemSelected(final MenuItem menuItem)
			{
				// The item id carries the track index; -1 goes to the base class.
				final int index = menuItem.getItemId();
				if (index != -1)
					{
						switch (menuItem.getGroupId())
							{
								case 1:
									// Groups 1 to 3 go straight to the storage permission step
									// when system settings are writable, and otherwise ask first
									// for the write-settings permission.
									if (ringtoneMenuEnabled)
										{
											if (canWriteSystemSettings())
												{
													saveTrackWithPermission(1, index); // RingtoneManager.TYPE_RINGTONE
												}
											else
												{
													requestSettingsWritePermission(1, index); // RingtoneManager.TYPE_RINGTONE
												}
										}
									break;

								case 2:
									if (notificationMenuEnabled)
										{
											if (canWriteSystemSettings())
												{
													saveTrackWithPermission(2, index); // RingtoneManager.TYPE_NOTIFICATION
												}
											else
												{
													requestSettingsWritePermission(2, index); // RingtoneManager.TYPE_NOTIFICATION
												}
										}
									break;

								case 3:
									if (alarmMenuEnabled)
										{
											if (canWriteSystemSettings())
												{
													saveTrackWithPermission(3, index); // RingtoneManager.TYPE_ALARM
												}
											else
												{
													requestSettingsWritePermission(3, index); // RingtoneManager.TYPE_ALARM
												}
										}
									break;

								case 4:
									if (shareMenuEnabled)
										{
											Intent viewIntent = null;
											if (playlist != null)
												{
													final AudioItem item = playlist.getItem(index);
													if (item != null)
														{
															String sendText = buildNowPlayingText(item);
					                                        if (sendText.length() == 0) sendText = getString(R.string.listening_to, AppLabels.getAppName(this, themeIndex));
							                                viewIntent = new Intent(Intent.ACTION_SEND);
															viewIntent.setType("text/plain");
															viewIntent.putExtra(Intent.EXTRA_TEXT, sendText);
														}
													else
														Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
												}
											else
												Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
											if (viewIntent != null)
												{
													startActivity(viewIntent);
												}
										}
									break;

								// The item is stored as pending, and showDialog(3) then starts the
								// loader in onPrepareDialog.
								case 6:
									if (playlist != null)
										{
											final AudioItem item = playlist.getItem(index);
											if (item != null)
												{
													item.type.isLiveStream();
													pendingInfoItem = item;
													showDialog(3);
												}
										}
									break;

								// Download, then play: the service learns the index, playlist id,
								// manager action prefix, title and a pending load intent for the
								// saved playlist file, so it can start this track once the cache
								// finishes.
								case 11:
									{
										if (playlist != null)
											{
												AudioItem item = playlist.getItem(index);
												if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
													{
														// Each PendingIntent gets a fresh request code.
														// PendingIntents whose intents differ only in extras
														// and share a request code are one and the same, so
														// the fresh codes keep separate downloads apart.
														final int requestCode = IdGenerator.next();
														final String itemTitle = item.title;
														Intent playIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.audio.action.PLAY", null, this, AudioService.class);
														playIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", index);
														playIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
														if (playlist != null) playIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_ID", playlist.id);
														playIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio369935_PlaylistManager.getActionPrefix());
														if ((itemTitle != null) && !itemTitle.isEmpty()) playIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TITLE", itemTitle);
														final Intent loadIntent = Audio369935_PlaylistManager.createLoadIntent(this, "Audio369935_playlist.json");
														playIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
														final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
														if (playPendingIntent != null)
															{
																// Without a bound cache service, the same download
																// goes out as a DOWNLOAD intent, with the play
																// intent attached as AUTOPLAY_INTENT.
																if (audioCacheService != null)
																	{
																		audioCacheService.download(item.url, false, true, playPendingIntent);
																	}
																else
																	{
																		final Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
																		intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", item.url);
																		intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY", true);
																		intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
																		startService(intent);
																	}
																getEventKey();
																getActivityTitleForAnalytics();
															}
														else
															Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
													}
											}
									}
									break;

								// Download only, the same as group 11 but without auto-play; live
								// streams and items that cannot be downloaded are skipped.
								case 12:
									if (playlist != null)
										{
											AudioItem item = playlist.getItem(index);
											if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
												{
													if (audioCacheService != null)
														{
															audioCacheService.downloadFile(item.url);
														}
													else
														{
															final Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
															intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", item.url);
															intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY", false);
															startService(intent);
														}
												}
										}
									break;

								// Cancelling needs the bound cache service; there is no intent
								// route for it.
								case 13:
									if ((playlist != null) && (audioCacheService != null))
										{
											AudioItem item = playlist.getItem(index);
											if (item != null) audioCacheService.cancelDownload(item.url);
										}
									break;

								case 14:
								case 15:
									playTrack(index);
									getEventKey();
									getActivityTitleForAnalytics();
									break;

								// Pause and stop act only when the row is the current track of the
								// playlist the service is playing.
								case 16:
									if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
										{
											audioService.startIndex = 0;
											audioService.setAutoPlay(false);
											Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
											startService(intent);
										}
									break;

								case 17:
									if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
										{
											audioService.startIndex = 0;
											audioService.setAutoPlay(false);
											Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
											startService(intent);
										}
									break;

								// Rewinds a row: the service seeks to 0 only when that row is
								// current, and the cache value is cleared whenever the cache
								// service is bound; rows are redrawn if anything changed.
								case 18:
									if ((audioService != null) && (playlist != null))
										{
											boolean changed = false;
											boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
											if (playingThisPlaylist)
												{
													audioService.startIndex = 0;
													audioService.setAutoPlay(false);
													audioService.seekTo(0);
													if (audioCacheService != null) audioCacheService.setCacheValue(playlist.getUrlAt(index), 0);
													changed = true;
												}
											else if (audioCacheService != null)
												{
													audioCacheService.setCacheValue(playlist.getUrlAt(index), 0);
													changed = true;
												}
											if (changed)
												{
													RecyclerView.Adapter adapter = recyclerView.getAdapter();
													if (adapter != null) adapter.notifyDataSetChanged();
												}
										}
									break;

								case 19:
									if (playlist != null)
										{
											AudioItem item = playlist.getItem(index);
											if (item != null)
												{
													if (audioCacheService != null)
														{
															audioCacheService.deleteFile(item.url);
														}
													else
														{
															final Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
															intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", item.url);
															startService(intent);
														}
												}
										}
									break;

								default:
									return super.onContextItemSelected(menuItem);
							}

						// Any known group counts as handled, even when its checks stopped it from
						// doing anything.
						return true;
					}

				return super.onContextItemSelected(menuItem);
			}

		@Override
		protected String getActivityTitleForAnalytics()
			{
				return getString(R.string.Audio369935_activity_title);
			}

		@Override
		protected String getActivityTypeForAnalytics()
			{
				return "Audio";
			}

		@Override
		public void onDelayedAdLoad()
			{
				super.onDelayedAdLoad();

				AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
			}

		private void showToast(final String message)
			{
				if ((message != null) && (message.length() > 0))
					{
						// One Toast is kept and reused, so a new message replaces the one on
						// screen instead of queueing after it.
						if (toast == null)
							toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

						if (toast != null)
							{
								toast.setText(message);
								toast.show();
							}
					}
			}

		private boolean isOnMobileNetwork()
			{
				TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				// True when there is no TelephonyManager or the phone type is not NONE, so only
				// devices that report no phone radio return false.
				return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
			}

		private boolean canWriteSystemSettings()
			{
				// Before Android M, writing system settings is granted at install.
				return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
			}

		private void requestSettingsWritePermission(final int requestType, final int index)
			{
		     	pendingPermissionRequest = requestType;
		     	pendingTrackIndex = index;
			    // The confirm dialog sends both buttons to this listener. Positive opens the
			    // system page for this package with request code 50; negative, any other button or
			    // a cancel clears the pending request.
			    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() { @Override
					public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:com.lanterio.lagu.daerah.papua.lengkap"));
										startActivityForResult(intent, 50);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
								     	pendingPermissionRequest = -1;
								     	pendingTrackIndex = -1;
										break;

									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
						}
				} ,
				new DialogInterface.OnCancelListener() { @Override
					public final void onCancel(DialogInterface dialog)
						{
					     	pendingPermissionRequest = -1;
					     	pendingTrackIndex = -1;
						}
				} );
			}

		/**
		 * Setting a sound also needs external storage. The request type doubles as the permission
		 * request code, so onRequestPermissionsResult can map it back to a sound type.
		 */
		private void saveTrackWithPermission(final int requestType, final int index)
			{
		     	pendingPermissionRequest = requestType;
		     	pendingTrackIndex = index;
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						// A rationale prompt is shown first if the platform asks for one; its
						// positive button repeats the request with the stored type.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{
							    showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() { @Override
									public final void onClick(DialogInterface dialog, int which)
										{
											switch (which)
												{
													case DialogInterface.BUTTON_POSITIVE:
														ActivityCompat.requestPermissions(Audio369935.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
														break;

													case DialogInterface.BUTTON_NEGATIVE:
												     	pendingPermissionRequest = -1;
												     	pendingTrackIndex = -1;
														break;

													default:
														pendingPermissionRequest = -1;
														pendingTrackIndex = -1;
														break;
												}
										}
								} ,
								new DialogInterface.OnCancelListener() { @Override
									public final void onCancel(DialogInterface dialog)
										{
									     	pendingPermissionRequest = -1;
									     	pendingTrackIndex = -1;
										}
								} );
							}
						else
							{
								ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
							}
					}
				else
					{
						// With storage granted, the sound is set at once and the pending request
						// is cleared.
						switch (requestType)
							{
								case 1: startSetSoundService(index, RingtoneManager.TYPE_RINGTONE); break;
								case 2: startSetSoundService(index, RingtoneManager.TYPE_NOTIFICATION); break;
								case 3: startSetSoundService(index, RingtoneManager.TYPE_ALARM); break;
							}

						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
			}

		private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
			{
				// The same listener serves both buttons, and it tells them apart by the which
				// argument.
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
			}
		
		private boolean isPlayingThisPlaylist()
			{
				// True only when the service holds a playlist that isSamePlaylist accepts as this
				// one.
				return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
			}

		private void playTrack(final int index)
			{
				if (playlist != null)
					{
						// The cursor moves even when the service is not connected, but the item is
						// read through the adapter, which may hold the service's object.
						playlist.setCurrentIndex(index);
					}

				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

				if ((item != null) && (audioService != null))
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", index);
						startService(intent);

						// Clearing the cached title view makes refreshPlaybackUi write the new
						// track title, because it only replaces the title when the view is not
						// cached or shows no_track.
						trackTitleView = null;

						// Before the first connection, the play intent itself is used to bind; the
						// connection callback then fills the screen.
						if (!serviceBound)
							{
								serviceStartRequested = true;
								bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
							}
						else
							{
								refreshPlaybackUi();
							}
					}
			}

		private void startSetSoundService(final int index, final int ringtoneType)
			{
				// Refuses, each time with a toast, when external storage is not mounted, there is
				// no playlist, the index is invalid, the item is a live stream, or a ringtone is
				// asked for on a device without a phone radio.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					{
						if (playlist != null)
							{
								AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
								if (item != null)
									{
										if (!item.type.isLiveStream())
											{
												if (isOnMobileNetwork() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
													{
														Intent intent = new Intent(this, SetRingtoneService.class);
														intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.AUDIO_ITEM", item);
														intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
														intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
														startService(intent);
													}
												else
													Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
											}
										else
											Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
									}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				else
					Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			}

		private String getSoundTypeName(final int ringtoneType)
			{
				int resId;
				switch (ringtoneType)
					{
						case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
						case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
						case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
						// Only the three RingtoneManager types used in this screen are accepted;
						// any other value throws.
						default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
					}
				return getString(resId);
			}

		private void updateShuffleIcon(final Playlist.ShuffleMode mode)
			{
				final ImageButton indicatorShuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
				if (indicatorShuffleButton != null)
					{
						int color;
						switch (mode)
							{
								case SEQUENTIAL:
									indicatorShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
									color = inactiveColor;
									break;

								// SHUFFLE keeps the current drawable and only changes the tint to
								// the active color.
								case SHUFFLE:
									color = activeColor;
									break;

								default:
									indicatorShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
									indicatorShuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
									return;
							}

						indicatorShuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					}
			}

		private void updateRepeatIcon(final Playlist.RepeatMode mode)
			{
				final ImageView indicatorRepeatButton = (ImageView)findViewById(R.id.indicator_repeat);
				if (indicatorRepeatButton != null)
					{
						int color;
						switch (mode)
							{
								case OFF:
									indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
									color = inactiveColor;
									break;

								case ONE_TRACK:
									indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
									color = activeColor;
									break;

								// The colorPrimary filter is replaced by the SRC_IN filter set
								// after the switch, so the final tint is activeColor.
								case ALL_TRACKS:
									indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
									indicatorRepeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
									color = activeColor;
									break;

								default:
									indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
									indicatorRepeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
									return;
							}

						indicatorRepeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					}
			}

		private Playlist.RepeatMode getRepeatMode()
			{
				Playlist.RepeatMode mode = null;

				SharedPreferences prefs = getPrefs();
				// The stored name goes through valueOf, which throws if it matches no constant.
				// The fallback chain below runs only if the preferences object is null.
				if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

				if (mode == null)
					{
		            	if (playlist != null)
		            		mode = playlist.repeatMode;
		            	else if (audioService != null)
		            		mode = audioService.getRepeatMode();
		            	else
		                	mode = Playlist.RepeatMode.OFF;
					}

				return mode;
			}

		private Playlist.ShuffleMode getShuffleMode()
			{
				Playlist.ShuffleMode mode = null;

				SharedPreferences prefs = getPrefs();
				// Stored under "PLAYLIST_MODE", with SEQUENTIAL as the default name.
				if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

				if (mode == null)
					{
		            	if (playlist != null)
		            		mode = playlist.shuffleMode;
		            	else if (audioService != null)
		            		mode = audioService.getShuffleMode();
		            	else
		                	mode = Playlist.ShuffleMode.SEQUENTIAL;
					}

				return mode;
			}

		private void applyShuffleMode(Playlist.ShuffleMode mode, final String toastMessage)
			{
				if (playlist != null)
					{
						playlist.shuffleMode = mode;
						if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
					}

				final Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
				if (audioPlaylist != null)
					{
						audioPlaylist.shuffleMode = mode;
						// When the service holds the same object as this screen, its order already
						// matches after the shuffle above, so it is not shuffled a second time.
						if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true)) audioPlaylist.shuffle();
					}

				updateShuffleIcon(mode);

				SharedPreferences prefs = getPrefs();
				if (prefs != null)
					{
						SharedPreferences.Editor editor = prefs.edit();
						if (editor != null)
							{
								editor.putString("PLAYLIST_MODE", mode.name());
								// commit writes synchronously, so a screen recreated right away
								// reads the new mode.
								editor.commit();
							}
					}

				if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
			}

		private void applyRepeatMode(Playlist.RepeatMode mode, final String toastMessage)
			{
				// The service and the local playlist both get the mode, since either may be the
				// one playing next.
				if (audioService != null) audioService.setRepeatMode(mode);

				if (playlist != null) playlist.repeatMode = mode;

				updateRepeatIcon(mode);

				SharedPreferences prefs = getPrefs();
				if (prefs != null)
					{
						SharedPreferences.Editor editor = prefs.edit();
						if (editor != null)
							{
								editor.putString("REPEAT_MODE", mode.name());
								editor.commit();
							}
					}

				if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
			}

		private SharedPreferences getPrefs()
			{
				// One preferences file shared by audio screens holds the modes. The list position
				// uses getPreferences, which belongs to this activity alone.
				return getSharedPreferences("com.lanterio.lagu.daerah.papua.lengkap.AudioActivity", Context.MODE_PRIVATE);
			}

		private void refreshTrackList()
			{
				if (recyclerView == null) return;

				if (recyclerView.getAdapter() == null)
					{
						// The adapter is created once with this activity as its click and menu
						// listener; later calls only swap its playlist.
						recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369935));
					}
				else
					{
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(playlist);
					}

				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				if (prefs != null)
				{
					// Restores the row saved in savePlaybackState, or the top row if none was
					// saved.
					int index = prefs.getInt("listIndex", 0);
					if (layoutManager != null) layoutManager.scrollToPosition(index);
				}

				if ((playlist != null) && (audioService != null))
					{
						if (autoPlayTrack >= 0)
							{
								boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
								// Plays only when the service is active, or paused on a different
								// playlist. autoPlayTrack is cleared either way.
								if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist))
									playTrack(autoPlayTrack);
								autoPlayTrack = -1;
							}
						else if (autoPlayFirst)
							{
								boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
								if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist))
									playTrack(0);
							}
						else
							{
								// With no auto-play pending, autoPlayFirst is left as it is.
								return;
							}

						autoPlayFirst = false;
					}
			}

		private void savePlaybackState()
			{
				if (layoutManager != null)
					{
						int index = layoutManager.findFirstCompletelyVisibleItemPosition();
						// -1 means no row is fully visible, and it is stored as 0.
						if (index == -1) index = 0;

						SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
						if (prefs != null)
							{
								SharedPreferences.Editor editor = prefs.edit();
								if (editor != null)
								{
									editor.putInt("listIndex", index);
									if (playlist != null)
										{
											editor.putString("playerState", playlist.playbackState.name());
											editor.putInt("currentTrack", playlist.getCurrentIndex());
										}
									editor.commit();
								}
							}
					}
			}

		private void loadPlaylistFile(final long maxAgeMillis)
			{
				Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.action.LOAD", null, this, Audio369935_PlaylistManager.class);
				// The manager loads this file name, rejecting copies older than the maximum age it
				// is given.
				intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", "Audio369935_playlist.json");
				intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(intent);
			}

		private void savePlaylistFile()
			{
				Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.action.SAVE", null, this, Audio369935_PlaylistManager.class);
				intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", "Audio369935_playlist.json");
				// The playlist is handed over through the manager's static slot before the intent
				// goes out.
				Audio369935_PlaylistManager.setCurrentPlaylist(playlist);
				startService(intent);
			}

		private void expandPlaylist()
			{
				// The manager is given an empty playlist with the same key, id and modes, plus the
				// four resource array ids, and saves the result itself afterwards.
				Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369935_PlaylistManager.class);
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio369935/playlist_837028_495624_369935";
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				Audio369935_PlaylistManager.setCurrentPlaylist(builder.build());
				intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369935_track_files);
				intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369935_track_titles);
				intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369935_track_descriptions);
				intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369935_track_types);
				intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", "Audio369935_playlist.json");
				intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(intent);
				startRefreshSpinner();
			}

		private void startRefreshSpinner()
			{
				// If the menu is not built yet, the request is remembered and onCreateOptionsMenu
				// starts the spinner later.
				if (refreshMenuItem != null)
					{
						android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
						startProgressWhenReady = false;
					}
				else
					{
						startProgressWhenReady = true;
					}
			}

		private void stopRefreshSpinner()
			{
				if (refreshMenuItem != null)
					{
						android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
					}

				startProgressWhenReady = false;
			}

		/**
		 * Null URLs count as not new, so no fetch is started for them.
		 */
		private boolean isNewBadPage(final String url) { return (url != null) && !url.equals(lastBadPageUrl); }

		private boolean isCachedFileAvailable(final String fileName)
			{
				// Needs a bound cache service and a non-empty file name, then checks that the
				// cached file exists on disk.
				return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
			}

		// Moves the current position of the new playlist to the track the service is on, then hands it to the service
		private void syncServicePlaylist(final Playlist newPlaylist)
			{
				if ((audioService != null) && (newPlaylist != null))
					{
						final Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null)
							{
								Playlist.beginSync();
								if (!servicePlaylist.matches(playlist))
									{
										if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

										int index = servicePlaylist.getCurrentIndex();
										// The service's index is trusted only when it still points
										// at the service's current item; otherwise the item is
										// searched for by identity, then by URL.
										if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
											{
												final AudioItem currentItem = audioService.getCurrentItem();
												if (currentItem != null)
													{
														index = newPlaylist.indexOf(currentItem);
														if (index == -1) index = newPlaylist.indexOf(currentItem.url);
													}
												else
													{
														index = -1;
													}
											}

										if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
									}

								// The playback state is copied so the new list's rows show whether
								// the track is playing, paused or stopped.
								newPlaylist.playbackState = audioService.getPlaybackState();
							}

						audioService.setPlaylist(newPlaylist);
						audioService.startIndex = 0;
					}
			}

		private void refreshPlaybackUi()
			{
				// The seek bar is looked up again each time, because onStop clears it.
				seekBar = (SeekBar)findViewById(R.id.seekbar);
				if (seekBar != null)
					{
						if ((audioService != null) && isPlayingThisPlaylist())
							{
								seekBar.setEnabled(true);
								if (audioService.hasTrack())
									{
										seekBar.setMax(audioService.getDuration());
										// The title is replaced only when it shows nothing or
										// no_track, or the view is not cached, so an error text
										// set from a broadcast is kept.
										if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
											setTrackTitleText(audioService.getNowPlayingText());

										final int position = audioService.getCurrentPosition();
										String time;
										if (position != -1)
											{
												seekBar.setProgress(position);
												time = TimeFormatter.format(position);
											}
										else
											{
												seekBar.setProgress(0);
												time = "0:00";
											}
										setCurrentTimeText(time);

										final int duration = audioService.getDuration();
										setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

										// Restarts the progress loop that stops itself once
										// playback stops.
										if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
									}
								else
									{
										seekBar.setProgress(0);
									}

								// The listener is replaced on each call; the service seeks only
								// for user drags on this playlist.
								seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
									{
										@Override
										public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
											{
												if (fromUser && (audioService != null))
													{
														if (isPlayingThisPlaylist()) audioService.seekTo(progress);
														setCurrentTimeText(TimeFormatter.format(progress));
													}
											}

										@Override
										public final void onStartTrackingTouch(SeekBar bar) { }

										@Override
										public final void onStopTrackingTouch(SeekBar bar) { }
									});

								updatePlayPauseButtons(audioService.isPlaying());
								return;
							}

						// Without playback of this playlist, every control is reset and the rows
						// are redrawn.
						seekBar.setEnabled(false);
						seekBar.setProgress(0);
						updatePlayPauseButtons(false);
						setCurrentTimeText("0:00");
						setTotalTimeText("0:00");
						setTrackTitleText(getString(R.string.no_track));
						stopBlinking();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
			}

	    /**
	     * Title, then album, artist and year in parentheses, then a shareable URL. Example: title
	     * "T", album "A", artist "B" give "T (A, B)". Without a title the URL is used; the result
	     * always goes into the listening_to string.
	     */
	    private String buildNowPlayingText(final AudioItem item)
	    	{
	    		String nowPlayingText = "";

	            if ((item != null) && (item.title != null) && (item.title.length() > 0))
	            	{
	                    final String title = item.title;
	                    final String album = item.album;
	                    final String artist = item.artist;
	                    final String year = item.year;
	                    final boolean haveAlbum = (album != null) && (album.length() > 0);
	                    final boolean haveArtist = (artist != null) && (artist.length() > 0);
	                    final boolean haveYear = (year != null) && (year.length() > 0);

	                    String addInfo = "";
	                    if (haveAlbum || haveArtist || haveYear)
	                    	{
	                    		addInfo += " (";
	                    		if (haveAlbum)
	                    			{
	                    				addInfo += album;
	                    				if (haveArtist) addInfo += ", " + artist;
	                    				if (haveYear) addInfo += ", " + year;
	                    			}
	                    		else if (haveArtist)
	                    			{
	                    				addInfo += artist;
		                                if (haveYear) addInfo += ", " + year;
	                    			}
	                    		else if (haveYear)
	                    			{
	                    				addInfo += year;
	                    			}
	                    		addInfo += ")";
	                    	}

	                    nowPlayingText = title;
	                    if (addInfo.length() > 0) nowPlayingText += addInfo;
	                    if (item.hasShareableUrl()) nowPlayingText = ((nowPlayingText.length() > 0) ? (nowPlayingText + " ") : nowPlayingText) + item.url;
	            	}
	            else if ((item != null) && (item.url != null) && (item.url.length() > 0))
	            	{
        				nowPlayingText = item.url;
	            	}

	    		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

	            return nowPlayingText;
	        }

		/**
		 * Can be called from loader callbacks. The dialog switch is posted to the main-thread
		 * handler, while the task and pending item are cleared at once.
		 */
		void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
			{
				trackInfoTask = null;

				pendingInfoItem = null;
				if (handler == null) return;
				handler.post(new Runnable() { @Override
							public final void run()
								{
		            				removeDialog(3);

		            				String newTrackInfoShoutcast = "";
		            				// Null or the shared empty instance, compared by identity,
		            				// shows only the playlist title.
		            				if ((metadata == null) || (metadata == ShoutcastMetadata.empty()))
		            					{
		    								trackInfoTitle = item.title;
		            					}
		            				else
		            					{
		            						String newLine = System.getProperty("line.separator");
		    								// A song title from the stream follows the track title
		    								// after two line breaks; the status lines list online
		    								// state, listeners, peak, maximum and bitrate.
		    								trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + newLine + newLine + metadata.getSongTitle()) : item.title;
		    								newTrackInfoShoutcast =
		    										getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
		    										getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine +
		    										getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine +
		    										getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine +
		    										getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		            					}
		            					
		            				trackInfoShoutcast = newTrackInfoShoutcast;

			    					// Artist, album and year are cleared, so their sections are
			    					// hidden for streams.
			    					trackInfoArtist = "";
			    					trackInfoAlbum = "";
				    				trackInfoYear = "";
				    				trackInfoDescription = item.description;

				    				trackInfoScrollY = 0;
			    					showingTrackInfo = true;
		    						showDialog(2);

				    				isNewBadPage(item.url);
								}
				} );
			}

		/**
		 * Steps of the track-info helpers (Audio369935TrackInfoCallback and
		 * Audio369935ShowTrackInfoRunnable): clear the pending request (it never starts
		 * playback), reset the scroll, and fill the box (onPrepareDialog does that on showDialog(2)).
		 */
		void startStream() { trackInfoTask = null; pendingInfoItem = null; }

		/**
		 * Resets the saved scroll, so the next box opens at the top.
		 */
		void prepareTrackInfo() { trackInfoScrollY = 0; }

		void populateTrackInfoBox() { }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent)
 				{
				}
		}

	/**
	 * Handles playback broadcasts only while the service plays this playlist; everything else is
	 * dropped at the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent)
				{
					final String action = intent.getAction();

					if (!isPlayingThisPlaylist()) return;

					if ("com.lanterio.lagu.daerah.papua.lengkap.broadcast.STATE_CHANGED".equals(action))
						{
							String state = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.STATE");
							intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);

							// The STATE extra must name a PlaybackState constant, since valueOf
							// throws otherwise.
							final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

							switch (playbackState)
								{
									// Preparing already shows the pause button and resets the
									// time, before any position arrives.
									case Preparing:
										if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
										updatePlayPauseButtons(true);
										stopBlinking();
										if (seekBar != null) seekBar.setProgress(0);
										setCurrentTimeText("0:00");
										break;

									case Stopped:
										if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
										if (seekBar != null) seekBar.setProgress(0);
										setCurrentTimeText("0:00");
										updatePlayPauseButtons(false);
										stopBlinking();
										// Stopped blanks the title unless it already shows
										// no_track.
										if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
											setTrackTitleText("");
										break;

									case Playing:
										// Playing rebuilds the whole bar, which also restarts the
										// progress loop.
										refreshPlaybackUi();
										updatePlayPauseButtons(true);
										stopBlinking();
										break;

									case Paused:
										updatePlayPauseButtons(false);
										if (blinkController != null) blinkController.start();
										break;

									default:
										break;
								}

							// Rows are redrawn after any state change so the current row shows its
							// new state.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
 					}

					else if ("com.lanterio.lagu.daerah.papua.lengkap.broadcast.POSITION_CHANGED".equals(action))
 						{
							if (seekBar != null)
 	 							{
									final int seekPosition = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.SEEK_POSITION", 0);
									seekBar.setProgress(seekPosition);
									setCurrentTimeText(TimeFormatter.format(seekPosition));
 	 							}
 						}

					else if ("com.lanterio.lagu.daerah.papua.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
 						{
							String text = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.NOW_PLAYING_TEXT");
 							// An empty text shows no_track. While stopped, a new text is blanked,
 							// as in the Stopped branch.
 							if ((text == null) || (text.length() == 0))
 								{
 									text = getString(R.string.no_track);
 								}
 							else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
 								{
 									text = "";
 								}

							setTrackTitleText(text);
 						}

					else if ("com.lanterio.lagu.daerah.papua.lengkap.broadcast.TRACK_CHANGED".equals(action))
						{
						}

					else if ("com.lanterio.lagu.daerah.papua.lengkap.broadcast.ERROR".equals(action))
						{
							String text = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.ERROR_MESSAGE");
							// The error message takes the title slot, and refreshPlaybackUi leaves
							// it there until the title is cleared.
							if (text != null) setTrackTitleText(text);
						}
				}
 		}

	public class SetRingtoneReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent)
				{
					final String action = intent.getAction();

					if ("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
						{
						}
					else if ("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.ERROR".equals(action))
						{
						}
				}
		}

	/**
	 * Applies playlist manager results to this screen and forwards them to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent)
				{
					final String action = intent.getAction();

					if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
						{
							// Worked out before the playlist field is replaced, so it compares the
							// service's list with the old playlist; a service without a list
							// counts as the same.
							final boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
							final Playlist.RepeatMode repeatModeValue = getRepeatMode();
							final Playlist.ShuffleMode shuffleModeValue = getShuffleMode();
							Playlist currentPlaylist = Audio369935_PlaylistManager.getCurrentPlaylist();
							if (currentPlaylist != null)
								{
									playlist = currentPlaylist;
									// The loaded list takes the stored modes, so the preferences
									// win over the modes saved in the file.
									playlist.repeatMode = repeatModeValue;
									playlist.shuffleMode = shuffleModeValue;
									syncServicePlaylist(playlist);
									refreshTrackList();

									updateShuffleIcon(getShuffleMode());
									updateRepeatIcon(getRepeatMode());

									// The merged list is written back to the file right away.
									savePlaylistFile();
									if (isSamePlaylist)
										{
											audioService.setPlaylist(playlist);
											audioService.startIndex = 0;
										}

									refreshPlaybackUi();

									if (audioService != null)
										{
											if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
												if (blinkController != null) blinkController.start();
										}
								}
						}
					else if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
						{
							// With no usable file, the list is built from the resource arrays
							// instead.
							expandPlaylist();
						}
					else if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
						{
							final boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
							final Playlist.RepeatMode repeatModeValue = getRepeatMode();
							final Playlist.ShuffleMode shuffleModeValue = getShuffleMode();
							Playlist currentPlaylist = Audio369935_PlaylistManager.getCurrentPlaylist();
							if (currentPlaylist != null)
								{
									playlist = currentPlaylist;
									playlist.repeatMode = repeatModeValue;
									playlist.shuffleMode = shuffleModeValue;
									syncServicePlaylist(playlist);
		                        	refreshTrackList();

		                            updateShuffleIcon(getShuffleMode());
		                            updateRepeatIcon(getRepeatMode());

									if (isSamePlaylist)
										{
											audioService.setPlaylist(playlist);
											audioService.startIndex = 0;
										}
								}
							// The spinner stops even when no playlist came back.
							stopRefreshSpinner();
						}
					else if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
						}
					else if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.ERROR".equals(action))
						{
							final String statusString = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.STATUS");
								if (statusString != null)
									{
										// Only ERROR_EXPANDING changes anything on screen, by
										// stopping the spinner; the status must name a LoadStatus
										// constant.
										final LoadStatus status = LoadStatus.valueOf(statusString);
										switch (status)
											{
												case ERROR_EXPANDING:
													stopRefreshSpinner();
													break;

												case ERROR_LOADING:
													break;

												case ERROR_SAVING:
													break;

												default:
													break;
											}
									}
						}
				}
		}

		// Brings the cache states of the playlist items in line with the files and the playback state
		final class CacheStateTask extends AsyncTask
			{
				/**
				 * Set by the cache connection before execute; doInBackground reads the activity's
				 * fields from the worker thread.
				 */
				Audio369935 activity;
				@Override protected final void onCancelled() { }
				@Override
				protected final Object doInBackground(final Object[] params)
					{
						final Playlist activePlaylist = activity.playlist;
						boolean needsUpdate = false;
						if ((activePlaylist != null) && (activity.audioCacheService != null))
							{
								// Pinned entries whose pinning is off or whose file is missing are
								// unpinned. Unpinned DOWNLOADED entries are pinned when pinning is
								// on and the file exists, and otherwise reset to NONE.
								final boolean pinningEnabled = CacheSettings.isPinningEnabled();
								final boolean queueingEnabled = CacheSettings.isQueueingEnabled();

								if (activity.audioService != null)
									{
										final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
										// Off this playlist, the current item is
										// AudioItem.empty(), and isCurrentItem only counts
										// together with playingThisPlaylist.
										final AudioItem currentItem = (playingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

										final int count = activity.playlist.size();
										for (int index = 0; (index < count) && !isCancelled(); ++index)
											{
												final AudioItem item = activity.playlist.getItem(index);
												if (item != null)
													{
														final String uri = item.url;
														final boolean isCurrentItem = item.isSameAs(currentItem);
														if (activity.audioCacheService.contains(uri))
															{
																final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
																if (cacheItem.pinned)
																	{
																		if (!(pinningEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) { activity.audioCacheService.setFlag(uri, false); needsUpdate = true; }
																	}
																else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
																	{
																		if (pinningEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
																			activity.audioCacheService.setFlag(uri, true);
																		else
																			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
																		needsUpdate = true;
																	}
									
																final CacheItem.CacheState state = cacheItem.state;
																// Queued items are downloaded only when
																// queueingEnabled is true, and never for live
																// streams.
																if (queueingEnabled && (state == CacheItem.CacheState.QUEUED))
																	{
																		if (item.isDownloadable() && !item.type.isLiveStream())
																			activity.audioCacheService.downloadFile(item.url);
																	}
																else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !isCurrentItem))
																	{
																		activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
																		needsUpdate = true;
																	}
															}

														if (playingThisPlaylist && isCurrentItem)
															{
																final CacheItem.CacheState newState;
																// The current row gets STREAMING, PLAYING or PAUSED
																// from the service; in any other state it is skipped
																// with no change.
																if (activity.audioService.isPlaying())
																	newState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
																else if (activity.audioService.isPaused())
																	newState = CacheItem.CacheState.PAUSED;
																else
																	continue;
																activity.audioCacheService.setStatus(uri, newState);
																needsUpdate = true;
															}
													}
											}
									}
								else
									{
										// Without a service, only pinning is brought in line with
										// the files; no playback state is touched.
										final int count = activity.playlist.size();
										for (int index = 0; (index < count) && !isCancelled(); ++index)
											{
												final AudioItem item = activity.playlist.getItem(index);
												if (item != null)
													{
														final String uri = item.url;
														if (activity.audioCacheService.contains(uri))
															{
																final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
																if (cacheItem.pinned)
																	{
																		if (pinningEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
																		activity.audioCacheService.setFlag(uri, false);
																	}
																else
																	{
																		if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
																		if (pinningEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
																			activity.audioCacheService.setFlag(uri, true);
																		else
																			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
																	}
																needsUpdate = true;
															}
													}
											}
									}
							}
						return new Boolean(needsUpdate);
					}
				@Override
				protected final void onPostExecute(final Object result)
					{
						Boolean needsUpdate = (Boolean)result;
						// Rows are redrawn only for an uncancelled run that changed something.
						if (!isCancelled() && needsUpdate && (activity.recyclerView != null))
							{
								RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
							}
					}
			}

	private void updatePlayPauseButtons(final boolean play)
		{
			// The pause button shows only when playback is requested and the service plays this
			// playlist; exactly one of the two buttons is visible.
			final boolean playThis = play && isPlayingThisPlaylist();

			if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null) playButton.setVisibility(playThis ? View.GONE : View.VISIBLE);

			if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null) pauseButton.setVisibility(playThis ? View.VISIBLE : View.GONE);
		}
}

/*
 * Keeps one MediaPlayer at a time. play() releases the old player, makes a new one and prepares it
 * asynchronously; its listeners start playback, advance the playlist on completion, or stop on
 * error. Every state change goes through setState, which copies it into the playlist, broadcasts
 * it and shows or cancels the notification. The static instance field lets the managers' static
 * hooks reach the running service, and their work is posted to the main thread, where all player
 * calls run. A PLAY that carries a load intent waits in pendingPlaylistId until onPlaylistLoaded
 * delivers a matching playlist.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The shared background player of the four playlist screens. The screens bind to it (action
 * START), hand it their playlist and then drive it with started intents (PLAY, PAUSE, STOP,
 * PREVIOUS, NEXT); it plays the playlist's items with a MediaPlayer and reports every change
 * through local broadcasts. While it plays it shows a notification that opens the owning screen.
 */
public class AudioService extends Service {

    /**
     * Preparing counts as active but not yet prepared; position and duration are read only in
     * Playing or Paused.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String P = "com.lanterio.lagu.daerah.papua.lengkap.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' static hooks. */
    private static volatile AudioService instance;

    /** Index the service auto-plays from. */
    public int startIndex;

    /**
     * Bound to the main looper, so work posted from other threads runs where the player and the
     * state are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private boolean autoPlay;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** The item loaded into the player; it may differ from the playlist's cursor. */
    private AudioItem currentItem;
    private boolean streaming;
    /** Id of the playlist a PLAY with a load intent waits for, and the track to play then. */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is non-null.
     */
    private int pendingTrackIndex;

    /**
     * Called on a manager's worker thread right after a saved playlist was read: a PLAY that
     * waits for a playlist with this id takes it and plays.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        // With no running service or a null playlist, the load result is dropped.
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Called with the pre-expansion playlist when an expansion succeeds. That playlist is not a
     * loaded one (a screen builds it without tracks), so a waiting PLAY keeps waiting for the LOAD.
     */
    static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        notificationManager().cancel(NOTIFICATION_ID);
        // Cleared only when no newer service has replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            // Defaults to -1, which playOrResume replaces with startIndex.
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            if (load != null) {
                // Sent after a download with no screen alive: the manager loads the playlist
                // and reports it through onPlaylistLoaded.
                pendingPlaylistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
                pendingTrackIndex = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing waiting.
                    pendingPlaylistId = null;
                }
            } else {
                playOrResume(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE in any other state, including Preparing, is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // PREVIOUS plays whatever index previous() leaves the cursor at. NEXT goes through
                // playOrStop and can stop the service when advance() leaves no current item.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playOrStop();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist (may be null); with auto-play on, plays startIndex at once. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With auto-play on, setting a playlist starts startIndex and replaces any track that is
        // playing.
        if (autoPlay && playlist != null) {
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean on) {
        autoPlay = on;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    /** The current track plays from the network, not from the app's own files. */
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so it is only read together with a current
        // item.
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Title of the current track, or "" when there is none. */
    public String getNowPlayingText() {
        return currentItem == null || currentItem.title == null ? "" : currentItem.title;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        // Position and duration are only read after prepare, so Preparing and Stopped give -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // Listeners are told the requested position, not the position the player actually
            // lands on.
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        // A playlist whose id differs from the awaited one is ignored. A match clears the wait
        // before playing, so one load starts playback only once.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /** Resumes when paused on that item; otherwise plays it (an invalid index means startIndex). */
    private void playOrResume(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        // Resumes only when the paused item has the same URL as the requested one. For example,
        // PLAY on track 2 while track 2 is paused continues from its position, and any other index
        // starts a fresh preparation.
        if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    /** Plays the playlist's cursor item, or stops when the cursor ran off the end. */
    private void playOrStop() {
        if (playlist != null && playlist.getCurrentItem() != null) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Starts preparing item {@code index} of the playlist; it plays once prepared. */
    private void play(int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The previous player is released before the new one is made, so only one MediaPlayer
        // exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Set before prepareAsync, so the screens see Preparing while the track loads; the
        // notification stays as it was.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.COMPLETED);
                }
                // After completion the cursor has moved on, and playOrStop stops the service when
                // no item is left there.
                playOrStop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        try {
            openDataSource(player, item);
            player.prepareAsync();
        } catch (Exception e) {
            // A bad URL or a missing asset throws here at once and takes the same path as a player
            // error.
            fail();
        }
    }

    /**
     * The one place that decides where a track's audio comes from: an asset under the playlist's
     * folder, else the cached copy of a remote track, or else the item's URL.
     */
    private void openDataSource(MediaPlayer player, AudioItem item) throws IOException {
        if (!item.isAsset()) {
            String cached = AudioCacheService.getCachedPath(this, item.url);
            // true only when a remote track has no cached copy, in which case it plays from
            // item.url.
            streaming = cached == null;
            player.setDataSource(streaming ? item.url : cached);
            return;
        }
        streaming = false;
        String folder = playlist.folder;
        // With folder "songs" and url "a.mp3" the asset opened is songs/a.mp3. A null or empty
        // folder uses the URL itself as the asset path.
        AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        // setDataSource(AssetFileDescriptor) exists from API 24 on.
        if (Build.VERSION.SDK_INT >= 24) {
            player.setDataSource(fd);
        } else {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        // The player holds its own duplicate of the descriptor once setDataSource returns, so this
        // one can be closed right away.
        fd.close();
    }

    /**
     * Stops on a track that can't be played and reports it. The error comes after the Stopped
     * state, because the screens answer Stopped by clearing the title that shows the message.
     */
    private void fail() {
        stop();
        broadcast(new Intent(P + "broadcast.ERROR")
                .putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.audio_error_unable_to_play)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; the service stays alive while screens are still bound
        // to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE is always STREAM's ordinal, whatever the source of the track.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
        if (newState == PlaybackState.Playing) {
            showNotification();
        } else if (newState != PlaybackState.Preparing) {
            notificationManager().cancel(NOTIFICATION_ID);
        }
    }

    private void broadcast(Intent intent) {
        // The default category is added to every broadcast, so only receivers whose filters list
        // CATEGORY_DEFAULT match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Shows the now-playing notification; a tap opens the screen that owns the playlist. */
    private void showNotification() {
        // The playlist id is used as the class name of the screen to open; without an id no
        // notification is shown.
        String screen = playlist == null ? null : playlist.id;
        if (screen == null) {
            return;
        }
        NotificationManager manager = notificationManager();
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists only updates it, so repeating this on every
            // show has no further effect.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent().setClassName(this, screen).putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        // Marked ongoing, so the user can't swipe the notification away while a track plays.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(tap)
                .setOngoing(true)
                .build());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}

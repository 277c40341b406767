/*
 * Runs a playlist screen: it lists tracks in a RecyclerView, drives playback through a bound
 * AudioService, and tracks downloads and pins through a bound AudioCacheService. onStart binds
 * both services and registers local receivers for playback, ringtone and playlist-manager
 * broadcasts, and onStop saves, cancels, unbinds and unregisters in the reverse direction. The
 * playlist is built straight from resource arrays, or, when it is expandable, loaded, expanded and
 * saved by Audio369938_PlaylistManager, whose broadcasts replace the playlist field and may hand
 * it to the service. Shuffle and repeat modes live in shared preferences and are copied onto both
 * this screen's list and the service's list. Context-menu groups lead to setting a ringtone,
 * notification or alarm sound through storage and write-settings permission steps, to sharing, to
 * cache actions, and to a track-info dialog whose loaders report back through showTrackInfo.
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

import com.lanterio.lagu.daerah.papua.lengkap.CacheItem.CacheState;
import com.lanterio.lagu.daerah.papua.lengkap.Playlist.AdvanceReason;
import com.lanterio.lagu.daerah.papua.lengkap.Playlist.CreationMode;
import com.lanterio.lagu.daerah.papua.lengkap.Playlist.PlaylistBuilder;
import com.lanterio.lagu.daerah.papua.lengkap.Playlist.RepeatMode;
import com.lanterio.lagu.daerah.papua.lengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener for PlaylistAdapter rows. All routing therefore happens in onClick,
 * onItemClick, onCreateContextMenu and onContextItemSelected below.
 */
public class Audio369938 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass that reconciles the cache service's record for each playlist URL with the
     * files on disk and with what the player is doing. It returns a Boolean telling onPostExecute
     * whether any record changed, so the list is redrawn only when something did. Its activity
     * field must be set before execute(), as the cacheConnection callback does, and onStop cancels
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object params[])
        {
            // Set whenever setFlag or setStatus is called. A pass that changes nothing leaves the
            // adapter untouched.
            boolean changed = false;
            if(activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once, so every entry in this pass is judged against the
                // same values.
                boolean pinningEnabled = CacheSettings.isPinningEnabled();
                boolean queueingEnabled = CacheSettings.isQueueingEnabled();
                int i = 0;
                if(activity.audioService != null)
                {
                    // Whether the bound service is playing this screen's playlist. When it is not,
                    // the comparison track is AudioItem.empty(), and the playback branch below
                    // needs playingThisPlaylist anyway, so no entry takes its state from the service.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    int itemCount;
                    if(playingThisPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    itemCount = activity.playlist.size();
                    // isCancelled() is checked for every entry, so onStop's cancel(true) ends the
                    // pass between items instead of after the whole list.
                    for(; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(activity.cacheService.contains(url))
                            {
                                CacheItem cacheitem = activity.cacheService.getItem(url);
                                // A pinned entry keeps its pin only while pinning is enabled and
                                // its named file exists under the cache path; otherwise the flag
                                // is cleared. Example: a pinned entry whose fileName is empty
                                // loses its flag even with pinning enabled.
                                if(cacheitem.pinned)
                                {
                                    if(!pinningEnabled || activity.cacheService == null || cacheitem.fileName == null || cacheitem.fileName.length() <= 0 || !(new File(activity.cacheService.getFilePath(cacheitem.fileName))).exists())
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.state == CacheState.DOWNLOADED)
                                {
                                    boolean fileAvailable;
                                    if(pinningEnabled && activity.cacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheitem.fileName))).exists())
                                    {
                                        fileAvailable = true;
                                    } else
                                    {
                                        fileAvailable = false;
                                    }
                                    if(fileAvailable)
                                        activity.cacheService.setFlag(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    changed = true;
                                }
                                // The state comes from cacheitem as it was fetched at the top of
                                // this entry.
                                CacheState cachestate = cacheitem.state;
                                // With queueing enabled, a QUEUED entry is passed to downloadFile,
                                // but only when the item is downloadable and not a live stream.
                                if(queueingEnabled && cachestate == CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.url);
                                } else
                                if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
                                {
                                    activity.cacheService.setStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other service state the
                            // record stays as the steps above left it.
                            if(playingThisPlaylist && isCurrent)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    CacheState playingState;
                                    if(activity.audioService.isStreaming())
                                        playingState = CacheState.STREAMING;
                                    else
                                        playingState = CacheState.PLAYING;
                                    activity.cacheService.setStatus(url, playingState);
                                    changed = true;
                                } else
                                if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else
                {
                    // Without a bound audio service, only the pin and download checks run, and no
                    // playback state is written.
                    int itemCount = activity.playlist.size();
                    for(int l = 0; l < itemCount && !isCancelled(); l++)
                    {
                        AudioItem item = activity.playlist.getItem(l);
                        if(item != null)
                        {
                            String url = item.url;
                            if(activity.cacheService.contains(url))
                            {
                                CacheItem cacheitem = activity.cacheService.getItem(url);
                                if(cacheitem.pinned)
                                {
                                    if(!pinningEnabled || activity.cacheService == null || cacheitem.fileName == null || cacheitem.fileName.length() <= 0 || !(new File(activity.cacheService.getFilePath(cacheitem.fileName))).exists())
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.state == CacheState.DOWNLOADED)
                                {
                                    boolean fileAvailable;
                                    if(pinningEnabled && activity.cacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheitem.fileName))).exists())
                                    {
                                        fileAvailable = true;
                                    } else
                                    {
                                        fileAvailable = false;
                                    }
                                    if(fileAvailable)
                                        activity.cacheService.setFlag(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            } else
            if(activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed, because the raw AsyncTask hands its result to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread. A cancelled task, or a pass with no changes, leaves the
            // adapter alone; otherwise the whole list is rebound with notifyDataSetChanged.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Assigned by the cacheConnection callback before execute(). doInBackground reads the
         * playlist and both services through it.
         */
        Audio369938 activity;
    }

    /**
     * Registered in onStart for the SetRingtoneService result and error actions and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace this screen's playlist
     * with the manager's current one; NOT_LOADED starts an expansion from the resource arrays;
     * ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean handToService = true;
                RepeatMode repeatmode;
                ShuffleMode shufflemode;
                Playlist loadedPlaylist;
                // The new list goes to the service only when the service has no playlist or
                // already holds this screen's list, so a service playing another list keeps it.
                // The test runs before playlist is replaced, so it compares against the old list.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    handToService = false;

                // The modes come from preferences through getRepeatMode and getShuffleMode. The
                // user's current choice therefore overrides whatever modes the loaded list
                // carried.
                repeatmode = getRepeatMode();
                shufflemode = getShuffleMode();
                loadedPlaylist = Audio369938_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // syncServicePlaylist keeps the service's current track when both lists are
                    // the same; it runs after playlist already points at the loaded list.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path saves here. The EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist put on its request.
                    savePlaylist();
                    if(handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // When the service is paused on this list, the time label is held still
                    // instead of blinking.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
            } else
            if("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean handToService = true;
                RepeatMode repeatmode;
                ShuffleMode shufflemode;
                Playlist expandedPlaylist;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    handToService = false;

                repeatmode = getRepeatMode();
                shufflemode = getShuffleMode();
                expandedPlaylist = Audio369938_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            } else
            if(!"com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a LoadStatus
                    // constant.
                    LoadStatus status = LoadStatus.valueOf(statusName);
                    switch(status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    // Only an expansion failure has visible state to undo, namely the refresh
                    // spinner started by expandPlaylist.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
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
     * Mirrors the audio service's broadcasts onto the controls. Every action is ignored unless the
     * service is playing this screen's playlist, so playback of another list never moves this seek
     * bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isPlayingThisPlaylist())
            {
                if("com.lanterio.lagu.daerah.papua.lengkap.broadcast.STATE_CHANGED".equals(action))
                {
                    RecyclerView.Adapter adapter;
                    String state = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.STATE");
                    intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw NullPointerException, and an
                    // unknown name throws IllegalArgumentException.
                    switch(AudioService.PlaybackState.valueOf(state))
                    {
                    // Preparing shows the pause button, refreshes the title from the service, and
                    // blinks the time label at 0:00 until playback starts.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        startBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // onStop clears seekBar, so it may need to be looked up again before being
                    // reset.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startBlink();
                        // The title is blanked unless it already shows the no-track text, which is
                        // left visible.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing does a full refresh through updatePlayerUi, which also restarts the
                    // position polling.
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        startBlink();
                        break;

                    // Paused shows the play button and stops the blink timer.
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkTimer != null)
                            blinkTimer.stop();
                        break;

                    default:
                        break;
                    }
                    // After any state change the rows are redrawn so they follow the new playback
                    // state.
                    adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                if("com.lanterio.lagu.daerah.papua.lengkap.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // The position defaults to 0 and is applied directly as seek bar progress.
                        // The bar's maximum was set from getDuration in updatePlayerUi.
                        int position = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else
                if("com.lanterio.lagu.daerah.papua.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string. A non-empty text is
                    // blanked while the service is stopped, unless the title already shows
                    // no-track.
                    if(nowPlayingText != null && nowPlayingText.length() != 0)
                    {
                        if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    } else
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else
                if(!"com.lanterio.lagu.daerah.papua.lengkap.broadcast.TRACK_CHANGED".equals(action) && "com.lanterio.lagu.daerah.papua.lengkap.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                        setTrackTitle(errorMessage);
                    return;
                }
            }
        }
    }


    /**
     * Sets field defaults and builds the two service connections and the two Runnables once per
     * activity instance. The value -1 stands for none in the permission request, the pending track
     * and the autoplay index.
     */
    public Audio369938()
    {
        appNameResId = -1;
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both colors start equal. applyToolbarColors, called at the end of onCreate and from
        // onToolbarSwatchReady, replaces them.
        selectedColor = 0xdfffffff;
        unselectedColor = 0xdfffffff;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        // An activity is constructed on the main thread, so Runnables posted to this Handler run
        // there.
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        // On connect, the service reference is taken from the binder, the controls are refreshed,
        // and the two playlists are reconciled before any pending autoplay runs.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // If get() yields null, audioService stays null and the playlist steps below are
                // skipped.
                audioService = (AudioService)((ServiceBinder)ibinder).service.get();
                serviceBound = true;
                updatePlayerUi();
                if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if(blinkTimer != null)
                        blinkTimer.stop();
                }
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service that already holds this same list, non-empty, wins: the screen
                    // adopts the service's instance, so the current index and order match what is
                    // playing. An empty or missing service list is replaced by this screen's list.
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // A service holding a different non-empty list is left as it is.
                        if(playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(playlistadapter != null)
                                playlistadapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An AutoPlayTrack from the launching intent takes priority over
                    // autoPlayPending, and each is consumed once. Example: AutoPlayTrack 3 plays
                    // row 3 and then resets to -1.
                    if(autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if(autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        };
        // On connect, the cache service is switched to audio_cache.dat and given this screen's own
        // cache file name through mergeAndDelete. A fresh CacheSyncTask then reconciles the
        // records.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).service.get();
                cacheBound = true;
                cacheService.changeFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio369938_cache.dat");
                // A new task for each connection, because an AsyncTask instance can execute only
                // once.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio369938.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                boundCacheRef = null;
            }

        };
        // Each tick flips the current-time label. blinkVisible holds the visibility this tick
        // applies and is inverted for the next tick.
        blinkTimer = new BlinkController(new Runnable() {

            @Override
            public final void run()
            {
                if(currentTimeView != null)
                {
                    // INVISIBLE rather than GONE, so the time label keeps its space and the
                    // controls do not shift while it blinks.
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // Reads the service position into the seek bar and time label, then reposts itself every
        // 1000 ms while the service is playing. Once playback stops the chain ends, until
        // updatePlayerUi posts it again.
        progressRunnable = new Runnable() {
            @Override
            public final void run()
            {
                if(audioService != null)
                {
                    if(seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();
                        // -1 means the service has no position, so the label shows 0:00.
                        if(position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
            }
        };
    }

    /**
     * Builds the share text for one item: the title followed by a parenthesised list of the
     * non-empty artist, album and year, then the URL when hasShareableUrl is true, all wrapped in
     * the listening_to string. Example: title Song, album Live, no artist or year gives Song
     * (Live). With no title, the bare URL is used; with neither, the format receives an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String text = "";
        if(audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // The parentheses appear only when at least one of artist, album or year is
                // present; otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    StringBuilder stringbuilder;
                    if (hasArtist) {
                        String withArtist = text + artist;
                        if (hasAlbum) {
                            text = withArtist + ", " + album;
                        } else {
                            text = withArtist;
                        }

                        if (hasYear) {
                            stringbuilder = new StringBuilder();
                            text = stringbuilder.append(text).append(", ").append(year).toString();
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            stringbuilder = new StringBuilder();
                            text = stringbuilder.append(text).append(year).toString();
                        }
                    } else {
                        String withAlbum = text + album;
                        if (hasYear) {
                            stringbuilder = new StringBuilder();
                            text = stringbuilder.append(withAlbum).append(", ").append(year).toString();
                        } else {
                            text = withAlbum;
                        }
                    }
                    text = text + ")";
                } else {
                    text = title;
                }

                // The URL is appended only in the titled branch. An item with no title already
                // uses its URL as the whole text.
                if (audioitem.hasShareableUrl()) {
                    String prefix;
                    if (text.length() > 0) {
                        prefix = text + " ";
                    } else {
                        prefix = text;
                    }

                    text = prefix + audioitem.url;
                }
            } else {
                String url = audioitem.url;
                if (url != null && url.length() > 0) {
                    text = audioitem.url;
                }
            }
        }
        // The result is always the listening_to format applied to text, even when text is empty.
        return getString(R.string.listening_to, text);
    }
    /**
     * Storage step of setting a sound. type is the context-menu group (1 ringtone, 2 notification,
     * 3 alarm) and also the permission request code, so onRequestPermissionsResult can map the
     * answer back. With storage permission already granted, the sound is set at once and the
     * pending state is cleared.
     */
    private void requestStorageAndSave(final int type, final int track)
    {
        permissionRequestCode = type;
        pendingTrackIndex = track;
        // A result other than PERMISSION_GRANTED means storage access still has to be asked
        // for. The pending type and track stay stored until the answer arrives.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the system request is made only after the user
            // confirms the explanation dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        // Any other button clears the pending request, so a later permission result
                        // or settings return does not replay it.
                        case DialogInterface.BUTTON_POSITIVE:
                            // permissionRequestCode still holds type here, so the result arrives
                            // under the same sound type.
                            ActivityCompat.requestPermissions(Audio369938.this, (new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }), permissionRequestCode);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else
            {
                // With no rationale needed, the system dialog is shown directly, and
                // onRequestPermissionsResult finishes the job.
                ActivityCompat.requestPermissions(this, (new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }), type);
            }
        } else
        {
            // A type outside 1 to 3 sets nothing but still clears the pending state.
            switch(type)
            {
            default:
                break;

            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio369938_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.action.LOAD", null, this, Audio369938_PlaylistManager.class);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", "Audio369938_playlist.json");
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Fills the track-info fields from an item and its stream metadata and opens the info dialog
     * (id 2) in place of the progress dialog (id 3). The work is posted to handler, so it runs on
     * the main thread whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // The pending item and task are cleared first, so a later cancel of the progress dialog
        // finds no task to cancel.
        trackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // Stream metadata puts the stream's song title under the item title, after a
                    // blank line, and builds a status block. Null or ShoutcastMetadata.empty()
                    // gives the item title alone and no status block.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {

                        String lineSeparator = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = new StringBuilder().append(item.title).append(lineSeparator).append(lineSeparator).append(metadata.getSongTitle()).toString();
                        else
                            trackInfoTitle = item.title;
                        // Online or offline depends on streamStatus being non-zero. Each count
                        // fills its own format string on its own line: current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = new StringBuilder().append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(metadata.peakListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(metadata.maxListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(metadata.bitrate)
                        })).toString();
                    } else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // dialog views.
                    showDialog(2);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /** Helper step: the pending track-info item and task are done with (not the refresh spinner). */
    void stopRefreshing() { trackInfoTask = null; trackInfoItem = null; }

    /** Helper step: the info dialog opens scrolled to the top. */
    void hideLoadingState() { trackInfoScrollY = 0; }

    /** Helper step: nothing extra, as showDialog(2) fills the views in onPrepareDialog. */
    void updateTrackInfoViews() { }

    /**
     * Shuffle on tints the icon with selectedColor and keeps its current drawable. Every other
     * mode resets the drawable and uses unselectedColor.
     */
    private void updateShuffleIcon(ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
            switch(shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imagebutton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Applies a shuffle mode to this screen's playlist, then to the service's playlist, the icon
     * and the PLAYLIST_MODE preference, which getShuffleMode reads back. A non-empty msg is shown
     * as a toast.
     */
    private void setShuffleMode(ShuffleMode shufflemode, String msg)
    {
        Playlist servicePlaylist = null;
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if(shufflemode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            // The service list is reshuffled only when hasSameOrder reports that its order differs
            // from this screen's freshly shuffled list, or when this screen has no list.
            if(shufflemode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // The enum name is stored, so getShuffleMode can restore it with valueOf.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with
     * selectedColor; OFF and any other value get the plain drawable with unselectedColor.
     */
    private void updateRepeatIcon(RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Repeat reaches the service through setRepeatMode rather than by editing its playlist.
     * REPEAT_MODE in preferences is what getRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode repeatmode, String msg)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * A single listener serves both OK and Cancel and tells them apart by the which argument. Back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this screen's list. Example: with another list playing, playing is true but
     * this screen still shows play.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URL or for the URL that trackInfoUnavailable last recorded, so a stream
     * that failed is not queried again.
     */
    private boolean isNewTrackInfo(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Write-settings step, used when canWriteSettings is false. After the user confirms, the
     * system settings screen opens with request code 50, and onActivityResult then continues into
     * requestStorageAndSave with the stored type and track.
     */
    private void requestWriteSettingsAndSave(final int type, final int track)
    {
        permissionRequestCode = type;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI opens the write-settings page for this app in particular.
                    intent.setData(Uri.parse("package:com.lanterio.lagu.daerah.papua.lengkap"));
                    startActivityForResult(intent, 50);
                    return;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Hands the new playlist to the service, keeping the playing track current when both lists match
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list nothing happens. Otherwise the service ends up holding
        // newPlaylist, unless the early return below is taken.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.beginSync();
                // When the service list does not match the playlist field, the current index is
                // carried over. It is taken from the service list when that list's item at the
                // index is the service's current item; otherwise it is searched for in
                // newPlaylist, first by item and then by URL.
                if(!servicePlaylist.matches(playlist))
                {
                    // A service playing a different playlist is left untouched, and newPlaylist is
                    // not handed over.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            index = newPlaylist.indexOf(audioitem);
                            if(index == -1)
                                index = newPlaylist.indexOf(audioitem.url);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1 when the item was not found,
                    // leaves newPlaylist's own current index unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the new list, so savePlaybackState
                // records what the service is actually doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * A color of -1 means none was supplied. selectedColor then comes from the toolbar theme's
     * primary color, or keeps its previous value if the theme attribute is absent. unselectedColor
     * is the theme's inactive variant of selectedColor, or equal to it. The main controls get
     * selectedColor; shuffle and repeat start at unselectedColor until their update methods tint
     * them.
     */
    private void applyToolbarColors(int color)
    {
        int toolbar_theme;
        if(color == -1)
        {
            toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbar_theme != 0)
            {
                selectedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme));
                color = selectedColor;
            }
        } else
        {
            selectedColor = color;
        }
        // This default applies when the toolbar theme attribute resolves to 0.
        unselectedColor = selectedColor;
        toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbar_theme != 0)
            unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme), selectedColor);
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null)
            playIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null)
            pauseIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(selectedColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setTextColor(selectedColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if(prevIcon != null)
            prevIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if(nextIcon != null)
            nextIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null)
            shuffleIcon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null)
            repeatIcon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setTextColor(selectedColor);
    }

    /**
     * Final step of setting a sound. It checks that external storage is mounted, that the track
     * exists and is not a live stream, and that a ringtone has a phone, then hands the item and
     * the playlist folder to SetRingtoneService. Each failed check shows a long toast.
     */
    private void setAsSound(int track, int soundType)
    {
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                    getSoundTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if(playlist != null)
        {
            // An invalid index, including -1 from a cleared pending track, leaves audioItem null
            // and shows the could-not-get-item toast.
            if(playlist.isValidIndex(track))
                audioItem = playlist.getItem(track);
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                            getSoundTypeName(soundType)
                    }), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones need telephony. Notification and alarm sounds are allowed on
                // devices without a phone.
                if(hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to the label used in the error toasts. Any type other than these
     * three throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        if(soundType != RingtoneManager.TYPE_ALARM)
        {
            switch(soundType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Marks index as current, hands the whole playlist to the service, and starts it with the play
     * action and TRACK_INDEX. If the service is not yet bound, it is bound with the same intent
     * and onServiceConnected refreshes the UI; otherwise the UI is refreshed now. Nothing starts
     * when the adapter has no item at index or the service is null.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem audioitem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
            audioitem = ((PlaylistAdapter)adapter).getItem(index);
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updatePlayerUi();
                return;
            }
        }
    }

    /**
     * Returns audio_event: the lowercased word followed by the suffix.
     */
    private static String getEventName()
    {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * statusText keeps the last title even when the view is missing. onSaveInstanceState saves it,
     * and several checks compare it with the no_track string.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Builds a playlist shell with the current modes and this class name as its id, stores it in
     * the manager's static slot, and asks the manager to fill it from the four resource arrays and
     * save it afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369938_PlaylistManager.class);
        PlaylistBuilder playlistbuilder = new PlaylistBuilder(this);
        playlistbuilder.storageKey = "Audio369938/playlist_837028_495624_369938";
        playlistbuilder.creationMode = CreationMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.id = getClass().getName();
        // The shell is stored before startService is called.
        Audio369938_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369938_track_files);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369938_track_titles);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369938_track_descriptions);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369938_track_types);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", "Audio369938_playlist.json");
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll row, then runs any pending autoplay once the service is bound.
     */
    private void refreshTrackList()
    {
        if(recyclerView == null)
            return;
        PlaylistAdapter playlistadapter;
        if(recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369938);
            recyclerView.setAdapter(adapter);
        } else
        {
            playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            // listIndex is the first fully visible row that savePlaybackState wrote, or 0 if
            // nothing was saved.
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only while the service is preparing, or when it is paused on a
                // different list, because && binds tighter than ||. Example: paused on this same
                // list, the track is not restarted.
                if(audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // autoPlayTrack is cleared whether or not the track was played, so it is tried
                // only once.
                autoPlayTrack = -1;
            } else
            if(autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            } else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes under a fixed file name. Scroll and track state go to
     * getPreferences instead, which is keyed by this activity's class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.lanterio.lagu.daerah.papua.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference wins. Its default is OFF's name, so with a preferences object the result is
     * never null and the fallbacks below run only if getPrefs returns null. A stored string that
     * is not a constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        RepeatMode repeatmode = null;
        if(sharedpreferences != null)
            repeatmode = RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if(repeatmode == null)
            if(playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, then
     * the fallbacks only when no preferences object exists.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        ShuffleMode shufflemode = null;
        if(sharedpreferences != null)
            shufflemode = ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if(shufflemode == null)
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index when a playlist exists. onPause and the refresh menu action
     * call it.
     */
    private void savePlaybackState()
    {
        if(layoutManager == null) {
            return;
        }

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example with an empty list.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == -1)
            listIndex = 0;
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches. Most UI
     * updates and all receiver handling depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS became a special permission in Android 6.0 (M). Earlier versions grant it at
     * install, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // Treats a missing TelephonyManager as a phone. A device reporting PHONE_TYPE_NONE has none.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view, which serves as the spinner. If the menu does not exist
     * yet, progressStartPending is set and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        boolean startPending = true;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        }
        progressStartPending = startPending;
    }

    /**
     * Also clears the pending flag, so a menu created later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    /**
     * Refreshes all controls from the service. When the service holds this list, the seek bar is
     * enabled with its maximum and position from the service, the title is filled if empty or
     * no-track, and polling starts while it plays. Otherwise everything resets to 0:00 and
     * no-track, the time label blinks, and the rows are redrawn.
     */
    private void updatePlayerUi()
    {
        // Looked up on every call, because onStop clears seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                String currentText = "";
                String totalText = "0:00";
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // A real title already on screen is kept. The service text replaces only a
                    // missing or no-track title.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    int duration = audioService.getDuration();
                    // A duration of -1 leaves the total at 0:00.
                    if(duration != -1)
                        totalText = TimeFormatter.format(duration);
                    setTotalTimeText(totalText);
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. A user drag seeks the service only while
                // it plays this list, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                // The buttons follow whether the service is playing now.
                updatePlayButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                // The rows are redrawn to match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the playlist field in the manager's static slot and asks the manager to write it to
     * Audio369938_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.action.SAVE", null, this, Audio369938_PlaylistManager.class);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", "Audio369938_playlist.json");
        Audio369938_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs currentTimeView already cached, usually by setCurrentTimeText. The label is made
     * visible as the blink begins.
     */
    private void startBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        } else
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Each entry's group id is its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and its item id is the row; onContextItemSelected reads both back. The ringtone entry also
     * requires a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if(audioitem != null)
            {
                // Only an existing item gets the info entry. The sound and share entries are still
                // added without one.
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled && hasPhone())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio369938_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. resultCode is not used; the
     * permission is checked directly. If it is granted and a request is pending, the storage step
     * continues; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageAndSave(permissionRequestCode, pendingTrackIndex);
            } else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop go to the service as intent
     * actions. Previous and next go to the service only while it plays this list; otherwise they
     * just move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            ShuffleMode shufflemode = null;
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // Play always hands this screen's playlist to the service first, so pressing
                    // play here takes over from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
                    int trackIndex;
                    // With no playlist, track 0 is requested.
                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if(id == R.id.pause)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass()));
            } else
            if(id == R.id.stop)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass()));
            } else
            if(id == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPrevAction(), (Uri)null, this, audioService.getClass()));
                else
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), (Uri)null, this, audioService.getClass()));
                else
                if(playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if(adapter1 != null)
                        adapter1.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.indicator_shuffle)
            {
                String message;
                // A toggle: any mode other than SEQUENTIAL turns shuffle off.
                if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    shufflemode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else
                {
                    shufflemode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shufflemode, message);
            } else
            if(id == R.id.indicator_repeat)
            {
                RepeatMode repeatmode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
                switch(repeatmode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row and the group id is the action. An id of -1 goes to the superclass.
     * Groups 1 to 3 set a sound, 4 shares, 6 opens the track-info progress dialog, and 11 to 19
     * are cache and playback actions. A known group whose checks fail breaks out and still returns
     * true at the end; only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        Intent intent;
        int positionReset;
        AudioItem audioItem;
        int id = menuitem.getItemId();
        if(id != -1) {
            int groupId = menuitem.getGroupId();
            if(groupId != 6) {
                intent = null;
                positionReset = 0;
                switch (groupId) {
                    default:
                        return super.onContextItemSelected(menuitem);

                    case 1:
                        if (ringtoneMenuEnabled) {
                            // Where writing settings is already allowed, the flow goes straight to
                            // the storage step; otherwise it asks for write-settings first.
                            if (canWriteSettings()) {
                                requestStorageAndSave(1, id);
                            } else {
                                requestWriteSettingsAndSave(1, id);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSave(2, id);
                            } else {
                                requestWriteSettingsAndSave(2, id);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSave(3, id);
                            } else {
                                requestWriteSettingsAndSave(3, id);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (!shareMenuEnabled) {
                            break;
                        }
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                // The fallback is the same listening_to format with the app name.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{
                                            AppLabels.getAppName(this, appNameResId)
                                    });
                                }
                                Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                                intent = shareIntent;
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
                        break;
                    // Download and play: a play PendingIntent for this row is handed to the cache
                    // download as its autoplay intent. It carries the playlist id, the manager's
                    // action prefix, the title, and a second PendingIntent that reloads the saved
                    // playlist.
                    case 11:
                        if (playlist == null) {
                            break;
                        }
                        AudioItem audioitem = playlist.getItem(id);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                            // With flags 0, an existing PendingIntent with an equal intent and
                            // request code would be reused with its old extras. Each PendingIntent
                            // here therefore gets a fresh code from IdGenerator.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioitem.title;
                            intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", id);
                            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio369938_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TITLE", title);
                            Intent loadIntent = Audio369938_PlaylistManager.createLoadIntent(this, "Audio369938_playlist.json");
                            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingintent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingintent != null) {
                                // With the cache service bound, it is called directly; otherwise
                                // the same request is sent as an intent, which also starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.download(audioitem.url, false, true, pendingintent);
                                } else {
                                    Intent downloadIntent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", audioitem.url);
                                    downloadIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY_INTENT", pendingintent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        break;

                    // Download only, under the same downloadable and not-live checks, with
                    // AUTOPLAY false in the intent fallback.
                    case 12:
                        if (playlist == null) {
                            break;
                        }
                        audioItem = playlist.getItem(id);
                        if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                            break;
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        } else {
                            intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;

                    // Cancelling needs a bound cache service; there is no intent fallback.
                    case 13:
                        if (playlist == null || cacheService == null) {
                            break;
                        }
                        audioItem = playlist.getItem(id);
                        if (audioItem == null)
                            break;
                        cacheService.cancelDownload(audioItem.url);
                        return true;

                    // Both groups play the row, in the same way as a tap.
                    case 14:
                    case 15:
                        playTrack(id);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    // Pause applies only when the service is playing this list and the row is its
                    // current track.
                    case 16:
                        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)) {
                            break;
                        }
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                        return true;

                    // Stop uses the same guard as pause: this list and the current row only.
                    case 17:
                        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)) {
                            break;
                        }
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                        return true;

                    // Resets the saved position. When this row is playing here, the service seeks
                    // to 0 and the row's cache value is set to 0; otherwise only the cache value
                    // is reset, which needs the cache service. Example: row not current and cache
                    // service bound, so only the cache value resets. The rows are then redrawn.
                    case 18:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setCacheValue(playlist.getUrlAt(id), 0);
                                positionReset = 1;
                            } else if (cacheService != null) {
                                cacheService.setCacheValue(playlist.getUrlAt(id), 0);
                                positionReset = 1;
                            }
                            if (positionReset != 0) {
                                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                                if (adapter1 != null) {
                                    adapter1.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    case 19:
                        if (playlist == null) {
                            break;
                        }
                        audioItem = playlist.getItem(id);
                        if (audioItem == null)
                            break;
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.url);
                        } else {
                            intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        return true;
                }
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * Builds the controls, restores the saved dialog and title state, then loads the playlist. An
     * expandable list goes through the manager, any other list is built directly from resources,
     * and if the manager is already busy the screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369938_activity_title);
        // The controls stub is inflated before any control is looked up, since the buttons live in
        // that layout. setInflatedId(View.NO_ID) keeps the inflated root's own id, so
        // music_controls can still be found in onToolbarSwatchReady.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; -1 marks it as not yet known.
        if(appNameResId == -1)
            appNameResId = AppLabels.getAppNameResId(this);
        boolean trackInfoPending;
        Intent intent;
        if(bundle != null)
        {
            // trackInfoPending becomes true when a track info dialog was showing or a fetch was in progress.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            // Restores a spinner that was requested before the menu existed, so
            // onCreateOptionsMenu can start it.
            progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }
        intent = getIntent();
        if(intent != null)
        {
            // -1 means no autoplay. onServiceConnected or refreshTrackList plays the track once
            // both a service and a list exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle a load starts now; otherwise its pending broadcast will deliver
        // the list.
        if(!Audio369938_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369938_track_types, R.array.Audio369938_track_files);
            if(playlistExpandable)
            {
                long maxAge = 0L;
                needRefreshAction = true;
                // maxAge stays 0 when a track-info dialog is being restored, and is 86400000 ms
                // otherwise.
                if(!showingTrackInfo && !trackInfoPending)
                    maxAge = 86400000L;
                loadPlaylist(maxAge);
            } else
            {
                // A list that is not expandable is built synchronously from the four arrays,
                // without the manager.
                PlaylistBuilder playlistbuilder = new PlaylistBuilder(this);
                playlistbuilder.storageKey = "Audio369938/playlist_837028_495624_369938";
                PlaylistBuilder resourceBuilder = playlistbuilder.fromResources(this, R.array.Audio369938_track_files, R.array.Audio369938_track_titles, R.array.Audio369938_track_descriptions, R.array.Audio369938_track_types);
                resourceBuilder.creationMode = CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else
        {
            // After a restore, the bundle has already supplied these flags.
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369938_track_types, R.array.Audio369938_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio369938_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 holds the info layout, which onPrepareDialog fills. Dialog 3 is the indeterminate
     * progress dialog shown while info loads. Closing dialog 2 by OK or cancel clears
     * showingTrackInfo, so a recreated screen does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancel stops the loader and removes dialog 3, so the next request builds a
                    // fresh one.
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is forced onto the toolbar when enabled and removed otherwise. The refresh item exists
     * only when needRefreshAction is set; its MenuItem is kept so the spinner can be started,
     * including one requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressStartPending)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running loader is cancelled, so it cannot report to a destroyed screen.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            // Scrolls to the current track, or explains by toast that there is none.
            if(playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before reloading, so refreshTrackList comes back to it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The three repeat entries apply only when a playlist exists; otherwise the superclass
        // receives the item.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
        {
            String shareText = "";
            // Prefers the service's now-playing text plus its current item's URL. If the service
            // has no track, the list's current item is used, and the app name is the last
            // fallback.
            if(audioService != null && audioService.hasTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, new Object[] {
                        nowPlayingText
                    });
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.hasShareableUrl())
                {
                    if(shareText.length() > 0)
                        shareText = (new StringBuilder()).append(shareText).append(" ").toString();
                    shareText = (new StringBuilder()).append(shareText).append(audioitem.url).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] {
                    AppLabels.getAppName(this, appNameResId)
                });
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        }

        // handled stays false for both shuffle entries, so the superclass also receives them after
        // the mode is set.
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    protected void onPause()
    {
        // The scroll row and current track are saved each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including after rotation. For dialog 2 it copies
     * the fields into the views and hides each empty section together with its heading and
     * divider. For dialog 3 it starts the loader that matches the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textview != null)
                    textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if(artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if(artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if(artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if(artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if(albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if(albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if(albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if(albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if(yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if(yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if(yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if(yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if(shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if(shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if(shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descHeadingView != null)
                        descHeadingView.setVisibility(View.VISIBLE);
                    if(descLineView != null)
                        descLineView.setVisibility(View.VISIBLE);
                    if(descTextView != null)
                    {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null)
                        {
                            // Posted, so the saved offset is applied after layout has measured the
                            // new text; ScrollView clamps a scroll to the child's current height.
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else
                {
                    if(descHeadingView != null)
                        descHeadingView.setVisibility(View.GONE);
                    if(descLineView != null)
                        descLineView.setVisibility(View.GONE);
                    if(descTextView != null)
                        descTextView.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            final AudioItem audioitem = trackInfoItem;
            if(audioitem != null)
            {
                // A live stream is queried remotely for stream metadata unless this URL failed
                // before, in which case the dialog opens without metadata.
                if(audioitem.type.isLiveStream())
                {
                    if(isNewTrackInfo(audioitem.url))
                    {
                        trackInfoItem = audioitem;
                        MetadataLoader.MetadataLoaderListener metadataloaderlistener = new MetadataLoader.MetadataLoaderListener() {

                            public final void trackInfoReady(String url, ShoutcastMetadata shoutcastmetadata)
                            {
                                showTrackInfo(audioitem, shoutcastmetadata);
                            }

                            public final void trackInfoUnavailable(String url)
                            {
                                // Remembered, so the next request for this stream skips the
                                // network fetch.
                                lastBadHtml = url;
                                showTrackInfo(audioitem, ShoutcastMetadata.empty());
                            }

                        };
                        RemoteTrackInfoLoader remoteloader = new RemoteTrackInfoLoader(metadataloaderlistener);
                        trackInfoTask = remoteloader;
                        remoteloader.execute(new String[] {
                            audioitem.url
                        });
                        return;
                    }
                    showTrackInfo(audioitem, ShoutcastMetadata.empty());
                    return;
                }
                trackInfoItem = audioitem;
                MetadataLoader.MetadataLoaderListener metadataloaderlistener = new MetadataLoader.MetadataLoaderListener() {

                    public final void trackInfoReady(String url, ShoutcastMetadata shoutcastmetadata)
                    {
                        showTrackInfo(audioitem, shoutcastmetadata);
                    }

                    public final void trackInfoUnavailable(String url)
                    {
                        showTrackInfo(audioitem, ShoutcastMetadata.empty());
                    }

                };
                // Asset items are opened as an AssetFileDescriptor under the playlist folder; all
                // other items are read by URL with the stream loader.
                if(audioitem.isAsset())
                {
                    AssetTrackInfoLoader assetloader = new AssetTrackInfoLoader(new Audio369938TrackInfoCallback(this, audioitem));
                    trackInfoTask = assetloader;
                    try
                    {
                        String url = audioitem.url;
                        // A recreated screen may not have its playlist back from the manager yet;
                        // its folder is that of the storage key.
                        String folder = playlist != null ? playlist.folder : "Audio369938";
                        // Example: folder Audio369938 and url a.mp3 give Audio369938/a.mp3. A null
                        // or empty folder leaves the URL as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetloader.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // On failure, the pending state is cleared and the dialog opens without
                        // metadata, posted so it runs after this prepare call has returned.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    showTrackInfo(audioitem, ShoutcastMetadata.empty());
                                }

                            });
                        return;
                    }
                }
                StreamTrackInfoLoader streamloader = new StreamTrackInfoLoader(new Audio369938TrackInfoCallback(this, audioitem));
                trackInfoTask = streamloader;
                streamloader.execute(new String[] {
                    audioitem.url
                });
                return;
            }
            // Without a pending item there is nothing to load: the progress dialog is removed and the failure toast shown.
            if(handler != null)
                handler.post(new Audio369938TrackInfoFailedRunnable(this));
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                MenuItem menuitem = submenu.findItem(getShuffleMode() != ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if(menuitem != null)
                    menuitem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null)
            {
                RepeatMode repeatmode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type that requestStorageAndSave used. A granted result sets
     * that sound for pendingTrackIndex, and a denial sets nothing. The pending state is cleared in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Expandable lists are refreshed from the manager's stored status: EXPANDED expands again,
        // and SAVED reloads with 0x5265c00, the same 86400000 ms limit that onCreate uses.
        if(playlistExpandable)
        {
            AdLoader.resume();
            LoadStatus loadstatus = Audio369938_PlaylistManager.getStoredStatus(this);
            if(loadstatus == LoadStatus.EXPANDED)
                expandPlaylist();
            else
            if(loadstatus == LoadStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle1)
    {
        super.onRestoreInstanceState(bundle1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending info item, the last failed stream, the dialog
     * state and scroll offset, the info fields, the spinner flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle1)
    {
        super.onSaveInstanceState(bundle1);
        if(trackInfoItem != null)
            bundle1.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle1.putString("LastBad7Html", lastBadHtml);
        bundle1.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                // The offset is read from the view only while the dialog shows; otherwise none is
                // saved and onCreate falls back to 0.
                trackInfoScrollY = view.getScrollY();
                bundle1.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle1.putString("TrackInfoTitle", trackInfoTitle);
        bundle1.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle1.putString("TrackInfoArtist", trackInfoArtist);
        bundle1.putString("TrackInfoYear", trackInfoYear);
        bundle1.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle1.putString("TrackInfoDescription", trackInfoDescription);
        bundle1.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle1.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle1.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle1.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once and the cache service when it is unbound, registers the three
     * receivers if they are absent, then refreshes the controls. serviceBindRequested prevents a
     * second bind while the first is still pending.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // This intent is used only for binding; bindService does not deliver it to the
            // service's onStartCommand.
            Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.lanterio.lagu.daerah.papua.lengkap.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
        }
        updatePlayerUi();
    }

    /**
     * Mirrors onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services and unregisters the receivers.
     * Cached views are dropped so they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio369938_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Also while the connection is pending or after it was lost.
        if(serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // A color of -1 means there is no swatch, so the controls keep their background.
        // titleColor goes to applyToolbarColors, where -1 falls back to the theme colors.
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain music_controls, recycler and contentAdLayout, since onCreate
        // looks them up.
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 until onCreate resolves it. The share fallbacks use it for the app name.
     */
    int appNameResId;
    /**
     * The pending sound type, 1 to 3, during a permission flow, and -1 otherwise. It also serves
     * as the permission request code.
     */
    private int permissionRequestCode;
    /**
     * The row waiting for a sound to be set; -1 when there is none.
     */
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    private int selectedColor;
    private int unselectedColor;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBound;
    /**
     * True from bindService until onStop unbinds. onStop unbinds whenever this is set.
     */
    private boolean serviceBindRequested;
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * The last title given to setTrackTitle, kept across rotation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The info dialog's content is held in fields, so onPrepareDialog and a recreated screen can
     * rebuild the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being loaded. Context group 6 sets it, and onPrepareDialog reads it
     * for dialog 3.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * volatile makes a write from a loader callback visible to the main thread, which reads it in
     * isNewTrackInfo.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private static boolean verboseLogging = true;
    /**
     * Static, so a single checker serves every instance of this screen.
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh MenuItem existed.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable lists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * This screen's list. It may be replaced by the service's instance or by the manager's loaded
     * list.
     */
    private Playlist playlist;
    private AudioCacheControl boundCacheRef;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private boolean blinkVisible;
    private AudioCacheService cacheService;
    private final Handler handler;
    private int lastRotation;
    /**
     * The row to play once the service and list are ready; -1 when none.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinkTimer;
    private Runnable progressRunnable;


}

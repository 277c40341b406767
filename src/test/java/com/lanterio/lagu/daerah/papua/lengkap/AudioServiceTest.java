/*
 * Robolectric tests that drive AudioService through a ServiceHarness the way the screens do. Each
 * command is started with startService, delivered by the harness and then run to rest by idling
 * the main looper. A local broadcast receiver registered in setUp logs every broadcast as a short
 * "ACTION extra" string, and events() drains that log, so each assertion sees only what was
 * broadcast since the previous drain. The tests cover binding, the transport actions and their
 * notification, completion under each repeat mode, shuffle order, waiting for a playlist manager
 * to load a playlist, and tracks that fail.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name used below.
     */
    private static final String P = "com.lanterio.lagu.daerah.papua.lengkap.";

    /**
     * Written by the receiver on the main looper and emptied by events().
     */
    private final List<String> events = new ArrayList<>();
    private ServiceHarness harness;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new harness; audio is the service instance that harness created.
        harness = new ServiceHarness();
        audio = harness.audio;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent matches only if the filter holds all of its categories, so broadcasts that
        // carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first non-null of STATE, NOW_PLAYING_TEXT and ERROR_MESSAGE is logged, and
                // SEEK_POSITION overrides them all, which gives entries such as "STATE_CHANGED
                // Playing" or "POSITION_CHANGED 500".
                String extra = intent.getStringExtra(P + "extra.STATE");
                for (String name : new String[] {"NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    extra = extra != null ? extra : intent.getStringExtra(P + "extra." + name);
                }
                if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    extra = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                }
                // Keeps only the part of the action after "broadcast." and adds a space only when
                // an extra was found, so a track change logs just "TRACK_CHANGED".
                events.add(intent.getAction().substring((P + "broadcast.").length()) + (extra == null ? "" : " " + extra));
            }
        }, filter);
    }

    @Test
    public void playsAScreensAssetTracksAsTheScreensDriveIt() throws Exception {
        // One-element array so the anonymous connection can hand back the bound service.
        final AudioService[] bound = new AudioService[1];
        harness.app.bindService(new Intent(P + "audio.action.START", null, harness.app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0), new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        bound[0] = (AudioService) ((ServiceBinder) binder).service.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        idle();
        // Binding must give back the instance the harness built, so the calls that follow on audio
        // act on the bound service.
        assertSame(audio, bound[0]);
        Playlist playlist = screenPlaylist();
        audio.setPlaylist(playlist);
        audio.startIndex = 0;
        audio.setAutoPlay(false);

        send(audio.getPlayAction(), 0);
        // A first play announces the track, then its text, then passes through Preparing to
        // Playing.
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Song One", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events());
        assertEquals("Song One", audio.getNowPlayingText());
        // TRACK_MS is the duration the harness registered for the screen's tracks.
        assertEquals(ServiceHarness.TRACK_MS, audio.getDuration());
        assertFalse(audio.isStreaming());
        NotificationManager notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's content intent goes back to the Audio369931 class and marks that it
        // came from the notification.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(P + "Audio369931", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // An index of -1 makes send leave out TRACK_INDEX, so the service picks the next track
        // itself.
        send(audio.getNextAction(), -1);
        assertEquals("Song Two", audio.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        send(audio.getPrevAction(), -1);
        assertSame(playlist.getItem(0), audio.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // Drains the broadcasts from next and prev so the following check starts empty.
        events();

        // Seeking while playing broadcasts POSITION_CHANGED before the pause is logged.
        audio.seekTo(500);
        send(audio.getPauseAction(), -1);
        assertTrue(audio.isPaused());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        send(audio.getPlayAction(), 0);
        assertEquals(asList("POSITION_CHANGED 500", "STATE_CHANGED Paused", "STATE_CHANGED Playing"), events());
        // Resuming after the pause keeps the position that was sought.
        assertEquals(500, audio.getCurrentPosition());

        send(audio.getStopAction(), -1);
        assertEquals(asList("STATE_CHANGED Stopped"), events());
        assertFalse(audio.hasTrack());
        // With no track loaded the position reads -1.
        assertEquals(-1, audio.getCurrentPosition());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void completionFollowsTheRepeatMode() throws Exception {
        List<String> after = new ArrayList<>();
        // The same service is reused for every mode, with a fresh playlist each time; as the
        // ALL_TRACKS result of 0 shows, index 2 is the last track, so each run exercises the end
        // of the list.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = screenPlaylist();
            audio.setPlaylist(playlist);
            audio.setRepeatMode(mode);
            send(audio.getPlayAction(), 2);
            // Advancing the clock by one track length makes the track complete.
            idleFor(ServiceHarness.TRACK_MS);
            after.add(mode + " " + playlist.getCurrentIndex() + " " + audio.getPlaybackState());
        }
        assertEquals(asList("OFF -1 Stopped", "ONE_TRACK 2 Playing", "ALL_TRACKS 0 Playing"), after);
    }

    @Test
    public void shufflePlaysEveryTrackOnceInARandomOrder() throws Exception {
        Playlist playlist = new Playlist();
        // Same id as the screen's playlist.
        playlist.id = P + "Audio369931";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        List<AudioItem> items = new ArrayList<>();
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            items.add(new AudioItem("http://127.0.0.1/" + i + ".mp3", "T" + i, null, AudioItem.TrackType.REMOTE));
            // Every track needs its own media info, or the shadow player cannot open it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(items.get(i).url),
                    new ShadowMediaPlayer.MediaInfo(ServiceHarness.TRACK_MS, 0));
            sequential.add(i);
        }
        playlist.setItems(items);
        audio.setPlaylist(playlist);
        send(audio.getPlayAction(), 0);
        assertTrue(audio.isStreaming());
        List<Integer> played = new ArrayList<>();
        // 21 samples: one for each of the 20 tracks, plus one after the wrap that ALL_TRACKS
        // makes.
        for (int i = 0; i <= 20; i++) {
            played.add(playlist.getCurrentIndex());
            idleFor(ServiceHarness.TRACK_MS);
        }
        // After one full cycle the order starts again at the same track, the first 20 samples are
        // all different, and they are not simply 0 to 19.
        assertEquals(played.get(0), played.get(20));
        assertEquals(20, new HashSet<>(played).size());
        assertNotEquals(sequential, played.subList(0, 20));
    }

    @Test
    public void playWithALoadIntentWaitsThroughAnEarlierExpansionForThePlaylistTheManagerLoads() throws Exception {
        // A screen's Refresh queues the EXPAND of its bare playlist ahead of the PLAY's LOAD.
        String x = P + "PlaylistManager.extra.";
        Playlist.PlaylistBuilder bare = new Playlist.PlaylistBuilder(harness.app);
        // Same storage key and id as screenPlaylist, so the manager expands the screen's own
        // playlist.
        bare.storageKey = "Audio369931/playlist_837028_495624_369931";
        bare.id = P + "Audio369931";
        Audio369931_PlaylistManager.setCurrentPlaylist(bare.build());
        // The harness only records this start; the EXPAND does not run until
        // deliverStartedServices.
        harness.app.startService(new Intent(P + "Audio369931.PlaylistManager.action.EXPAND", null, harness.app,
                Audio369931_PlaylistManager.class)
                .putExtra(x + "FILES_RES_ID", R.array.Audio369931_track_files)
                .putExtra(x + "TITLES_RES_ID", R.array.Audio369931_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio369931_track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio369931_track_types)
                .putExtra(x + "FILENAME", "Audio369931_playlist.json")
                .putExtra(x + "SAVE_AFTER_EXPANDING", true));
        Intent load = Audio369931_PlaylistManager.createLoadIntent(harness.app, "Audio369931_playlist.json");
        // Handled at once, so the PLAY waits for a playlist while the EXPAND and the LOAD it
        // triggers are still queued.
        audio.onStartCommand(new Intent(P + "audio.action.PLAY")
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Audio369931")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio369931.PlaylistManager.")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(harness.app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 0);

        Playlist other = screenPlaylist();
        other.id = P + "Audio369932";
        // A playlist with a different id finishing loading must not be taken up by the waiting
        // PLAY.
        AudioService.onPlaylistLoaded(other);
        idle();
        assertNull(audio.getPlaylist());
        // Runs the queued EXPAND and then the LOAD, after which the waiting PLAY uses the
        // manager's playlist.
        harness.deliverStartedServices();
        idle();
        assertSame(Audio369931_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
        // TRACK_INDEX 1 selects the second track.
        assertEquals("Song Two", audio.getNowPlayingText());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() throws Exception {
        Playlist playlist = new Playlist();
        // The asset track resolves under this folder, and there is no missing.mp3 in it.
        playlist.folder = "Audio369931";
        AudioItem broken = new AudioItem("http://127.0.0.1/broken.mp3", "Broken", null, AudioItem.TrackType.REMOTE);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ServiceHarness.TRACK_MS, 0);
        // The broken stream prepares and plays, then fails 500 ms into playback.
        info.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken.url), info);
        playlist.setItems(asList(new AudioItem("missing.mp3", "Missing", null, AudioItem.TrackType.ASSET), broken));
        audio.setPlaylist(playlist);

        send(audio.getPlayAction(), 0);
        // A track that cannot be opened stops during preparation and never reaches Playing.
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Missing", "STATE_CHANGED Preparing",
                "STATE_CHANGED Stopped", "ERROR Unable to play this track."), events());
        send(audio.getPlayAction(), 1);
        idleFor(500);
        // A failure during playback moves from Playing to Stopped with the same error text.
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Broken", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "STATE_CHANGED Stopped", "ERROR Unable to play this track."), events());
    }

    /** Screen 31's playlist, built from its arrays as the screen builds it. */
    private Playlist screenPlaylist() {
        // Uses the storage key and id that the tests in this class expect for screen 31.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(harness.app);
        builder.storageKey = "Audio369931/playlist_837028_495624_369931";
        builder.id = P + "Audio369931";
        return builder.fromResources(harness.app, R.array.Audio369931_track_files, R.array.Audio369931_track_titles,
                R.array.Audio369931_track_descriptions, R.array.Audio369931_track_types).build();
    }

    /** Starts the service as a screen does and lets the harness deliver it. */
    private void send(String action, int trackIndex) throws Exception {
        Intent intent = new Intent(action, null, harness.app, AudioService.class);
        // A negative index leaves the extra out, which lets the service choose the track.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        harness.app.startService(intent);
        // startService only records the intent; the harness hands it to the service, and idle then
        // runs the callbacks it posted.
        harness.deliverStartedServices();
        idle();
    }

    private List<String> events() {
        // Idles first so broadcasts still pending on the looper are logged before the copy; the
        // log is then cleared.
        idle();
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    private static void idle() {
        // Runs only the tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int ms) {
        // Moves the clock forward so scheduled completions and errors fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

/*
 * Robolectric tests that open the Audio369932 screen the way the home screen does and check its
 * playback, cache, playlist, track-info, sharing and ringtone flows against the services held by
 * ServiceHarness. AsyncTasks are caught by an overridden executor and run only in settle(), which
 * alternates them with the main looper until both are empty. deliver() adds the harness's delivery
 * of started-service intents between two settles, so intents sent by the screen or the services
 * reach their targets and the replies come back. Saved playlists are written as JSON into the
 * app's files before open() or loadSavedList(), and a LoopbackServer serves remote, live and
 * status pages and counts the hits on each path.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Screen Audio369932 opened from the home screen, against a real AudioService, AudioCacheService,
 * playlist manager and SetRingtoneService; remote and live tracks come from a saved playlist file
 * that the manager loads, served by a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio369932Test {
    private static final String P = "com.lanterio.lagu.daerah.papua.lengkap.";

    /**
     * Runnables that the overridden AsyncTask executor collects; settle() drains them, and a new
     * list per test instance means each test starts with none.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private ServiceHarness harness;
    private AudioCacheService cache;
    private LoopbackServer server;
    /**
     * controller and screen are replaced by every open() and rotate(), so tearDown always acts on
     * the latest instance.
     */
    private ActivityController<Audio369932> controller;
    private Audio369932 screen;

    @Before
    public void setUp() throws Exception {
        harness = new ServiceHarness();
        // The screen's AsyncTasks run when settle() runs them, in order.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        cache = harness.cache;
        server = new LoopbackServer();
    }

    @After
    public void tearDown() {
        // A stopped screen leaves the process-wide LocalBroadcastManager, so it can't answer later tests.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.close();
    }

    @Test
    public void opensFromTheHomeScreenWithItsTracksAndTheControlBar() {
        // -1 opens without an AutoPlayTrack extra, so no track is chosen yet.
        open(-1);
        assertEquals("Papuan Songs 2", screen.getSupportActionBar().getTitle().toString());
        assertEquals(asList("Song One", "Song Two"), rowTitles());
        assertEquals("No track selected", text(R.id.track_title));
        // Before any track is chosen, both times read as zero.
        assertEquals("0:00 0:00", text(R.id.time_current) + " " + text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void bindsTheCacheServiceThatMergesTheOldIndexAndReconcilesTheRows() throws Exception {
        // An old cache index with two entries whose files don't exist; opening the screen must
        // merge it into the cache service and remove the file.
        write("Audio369932_cache.dat", "{\"track01.mp3\":{\"fileName\":\"gone\",\"pinned\":true},"
                + "\"track02.mp3\":{\"fileName\":\"gone\",\"state\":\"DOWNLOADED\"}}");
        open(-1);
        assertFalse(harness.app.getFileStreamPath("Audio369932_cache.dat").exists());
        // The cache-state task unpins and resets the entries whose files are gone.
        assertFalse(cache.getItem("track01.mp3").pinned);
        assertEquals(CacheItem.CacheState.NONE, cache.getItem("track02.mp3").state);

        // Destroying the screen must unbind both connections it made, so the harness records
        // exactly two unbound connections.
        controller.pause().stop().destroy();
        assertEquals(2, shadowOf(harness.app).getUnboundServiceConnections().size());
    }

    @Test
    public void aTappedRowPlaysAndPausePlayAndStopFollowTheService() throws Exception {
        open(-1);
        // Row 1 is Song Two; the click sends an intent to the audio service, which only acts once
        // deliver() hands it over.
        row(1).performClick();
        deliver();
        assertTrue(harness.audio.isPlaying());
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(harness.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(harness.audio.isPlaying());
        assertEquals("Song Two", harness.audio.getNowPlayingText());

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(harness.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextMoveTheMarkedTrackAndLeaveAnotherScreensPlaybackAlone() throws Exception {
        // The service starts out holding a list with another screen's id and storage key, built
        // from this screen's own arrays.
        Playlist other = playlist();
        other.id = P + "Audio369931";
        other.storageKey = "Audio369931/playlist_837028_495624_369931";
        harness.audio.setPlaylist(other);
        open(-1);
        // Another screen's list: only this list's cursor moves.
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals(asList(true, false), marked());
        assertEquals(other, harness.audio.getPlaylist());

        // Tapping a row hands this screen's list to the service, so the next and prev calls below
        // move real playback.
        row(0).performClick();
        deliver();
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals(asList(false, true), marked());
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Song One", harness.audio.getNowPlayingText());
        assertEquals(asList(true, false), marked());
    }

    @Test
    public void theSeekBarSeeksAndTheTimesShowMinutesAndSeconds() throws Exception {
        open(-1);
        row(0).performClick();
        deliver();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, which reads as 0:02, so it lies
        // between 2000 and 2999.
        assertEquals(ServiceHarness.TRACK_MS, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        // The listener is called directly with fromUser true, as a drag would call it; 1500 ms
        // shows as 0:01, so seconds are truncated, not rounded.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        settle();
        assertEquals(1500, harness.audio.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesComeFromButtonsAndMenuAndSurviveARestart() {
        open(-1);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        List<String> toasts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three clicks step repeat through current song, all songs and off, one toast each.
            screen.findViewById(R.id.indicator_repeat).performClick();
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(asList("Repeating the current song", "Repeating all songs", "Repeat is off"), toasts);
        // The menu is rebuilt from the screen's current modes, so its checked items reflect the
        // button clicks above.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));

        // After a full destroy and reopen, the modes picked from the menu are still checked, so
        // they are kept beyond the activity instance.
        controller.pause().stop().destroy();
        open(-1);
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    @Config(shadows = TrackArrays.class)
    public void trackInfoOfAnAssetShowsItsTagsAndSurvivesRotation() throws Exception {
        TrackArrays.arrays.clear();
        // The metadata shadow keys a file descriptor by this transformed name, so the tags added
        // for the asset's offset match the descriptor the screen opens later.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = harness.app.getAssets().openFd("Audio369932/track01.mp3");
        // Built from the same asset descriptor, offset and length the screen uses, so the
        // retriever finds these tags.
        DataSource tags = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Black Brothers");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        open(-1);
        contextMenu(0, "Track info");
        // Album and server status are hidden and recorded as null; the description comes from the
        // screen's arrays.
        assertEquals(asList("Song One", "Black Brothers", null, "1977", null, "A short sample song."), info());

        // Rotating with the info dialog shown must restore it with the same texts.
        rotate(2);
        assertEquals(asList("Song One", "Black Brothers", null, "1977", null, "A short sample song."), info());

        // With a playlist entry among the tracks, rotated while the tags load: the restored
        // progress dialog loads them before the manager has given the list back.
        TrackArrays.put(new int[] {R.array.Audio369932_track_files, R.array.Audio369932_track_titles,
                R.array.Audio369932_track_descriptions, R.array.Audio369932_track_types},
                new String[] {"track01.mp3", server.url("/list.m3u")}, new String[] {"Song One", "Songs"},
                new String[] {"", ""}, new String[] {"asset", "playlist"});
        // The info dialog left over from the rotation is cancelled so the next long-press starts
        // clean.
        ShadowDialog.getLatestDialog().cancel();
        // No settle here, so the tag task stays queued and the rotation below happens while it is
        // loading.
        contextMenu(0, "Track info", false);
        rotate(3);
        assertEquals(asList("Song One", "Black Brothers", null, "1977", null, "A short sample song."), info());
        TrackArrays.arrays.clear();
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        // The status page's comma fields must yield 12 current, 40 peak, 100 maximum and 9 unique
        // listeners, 128 kbps and the song title, as the assertion below expects.
        server.pages.put("/7.html", "<body>12,1,40,100,9,128,Yospan Live</body>".getBytes(StandardCharsets.UTF_8));
        // One live item whose status the screen fetches from /7.html on the loopback server.
        saveList(item(server.url("/live"), "Radio Papua", "live", ""));
        open(-1);
        // Replaces the rows with the saved items, so row 0 is the live stream.
        loadSavedList();
        contextMenu(0, "Track info");
        // The dialog joins its lines with the platform's line separator, and the stream title
        // follows the station name after a blank line.
        String line = System.getProperty("line.separator");
        assertEquals(asList("Radio Papua" + line + line + "Yospan Live", null, null, null,
                "Stream status: online" + line + "Listeners: 12 (9 unique)" + line + "Peak listeners: 40" + line
                        + "Maximum listeners: 100" + line + "Bitrate: 128 kbps", null), info());
    }

    @Test
    public void aFailedStatusPageIsRememberedAndTheProgressDialogCanBeCancelled() throws Exception {
        // No /7.html page is put on the server this time, so the first item's status fetch gets no
        // usable answer; the second item is addressed to port 1 instead of the loopback server.
        saveList(item(server.url("/live"), "Radio Papua", "live", ""),
                item("http://127.0.0.1:1/live", "Radio Two", "live", ""));
        open(-1);
        loadSavedList();
        contextMenu(0, "Track info");
        assertEquals(asList("Radio Papua", null, null, null, null, null), info());
        // The failed status page has been asked for once.
        assertEquals(1, server.hits("/7.html"));

        // Remembered across a rotation: the dialog opens without asking the server again.
        rotate(2);
        // The info dialog restored by the rotation is cancelled before asking again.
        ShadowDialog.getLatestDialog().cancel();
        contextMenu(0, "Track info");
        assertEquals(asList("Radio Papua", null, null, null, null, null), info());
        // Still one hit: the failure is remembered and the server is not asked again.
        assertEquals(1, server.hits("/7.html"));

        // Rotated before the answer is shown: the restored progress dialog has nothing to wait for.
        ShadowDialog.getLatestDialog().cancel();
        // Left unsettled so the rotation comes before the answer is shown; the restored progress
        // dialog then ends in the toast below.
        contextMenu(0, "Track info", false);
        rotate(3);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());

        // Cancelled while loading: no info dialog follows.
        contextMenu(1, "Track info", false);
        // The progress dialog of the second item, cancelled before its task runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        settle();
        assertFalse(progress.isShowing());
        // The progress dialog is still the latest one, so no info dialog was created after the
        // cancel.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharesTheCurrentTrackFromTheMenuAndAnyTrackFromItsRow() throws Exception {
        open(-1);
        // With no track chosen, the share text names the app's song collection instead of a track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Papua Regional Songs", sharedText());
        row(1).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Song Two", sharedText());
        // Sharing from a row uses that row's title whatever is playing.
        contextMenu(0, "Share");
        assertEquals("Listening to Song One", sharedText());
    }

    @Test
    public void setsARingtoneAfterTheWriteSettingsAndStoragePermissionSteps() throws Exception {
        SetRingtoneServiceTest.MediaStandIn media = new SetRingtoneServiceTest.MediaStandIn();
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is denied at first, so the screen must first send the user to the system
        // settings page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open(-1);
        contextMenu(1, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings =
                shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings intent targets this app's package URI, which is the prefix P without its
        // trailing dot.
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.intent.getDataString());

        // Allowed before the result returns, so the screen moves on to asking for storage
        // permission with request code 1.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is handed to the screen directly, with the same request code it asked with.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        deliver();
        assertEquals("The ringtone has been set.", ShadowToast.getTextOfLatestToast());
        // The inserted media row carries the title of row 1.
        assertEquals("Song Two", media.inserted.get(0).getAsString("title"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void refusesALiveStreamAMissingStorageAndARingtoneWithoutAPhone() throws Exception {
        // Storage permission is granted up front, so only the storage state and the item type
        // decide the refusals below.
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveList(item("track01.mp3", "Song One", "asset", ""), item(server.url("/live"), "Radio Papua", "live", ""));
        open(-1);
        loadSavedList();
        // External storage has not been set to mounted yet, and the toast reports that.
        contextMenu(0, "Set as notification sound");
        assertEquals("Can't set the notification sound: no external storage is available.",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, the live item at row 1 is refused by its type.
        contextMenu(1, "Set as alarm sound");
        assertEquals("A live stream can't be used as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // With no phone, the context menu must leave out the ringtone entry, as the label list
        // shows.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                contextMenuLabels(0));
        // Group 1 is selected directly, though the menu no longer shows it; the screen refuses
        // with a toast and starts no service.
        select(1, 0);
        assertEquals("This device has no phone, so a ringtone can't be set.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void cacheHandlersDownloadPlayPauseResetStopAndDeleteThroughTheServices() throws Exception {
        // The remote song is three bytes; each download adds one hit on /song.mp3.
        server.pages.put("/song.mp3", new byte[] {1, 2, 3});
        String url = server.url("/song.mp3");
        saveList(item("track01.mp3", "Song One", "asset", ""), item(url, "Remote Song", "remote", ""));
        open(-1);
        loadSavedList();

        // Group 12 queues a download on the cache executor, and group 19 deletes the cached entry.
        select(12, 1);
        awaitDownloads();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        select(19, 1);
        assertFalse(cache.contains(url));

        // Download and play: the cache service fires the screen's PLAY, which has the manager load
        // the saved list first.
        select(11, 1);
        awaitDownloads();
        // The shadow media player can only prepare a source that has media info, so the cached
        // file's path is registered with the test track length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheService.getCachedPath(harness.app, url)),
                new ShadowMediaPlayer.MediaInfo(ServiceHarness.TRACK_MS, 0));
        deliver();
        assertEquals("Remote Song", harness.audio.getNowPlayingText());
        assertEquals("Remote Song", text(R.id.track_title));
        // Two hits, one per download; playing the cached file makes no request.
        assertEquals(2, server.hits("/song.mp3"));

        select(16, 1);
        deliver();
        assertTrue(harness.audio.isPaused());
        // Group 16 paused the track; after a seek to 1000 ms, group 18 puts the position back to
        // 0.
        harness.audio.seekTo(1000);
        select(18, 1);
        assertEquals(0, harness.audio.getCurrentPosition());
        select(15, 1);
        deliver();
        assertTrue(harness.audio.isPlaying());
        // Group 15 plays the track again, and group 17 stops it.
        select(17, 1);
        deliver();
        assertTrue(harness.audio.isStopped());

        // Cancel: a download still waiting in the queue goes back to NONE and never runs.
        select(19, 1);
        CountDownLatch busy = new CountDownLatch(1);
        // A blocking job submitted first holds the executor, so the download queued next stays
        // QUEUED until busy counts down.
        cache.executor.submit(() -> {
            busy.await();
            return null;
        });
        select(12, 1);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        // Group 13 cancels the waiting download before the blocking job is released.
        select(13, 1);
        busy.countDown();
        awaitDownloads();
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(url).state);
        // Still two hits: the cancelled download never made a request.
        assertEquals(2, server.hits("/song.mp3"));
    }

    @Test
    public void playlistsFromTheManagerReplaceTheListAndRefreshExpandsAgain() throws Exception {
        String url = server.url("/song.mp3");
        // The extra fields add artist and album to the first item's JSON.
        saveList(item(url, "Remote Song", "remote", ",\"artist\":\"Black Brothers\",\"album\":\"Irian Jaya\""),
                item(server.url("/live"), "Radio Papua", "live", ""));
        open(-1);
        loadSavedList();
        assertEquals(asList("Remote Song", "Radio Papua"), rowTitles());
        contextMenu(0, "Share");
        // For a remote track the share text adds artist and album in parentheses and then the URL.
        assertEquals("Listening to Remote Song (Black Brothers, Irian Jaya) " + url, sharedText());

        // No saved list: the screen has the manager expand its own tracks, with the spinner on.
        harness.app.deleteFile("Audio369932_playlist.json");
        harness.app.startService(Audio369932_PlaylistManager.createLoadIntent(harness.app, "Audio369932_playlist.json"));
        deliver();
        assertTrue(state().getBoolean("StartProgressWhenActionReady"));
        deliver();
        assertEquals(asList("Song One", "Song Two"), rowTitles());
        assertFalse(state().getBoolean("StartProgressWhenActionReady"));

        // Refresh asks the playlist manager service for EXPAND again.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(P + "Audio369932.PlaylistManager.action.EXPAND",
                shadowOf(harness.app).getNextStartedService().getAction());
    }

    @Test
    public void goToCurrentTrackToastsAndAutoPlayTrackPlaysOnceTheServiceConnects() throws Exception {
        // AutoPlayTrack 1 plays Song Two once deliver() lets the service connect and receive the
        // intent.
        open(1);
        deliver();
        assertEquals("Song Two", harness.audio.getNowPlayingText());
        assertTrue(harness.audio.isPlaying());

        // Far down a list of 40 saved tracks, the playing row is brought on screen.
        String[] items = new String[40];
        // Forty copies of the same asset track, so the last row lies far below the 800-pixel
        // layout.
        for (int i = 0; i < 40; i++) {
            items[i] = item("track01.mp3", "Song One", "asset", "");
        }
        saveList(items);
        loadSavedList();
        // Group 15 plays row 39 through the service.
        select(15, 39);
        deliver();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // row(39) only finds a view holder if the list scrolled to that row, and the row must show
        // the current-track icon.
        assertEquals(View.VISIBLE, row(39).findViewById(R.id.row_state).getVisibility());
        // Once that last track has ended, there is no current track.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenOpenedWhileTheServicePlaysItsListTakesThatList() throws Exception {
        // The service plays this screen's list as another instance, as after a download-and-play.
        harness.audio.setPlaylist(playlist());
        harness.audio.onStartCommand(new Intent(harness.audio.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 0);
        open(-1);
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(asList(false, true), marked());
    }

    /** Opens the screen from the home screen, with an AutoPlayTrack extra unless it is -1. */
    private void open(int autoPlayTrack) {
        // MainActivity opens the screen from the view tagged with the screen's class name; the
        // intent it started is reused so the extras match what the home screen sends.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(android.R.id.content).findViewWithTag(Audio369932.class.getName()).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = Robolectric.buildActivity(Audio369932.class, intent).setup();
        screen = controller.get();
        // Runs the screen's start-up work and tasks before the test looks at it.
        settle();
    }

    /** Runs posted work and the queued AsyncTasks until nothing is left. */
    private void settle() {
        do {
            // The looper is idled first, then a snapshot of the queued tasks runs; tasks that
            // these tasks queue are taken up by the next pass, and the loop ends only when both
            // the queue and the looper are empty.
            shadowOf(Looper.getMainLooper()).idle();
            List<Runnable> queued = new ArrayList<>(tasks);
            tasks.clear();
            for (Runnable task : queued) {
                task.run();
            }
        } while (!tasks.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void deliver() throws Exception {
        // Settle first so the screen sends its intents, deliver them to the services, then settle
        // again so the screen handles what the services sent back.
        settle();
        harness.deliverStartedServices();
        settle();
    }

    private void awaitDownloads() throws Exception {
        // Waits for a no-op job queued behind the earlier downloads, so it returns only after they
        // have finished.
        cache.executor.submit(() -> { }).get();
    }

    /** The manager's LOAD of the saved list, as AudioService sends it for a download-and-play. */
    private void loadSavedList() throws Exception {
        harness.app.startService(Audio369932_PlaylistManager.createLoadIntent(harness.app, "Audio369932_playlist.json"));
        deliver();
        // The screen saves the list it took.
        deliver();
    }

    /** This screen's list, built from its arrays as the screen builds it. */
    private Playlist playlist() {
        // Same id and storage key as the screen's own list, so the service treats it as this
        // screen's list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(harness.app);
        builder.id = P + "Audio369932";
        builder.storageKey = "Audio369932/playlist_837028_495624_369932";
        return builder.fromResources(harness.app, R.array.Audio369932_track_files, R.array.Audio369932_track_titles,
                R.array.Audio369932_track_descriptions, R.array.Audio369932_track_types).build();
    }

    private void saveList(String... items) throws Exception {
        // A saved list with this screen's id, storage key and folder; the manager reads it from
        // the app's private files.
        write("Audio369932_playlist.json", "{\"id\":\"" + P + "Audio369932\",\"storageKey\":"
                + "\"Audio369932/playlist_837028_495624_369932\",\"folder\":\"Audio369932\",\"items\":["
                + String.join(",", items) + "]}");
    }

    private static String item(String url, String title, String type, String more) {
        // The JSON is built without escaping, so the URL, title, type and extra fields must not
        // hold quotes or backslashes.
        return "{\"url\":\"" + url + "\",\"title\":\"" + title + "\",\"type\":\"" + type + "\"" + more + "}";
    }

    private void write(String file, String text) throws Exception {
        try (FileOutputStream out = harness.app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package, which the screen reads to
        // decide whether to open the settings page.
        shadowOf((AppOpsManager) harness.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(), mode);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 on every call so that the visible rows
        // have view holders; a row that is not laid out gives no holder and fails here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // Every row must be laid out in turn, so this works only while the whole list fits the
        // layout.
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** For each row, whether it shows the current-track icon. */
    private List<Boolean> marked() {
        List<Boolean> marks = new ArrayList<>();
        // Only the first two rows are checked.
        for (int i = 0; i < 2; i++) {
            marks.add(row(i).findViewById(R.id.row_state).getVisibility() == View.VISIBLE);
        }
        return marks;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void contextMenu(int position, String label) {
        contextMenu(position, label, true);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, String label, boolean settle) {
        // The long-press opens an AlertDialog whose list holds the menu labels, and the entry is
        // picked by its label.
        row(position).performLongClick();
        clickListItem(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), label);
        // Without settle, the task the entry started stays queued so the caller can rotate or
        // cancel first.
        if (settle) {
            settle();
        }
    }

    private List<String> contextMenuLabels(int position) {
        row(position).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = ((android.app.AlertDialog) menu).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(list.getAdapter().getItem(i).toString());
        }
        // The menu is dismissed after its labels are read.
        menu.dismiss();
        return labels;
    }

    private static void clickListItem(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // A label missing from the menu fails the test instead of passing silently.
        throw new AssertionError("no menu entry " + label);
    }

    /** Selects a context menu entry of a group that no menu shows (groups 11 to 19). */
    private void select(int group, int position) {
        // The item id carries the row position and the group picks the action, as the screen's
        // context handler reads them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        settle();
    }

    /** The shown info dialog: title, artist, album, year, server status, description (null if hidden). */
    private List<String> info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is not on screen.
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // Hidden views are recorded as null, so a list shows which fields the dialog left out.
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return texts;
    }

    private Menu optionsMenu() {
        // A PopupMenu supplies a real Menu to inflate into, and the prepare call sets the checked
        // items from the screen's modes.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        // Sharing must start a plain ACTION_SEND, whose text is returned.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * A configuration change with a dialog showing: the state is saved at once, before posted work
     * runs. Robolectric's activity keeps its own dialogs and restores none, so the dialog is shown
     * again here as the framework restores it.
     */
    private void rotate(int shownDialog) {
        Bundle state = new Bundle();
        // The state is saved before any posted work runs, then the new instance is built with the
        // same intent and restored from that state.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio369932.class, screen.getIntent()).setup(state);
        screen = controller.get();
        // The dialog id given by the caller is shown again, as the framework would restore it, and
        // settle() then runs the work it starts.
        screen.showDialog(shownDialog);
        settle();
    }

    private Bundle state() {
        Bundle state = new Bundle();
        // A snapshot of the saved state, used to read flags such as StartProgressWhenActionReady.
        controller.saveInstanceState(state);
        return state;
    }
}

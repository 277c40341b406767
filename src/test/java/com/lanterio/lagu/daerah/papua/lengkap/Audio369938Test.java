/*
 * Tests one audio list screen end to end under Robolectric, driving it the way a user would: it is
 * opened through the home screen, and then its buttons, toolbar menu and row context menus are
 * used while a real audio service and cache service are bound. Background AsyncTask work, started
 * services and main-looper work are held back and released only by settle(), so each test chooses
 * when pending work runs. Tracks come from the screen's resource arrays, which the TrackArrays
 * shadow can override, from a saved playlist file, or from a LoopbackServer that serves lists,
 * songs and stream status pages. Every controller and receiver a test opens is recorded, and
 * tearDown closes them all and clears the shared shadow state.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Screen Audio369938 opened from the home screen, with a real AudioService and AudioCacheService
 * bound, each job through its buttons, menus and row context menus. Tracks of other types come
 * from a saved Audio369938_playlist.json that the manager loads, or from an EXPAND of a playlist
 * entry served by a LoopbackServer.
 */
@RunWith(RobolectricTestRunner.class)
// The package entry matches no class: it only gives these tests a sandbox of their own, because
// Robolectric keeps the shadow class of an Activity subclass from the sandbox's earlier tests.
@Config(shadows = {TrackArrays.class, Audio369938Test.ManagedDialogs.class},
        instrumentedPackages = "com.lanterio.lagu.daerah.papua.lengkap.sandbox38")
public class Audio369938Test {
    // Package prefix with its trailing dot. It builds preference file names, broadcast actions,
    // playlist ids and intent extras; with the dot removed it gives the package name used in the
    // settings URI.
    private static final String P = "com.lanterio.lagu.daerah.papua.lengkap.";
    // File name that saveTracks writes to and that the manager's load intent reads.
    private static final String SAVED = "Audio369938_playlist.json";

    // AsyncTask runnables captured by the overridden executor, in submission order. settle()
    // removes and runs them from the front.
    private final List<Runnable> background = new ArrayList<>();
    /** Opened screens and test receivers; the support LocalBroadcastManager outlives a test. */
    private final List<AutoCloseable> opened = new ArrayList<>();
    // Shared with the services and with LocalBroadcastManager, so state set on it is seen by the
    // screen as well.
    private final Application app = RuntimeEnvironment.getApplication();
    // Supplies the bound audio and cache services and delivers the start intents that settle()
    // releases.
    private ServiceHarness harness;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio369938> controller;
    private Audio369938 screen;

    // Runs before every test and puts the shared shadows into a known state for the screen to
    // start from.
    @Before
    public void setUp() throws Exception {
        // Background tasks (track info, cache pass) run when settle() says so.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Asset descriptors are told apart by their offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Mounted storage is the default. The ringtone refusal test switches it to removed and
        // back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        harness = new ServiceHarness();
        audio = harness.audio;
        cache = harness.cache;
    }

    // Closing the recorded items destroys every screen a test built, including ones left open by
    // recreation, and unregisters test receivers. Without this, state would carry into later
    // tests.
    @After
    public void tearDown() throws Exception {
        // Closes in the order the items were opened, so controllers go before receivers that were
        // registered after them.
        for (AutoCloseable screen : opened) {
            screen.close();
        }
        // Clears any playlist entry a test put in, so the next test sees the screen's own arrays
        // again.
        TrackArrays.arrays.clear();
        // Removes the asset@offset transform together with any metadata keyed by it.
        DataSource.reset();
    }

    // The initial state, with no track chosen and no autoplay.
    @Test
    public void opensWithItsTitleTracksAndControlBar() throws Exception {
        open(-1);
        assertEquals("Papuan Songs 4", screen.getSupportActionBar().getTitle().toString());
        assertEquals(asList("Song One", "Song Two"), rows());
        assertEquals("No track selected", text(R.id.track_title));
        // Before any track is selected, both times read 0:00.
        assertEquals("0:00 0:00", text(R.id.time_current) + " " + text(R.id.time_total));
        assertPlayButton(true);
        assertNotNull(menu().findItem(R.id.share));
        assertNull("a list without playlist entries has no Refresh", menu().findItem(R.id.refresh));
    }

    // Row 1 is Song Two. Playing it swaps the play button for pause, and pausing swaps them back.
    @Test
    public void tappingARowPlaysItPauseAndPlayResumeAndStopStops() throws Exception {
        open(-1);
        row(1).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals("Song Two", text(R.id.track_title));
        assertPlayButton(false);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertPlayButton(true);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Song Two", audio.getNowPlayingText());
        assertPlayButton(false);

        // Stop is reached from the toolbar menu. After it the title is empty, which is different
        // from the "No track selected" text shown at the start.
        clickMenu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertPlayButton(true);
    }

    // The mark follows the playing track. With two rows, next moves it from row 0 to row 1 and
    // prev moves it back.
    @Test
    public void previousAndNextMoveTheMarkOfTheCurrentTrack() throws Exception {
        open(-1);
        row(0).performClick();
        settle();
        click(R.id.next);
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals(asList(false, true), marks());
        click(R.id.prev);
        assertEquals("Song One", audio.getNowPlayingText());
        assertEquals(asList(true, false), marks());
    }

    // The seek bar's maximum equals the track's length in milliseconds, and the times are shown as
    // minutes and whole seconds.
    @Test
    public void theSeekBarSeeksAndTheTimesShowMinutesAndSeconds() throws Exception {
        open(-1);
        row(0).performClick();
        settle();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ServiceHarness.TRACK_MS, bar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        // Calls the listener directly with fromUser true, which is what a user drag would deliver.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        settle();
        // The check uses at least rather than equals because the player may move forward while the
        // main looper idles.
        assertTrue(audio.getCurrentPosition() >= 1500);
        assertEquals(1500, bar.getProgress());
        // 1500 ms is shown as 0:01, so the fraction of a second is dropped rather than rounded.
        assertEquals("0:01", text(R.id.time_current));
    }

    // One shuffle tap turns shuffle on. Three repeat taps step through one track, all tracks and
    // off. The menu then picks single repeat, and both choices must survive closing and reopening
    // the screen.
    @Test
    public void shuffleAndRepeatModesAreToastedStoredAndKeptAfterARestart() throws Exception {
        open(-1);
        List<String> toasts = new ArrayList<>();
        click(R.id.indicator_shuffle);
        toasts.add(ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(asList("Shuffle is on", "Repeating the current song", "Repeating all songs", "Repeat is off"), toasts);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        clickMenu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // Destroys the screen. The second open builds a new one, which has to read the modes back
        // from preferences.
        controller.close();
        open(-1);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        clickMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Both modes are stored as enum names in the AudioActivity preference file.
        assertEquals("SEQUENTIAL ONE_TRACK", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null)
                + " " + app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    // Metadata is registered under the same asset@offset key that the setUp transform makes from
    // the asset's descriptor. This is how the retriever finds the tags when the screen opens
    // track01.mp3.
    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndSurvivesRotation() throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd("Audio369938/track01.mp3");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Black Brothers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Irian Jaya");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        open(-1);
        // contextItem leaves the load pending, so at this point the progress dialog is the latest
        // dialog.
        contextItem(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        settle();
        assertFalse(progress.isShowing());
        String shown = "Song One|Black Brothers|Irian Jaya|1977|A short sample song.";
        assertEquals(shown, info());
        // A plain asset has no stream status section.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());

        // After recreation the info dialog is a new instance with the same content. The
        // ManagedDialogs shadow lets the platform save and restore it.
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        screen = controller.get();
        settle();
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertEquals(shown, info());
    }

    // A remote file gets its tags from the retriever. A live stream gets the server's status page,
    // and once that page fails it is not requested again.
    @Test
    public void onlineTrackInfoShowsTagsOrTheServerStatusAndABadStatusPageIsNotFetchedAgain() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The URL data source with empty headers is the key under which the retriever looks up
            // the remote file.
            DataSource tags = DataSource.toDataSource(server.url("/song.mp3"), new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sajojo");
            openSaved(server);
            contextItem(2, "Track info");
            settle();
            assertEquals("Remote Song||Sajojo||A song online", info());
            // Info for the remote file never requests the status page.
            assertEquals(0, server.hits("/7.html"));

            // The seven fields appear in the assertions below, in order, as listeners 12, a status
            // shown as online, peak 40, maximum 100, unique 9, bitrate 128 and the song title. The
            // title is added below the station name after a blank line.
            server.pages.put("/7.html", "<body>12,1,40,100,9,128,Yospan Live</body>".getBytes(StandardCharsets.UTF_8));
            contextItem(3, "Track info");
            settle();
            assertEquals("Radio\n\nYospan Live||||Live from Jayapura", info());
            assertEquals("Stream status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));

            // With the page gone, the first retry is counted as a hit and the second is not. The
            // total is one success plus one failure, which is 2, and the title loses the song
            // name.
            server.pages.remove("/7.html");
            for (int i = 0; i < 2; i++) {
                contextItem(3, "Track info");
                settle();
                assertEquals("Radio||||Live from Jayapura", info());
            }
            assertEquals(2, server.hits("/7.html"));
        }
    }

    // Covers two cases. Cancelling the progress dialog drops the result. A result that was lost
    // when the screen was rebuilt ends with a failure toast instead of a dialog left stuck.
    @Test
    public void theProgressDialogCancelsTheLoadAndALostLoadEndsWithTheFailureToast() throws Exception {
        open(-1);
        contextItem(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancel comes before settle, so the load is stopped before its task runs.
        progress.cancel();
        settle();
        assertFalse(progress.isShowing());
        // No new dialog appeared, so the progress dialog is still the latest.
        assertTrue("no info dialog after the cancel", ShadowDialog.getLatestDialog() == progress);

        // An asset that can't be opened, and the screen recreated from its state before the
        // result is shown: the restored progress dialog has nothing to load.
        try (LoopbackServer server = new LoopbackServer()) {
            openSaved(server);
            contextItem(1, "Track info");
            Bundle state = new Bundle();
            controller.saveInstanceState(state);
            // A new activity is built from the saved bundle instead of using recreate. The old
            // controller stays in the opened list and is closed at tearDown.
            controller = Robolectric.buildActivity(Audio369938.class, screen.getIntent()).setup(state);
            opened.add(controller);
            screen = controller.get();
            settle();
            assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // No progress dialog is left showing after the failure.
                assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
            }

            // An asset that opens, its screen recreated before its own playlist is back from the
            // manager: the restored progress dialog loads it and its info shows.
            contextItem(0, "Track info");
            state = new Bundle();
            controller.saveInstanceState(state);
            controller = Robolectric.buildActivity(Audio369938.class, screen.getIntent()).setup(state);
            opened.add(controller);
            screen = controller.get();
            settle();
            // Artist, album and year are hidden because no metadata was registered for this asset
            // in this test.
            assertEquals("Song One||||A short sample song.", info());
        }
    }

    // The menu shares a generic text until a track plays. A row shares its own title, artist, year
    // and URL.
    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            openSaved(server);
            assertEquals("Listening to Papua Regional Songs", share(() -> clickMenu(R.id.share)));
            assertEquals("Listening to Remote Song (Black Brothers, 1977) " + server.url("/song.mp3"),
                    share(() -> contextItem(2, "Share")));
            row(0).performClick();
            settle();
            assertEquals("Listening to Song One", share(() -> clickMenu(R.id.share)));
        }
    }

    // The write settings permission is refused first. An explanation dialog leads to the system
    // settings screen, then the storage permission is requested, and only then is the alarm sound
    // written.
    @Test
    public void setsAnAlarmSoundAfterTheWriteSettingsAndStorageSteps() throws Exception {
        ShadowContentResolver.registerProviderInternal("media", new SetRingtoneServiceTest.MediaStandIn());
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // An errored app op is how the screen sees that write settings is not allowed.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(-1);
        contextItem(1, "Set as alarm sound");
        settle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The package name comes from P with its trailing dot removed.
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The app op is allowed before the result arrives, so the screen's second check passes.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        assertEquals(asList(storage), asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(storage);
        // Robolectric does not deliver permission results by itself, so the result is passed in
        // directly. A grant result of 0 is PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage, new int[] {0});
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("The alarm sound has been set.", ShadowToast.getTextOfLatestToast());
    }

    // Three refusals, each ending in its own toast: a live stream, storage that is not mounted,
    // and a device without a phone.
    @Test
    public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        try (LoopbackServer server = new LoopbackServer()) {
            openSaved(server);
            contextItem(3, "Set as ringtone");
            settle();
            assertEquals("A live stream can't be used as the ringtone.", ShadowToast.getTextOfLatestToast());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            contextItem(0, "Set as notification sound");
            settle();
            assertEquals("Can't set the notification sound: no external storage is available.",
                    ShadowToast.getTextOfLatestToast());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // Without a phone the ringtone item is left out of the menu.
            assertFalse(contextItems(0).contains("Set as ringtone"));
            // Because the item is not in the menu, it is reached directly: group 1 on row 0 ends
            // in the phone toast.
            screen.onContextItemSelected(item(1, 0));
            settle();
            assertEquals("This device has no phone, so a ringtone can't be set.", ShadowToast.getTextOfLatestToast());
        }
    }

    // A cache file written before the screen opens is read and then deleted when the cache service
    // connects. The entry marked downloaded now has state NONE, and the pinned entry with state
    // NONE is no longer pinned.
    @Test
    public void theCacheServiceIsBoundWhileStartedAndItsEntriesAreCheckedOnConnect() throws Exception {
        try (FileOutputStream out = app.openFileOutput("Audio369938_cache.dat", 0)) {
            out.write(("{\"track01.mp3\":{\"state\":\"DOWNLOADED\",\"fileName\":\"gone.mp3\"},"
                    + "\"track02.mp3\":{\"pinned\":true,\"state\":\"NONE\"}}").getBytes(StandardCharsets.UTF_8));
        }
        open(-1);
        assertFalse(app.getFileStreamPath("Audio369938_cache.dat").exists());
        assertEquals(CacheItem.CacheState.NONE, cache.getItem("track01.mp3").state);
        assertFalse(cache.getItem("track02.mp3").pinned);
        // Two bound connections: the audio service and the cache service.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop();
        // Stopping the screen unbinds both services.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    // Context groups with no menu drive the cache. Row 2 is the remote song. The effects are: 12
    // downloads, 19 removes the entry, 13 cancels a queued download, and 11 downloads and then
    // plays. After that, 16 pauses, 14 plays, 18 goes back to the start and 17 stops.
    @Test
    public void cacheHandlersWorkThroughTheServices() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.pages.put("/song.mp3", new byte[] {1, 2, 3});
            String url = server.url("/song.mp3");
            openSaved(server);
            select(12, 2);
            downloads();
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
            select(19, 2);
            assertFalse(cache.contains(url));

            // Keeps the cache executor busy until countDown. The download requested next is
            // therefore still queued when group 13 cancels it, so the page count stays at 1.
            CountDownLatch busy = new CountDownLatch(1);
            cache.executor.submit(() -> {
                busy.await();
                return null;
            });
            select(12, 2);
            select(13, 2);
            busy.countDown();
            downloads();
            assertEquals(CacheItem.CacheState.NONE, cache.getItem(url).state);
            assertEquals(1, server.hits("/song.mp3"));

            // Download and play: the download's intent has the service load this screen's playlist.
            screen.onContextItemSelected(item(11, 2));
            downloads();
            // Gives the shadow player a duration for the cached file so that it can prepare and
            // play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheService.getCachedPath(app, url)),
                    new ShadowMediaPlayer.MediaInfo(ServiceHarness.TRACK_MS, 0));
            settle();
            assertEquals(2, server.hits("/song.mp3"));
            assertTrue(audio.isPlaying());
            assertEquals("Remote Song", text(R.id.track_title));
            select(16, 2);
            assertTrue(audio.isPaused());
            select(14, 2);
            assertTrue(audio.isPlaying());
            audio.seekTo(1500);
            settle();
            assertEquals("0:01", text(R.id.time_current));
            select(18, 2);
            assertEquals("0:00", text(R.id.time_current));
            assertTrue(audio.getCurrentPosition() < 1500);
            select(17, 2);
            assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        }
    }

    // The list entry is expanded when the screen opens and again on each refresh. The refresh
    // spinner is running at each expansion broadcast and stopped afterwards. A saved playlist
    // replaces the list without any fetch.
    @Test
    public void aManagerPlaylistReplacesTheListWithTheSpinnerRunningWhileItExpands() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // Two entries: a 215-second song, and a stream whose length of -1 marks it as live.
            server.pages.put("/list.m3u", "#EXTINF:215,Yospan\nsong1.mp3\n#EXTINF:-1,Radio\nradio\n"
                    .getBytes(StandardCharsets.UTF_8));
            playlistEntry(server);
            final List<Boolean> spinning = new ArrayList<>();
            IntentFilter expanded = new IntentFilter(P + "Audio369938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Runs on the main thread when the broadcast is delivered, so it sees the
                    // spinner's state at that moment.
                    spinning.add(menu().findItem(R.id.refresh).isActionViewExpanded());
                }
            };
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, expanded);
            // The LocalBroadcastManager instance outlives the test, so the receiver is
            // unregistered at tearDown.
            opened.add(() -> LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver));

            open(-1);
            assertEquals(asList("Yospan", "Radio"), rows());
            clickMenu(R.id.refresh);
            // One fetch at open and one for the refresh.
            assertEquals(2, server.hits("/list.m3u"));
            assertEquals(asList(true, true), spinning);
            assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());

            server.pages.remove("/list.m3u");
            clickMenu(R.id.refresh);
            // A failed expansion stops the spinner and leaves the old rows in place.
            assertFalse("a failed expansion stops the spinner", menu().findItem(R.id.refresh).isActionViewExpanded());
            assertEquals(asList("Yospan", "Radio"), rows());

            controller.close();
            settle();
            saveTracks(new AudioItem("track02.mp3", "Song Two", null, AudioItem.TrackType.ASSET));
            open(-1);
            assertEquals(asList("Song Two"), rows());
            // The total of 3 is open, refresh and the failed refresh. The reopen with a saved
            // playlist fetched nothing.
            assertEquals(3, server.hits("/list.m3u"));
        }
    }

    // Autoplay of row 1 starts as soon as the services connect. Then a playing row far below the
    // visible area is scrolled into view, and after the last track ends there is no current track.
    @Test
    public void autoPlayTrackPlaysOnceConnectedAndGoToCurrentTrackToasts() throws Exception {
        open(1);
        assertTrue(audio.isPlaying());
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals(asList(false, true), marks());

        // Far down a list of 40 saved tracks, the playing row is brought on screen.
        AudioItem[] items = new AudioItem[40];
        for (int i = 0; i < 40; i++) {
            items[i] = new AudioItem("track01.mp3", "Song One", null, AudioItem.TrackType.ASSET);
        }
        saveTracks(items);
        // The manager is asked directly to load the saved file. settle() delivers the intent.
        app.startService(Audio369938_PlaylistManager.createLoadIntent(app, SAVED));
        settle();
        // Group 15 on row 39 plays the last track, which lies outside the 800-pixel viewport.
        select(15, 39);
        clickMenu(R.id.goto_current_track);
        // The mark is found only if the playing row was laid out, which means the list scrolled to
        // it.
        assertTrue(marks().contains(true));
        // Once that last track has ended, there is no current track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        clickMenu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    // Playback of a playlist with a different id leaves this screen's title alone. A track that
    // cannot be played shows its error as the title.
    @Test
    public void anotherScreensPlaybackIsIgnoredAndAnErrorShowsAsTheTitle() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            openSaved(server);
            Playlist other = new Playlist();
            other.id = P + "Audio369931";
            other.folder = "Audio369931";
            other.setItems(asList(new AudioItem("track01.mp3", "Other Song", null, AudioItem.TrackType.ASSET)));
            audio.setPlaylist(other);
            // Starts play for the other playlist by calling the service directly with the play
            // action and a track index.
            audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0), 0, 0);
            settle();
            assertEquals("No track selected", text(R.id.track_title));

            // Row 1 is Lost Song, whose asset does not exist.
            row(1).performClick();
            settle();
            assertEquals("Unable to play this track.", text(R.id.track_title));
        }
    }

    /** Opens the screen from the home screen, with AutoPlayTrack if not -1. */
    private void open(int autoPlayTrack) throws Exception {
        // Goes through the home screen so the test uses the same intent the app builds.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // setup() runs create through resume. settle() then lets the services connect and the list
        // load.
        controller = Robolectric.buildActivity(Audio369938.class, intent).setup();
        opened.add(controller);
        screen = controller.get();
        settle();
    }

    /**
     * Opens the screen with a playlist entry among its tracks, so that it loads the saved
     * playlist: an asset, a missing asset, a remote file and a live stream.
     */
    private void openSaved(LoopbackServer server) throws Exception {
        // A playlist entry in the arrays is what makes the screen load the saved file instead of
        // using the arrays' own tracks.
        playlistEntry(server);
        // Artist and year are set on the item itself. They appear in the row share text and do not
        // come from metadata.
        AudioItem remote = new AudioItem(server.url("/song.mp3"), "Remote Song", "A song online", AudioItem.TrackType.REMOTE);
        remote.artist = "Black Brothers";
        remote.year = "1977";
        saveTracks(new AudioItem("track01.mp3", "Song One", "A short sample song.", AudioItem.TrackType.ASSET),
                new AudioItem("missing.mp3", "Lost Song", null, AudioItem.TrackType.ASSET), remote,
                new AudioItem(server.url("/radio"), "Radio", "Live from Jayapura", AudioItem.TrackType.LIVE));
        open(-1);
        assertEquals(asList("Song One", "Lost Song", "Remote Song", "Radio"), rows());
    }

    /** The screen's track arrays with one playlist entry, a list on the server. */
    private static void playlistEntry(LoopbackServer server) {
        // The four arrays run in parallel, one element each. The TrackArrays shadow returns them
        // for these resource ids.
        TrackArrays.arrays.put(R.array.Audio369938_track_files, new String[] {server.url("/list.m3u")});
        TrackArrays.arrays.put(R.array.Audio369938_track_titles, new String[] {"Online"});
        TrackArrays.arrays.put(R.array.Audio369938_track_descriptions, new String[] {""});
        TrackArrays.arrays.put(R.array.Audio369938_track_types, new String[] {"playlist"});
    }

    /** Writes the saved playlist file of the screen. */
    private void saveTracks(AudioItem... items) throws Exception {
        // The id must be this screen's, because the screen ignores other playlists. storageKey and
        // folder are used as they stand.
        Playlist playlist = new Playlist();
        playlist.id = P + "Audio369938";
        playlist.storageKey = "Audio369938/playlist_837028_495624_369938";
        playlist.folder = "Audio369938";
        playlist.setItems(asList(items));
        new Playlist.PlaylistLoader(playlist).save(app, SAVED);
    }

    /** Runs background tasks, started services and main-thread work until none is left. */
    private void settle() throws Exception {
        // Every pass can queue work of another kind, so the loop runs again until no task and no
        // started service remain.
        do {
            // Tasks run in the order they were submitted. Anything a task submits is added to the
            // end and runs in the same pass.
            while (!background.isEmpty()) {
                background.remove(0).run();
            }
            harness.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
        } while (!background.isEmpty() || shadowOf(app).peekNextStartedService() != null);
    }

    /** Waits for the cache service's downloads. */
    private void downloads() throws Exception {
        // Submits a no-op and blocks on its Future. The tests rely on it finishing after the
        // downloads already queued.
        cache.executor.submit(() -> null).get();
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Robolectric does not lay views out, so the list is given a 480 by 800 pixel size and
        // laid out here. Only rows that fit get child views.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(int index) {
        // The index counts laid-out children. It matches the adapter position only while the list
        // is not scrolled.
        return recycler().getChildAt(index);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = recycler();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Which rows carry the current-track mark. */
    private List<Boolean> marks() {
        List<Boolean> marks = new ArrayList<>();
        RecyclerView recycler = recycler();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // A row is marked when its state view is visible.
            marks.add(recycler.getChildAt(i).findViewById(R.id.row_state).getVisibility() == View.VISIBLE);
        }
        return marks;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertPlayButton(boolean play) {
        // Exactly one of play and pause is visible at a time.
        assertEquals(play ? View.VISIBLE : View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(play ? View.GONE : View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private Menu menu() {
        // The screen's support toolbar holds the menu that the refresh spinner and check states
        // are read from.
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    private void clickMenu(int id) throws Exception {
        // The shadow clicks the item as a user would, and settle() then runs what the click
        // queued.
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** The titles of a row's context menu, opened by a long press. */
    private List<String> contextItems(int row) {
        // A long press shows the context menu as a list dialog. It is read and dismissed again, so
        // the next long press opens a new one.
        row(row).performLongClick();
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    /** Long-presses a row and picks an item of its context menu; main-thread work is left pending. */
    private void contextItem(int row, String title) {
        // A title that is missing gives -1, and the item click then fails.
        int position = contextItems(row).indexOf(title);
        row(row).performLongClick();
        // Work the item queues is left pending, so a test can look at the progress dialog before
        // calling settle().
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(position);
    }

    /** A context menu item of the groups that no menu shows (the cache handlers). */
    private static MenuItem item(int group, int row) {
        // The item's id carries the row position, and its group selects the handler.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private void select(int group, int row) throws Exception {
        screen.onContextItemSelected(item(group, row));
        settle();
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view counts as empty. In info() this shows as an empty field between bars.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** Title, artist, album, year and description of the shown info dialog. */
    private String info() {
        // Fails if the dialog was dismissed, so a stale dialog cannot pass the check.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return String.join("|", dialogText(R.id.title_text), dialogText(R.id.artist_text), dialogText(R.id.album_text),
                dialogText(R.id.year_text), dialogText(R.id.description_text));
    }

    // Like Runnable, but the step may throw checked exceptions such as those thrown by clickMenu.
    interface Step {
        void run() throws Exception;
    }

    /** The text of the ACTION_SEND that a step starts. */
    private String share(Step step) throws Exception {
        // settle() runs the share's pending work before the started intent is read.
        step.run();
        settle();
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The platform's managed dialogs (ShadowActivity keeps its own: no onPrepareDialog on a
     * second show, no dismiss on removeDialog, nothing saved across a rotation).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls the real Activity method and skips ShadowActivity's own dialog
            // handling, so the platform's managed-dialog state is used.
            return reflector(DialogsReflector.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(DialogsReflector.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(DialogsReflector.class, realActivity).removeDialog(id);
        }

        /**
         * Gives access to Activity's real dialog methods on realActivity. It is used only by the
         * three overrides above.
         */
        @ForType(Activity.class)
        interface DialogsReflector {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

}

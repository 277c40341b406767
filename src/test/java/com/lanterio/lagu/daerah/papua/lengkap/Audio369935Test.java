/*
 * Drives the playlist screen Audio369935 end to end under Robolectric: every test starts the
 * screen through the home screen's own click, then acts on it with clicks, menu items,
 * context-menu picks and rotations. After any action that may start a service, deliver() hands the
 * started intents to the harness's services and runs the main looper, so the screen's views only
 * change after that step. Background loads (tags, status pages, downloads) are awaited by polling
 * the looper. The harness, cache, controller and screen fields are rebuilt for each test, and the
 * static TrackArrays and DataSource state is reset first so no test sees another's data.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Screen Audio369935 opened from the home screen, with a real AudioService and AudioCacheService
 * bound behind it (ServiceHarness): its jobs, then its own rules and error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class Audio369935Test {
    /**
     * Package prefix with its trailing dot: it forms the home button's tag and the saved
     * playlist's id, and the ringtone test strips the dot to get the package name.
     */
    private static final String P = "com.lanterio.lagu.daerah.papua.lengkap.";
    /**
     * File in the app's private files directory that save() writes and the screen loads when its
     * arrays hold a playlist entry.
     */
    private static final String SAVED = "Audio369935_playlist.json";

    /**
     * Recreated in setUp for every test; cache is the harness's own AudioCacheService, so its
     * state can be polled directly.
     */
    private ServiceHarness harness;
    private AudioCacheService cache;
    /**
     * Kept so that tests and tearDown can drive the lifecycle; screen must be refetched from it
     * after every recreate().
     */
    private ActivityController<Audio369935> controller;
    private Audio369935 screen;

    /**
     * This screen's track arrays then hold one entry of type playlist, that remote list: the
     * screen loads its saved playlist file and expands the entry when the file is missing.
     */
    private static void playlistEntry(String list) {
        // The four array ids are the keys and each following array gives one value per id, so the
        // screen sees one track: the list URL, its title, an empty description and the type
        // playlist.
        TrackArrays.put(new int[] {R.array.Audio369935_track_files, R.array.Audio369935_track_titles,
                R.array.Audio369935_track_descriptions, R.array.Audio369935_track_types},
                new String[] {list}, new String[] {"Papua list"}, new String[] {""}, new String[] {"playlist"});
    }

    @Before
    public void setUp() throws Exception {
        // The arrays are static shadow data; without clearing, a playlistEntry from an earlier
        // test would replace this test's default tracks.
        TrackArrays.arrays.clear();
        // Also drops the file-descriptor transform that the asset track-info test installs.
        DataSource.reset();
        harness = new ServiceHarness();
        cache = harness.cache;
    }

    /** Stops the screen, so that its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Screen is null when a test never opened it, and tests that destroy the screen themselves
        // must not destroy it twice.
        if (screen != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen with the home screen's intent plus {@code extras}. */
    private void open(Intent extras) {
        // The home screen is fully set up so that its button exists and its click records the
        // intent that starts the screen.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(android.R.id.content).findViewWithTag(P + "Audio369935").performClick();
        // Extras are merged into the home screen's own intent, so the screen sees exactly what the
        // home screen sends plus the test's additions.
        controller = Robolectric.buildActivity(Audio369935.class,
                shadowOf(home).getNextStartedActivity().putExtras(extras)).setup();
        screen = controller.get();
        // The action bar builds the options menu on the next frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Writes the screen's saved playlist (Song One from the assets, a live stream, a remote track)
     * and opens the screen with a playlist entry in its arrays, so that it loads the file.
     */
    private void openSaved(String live, String remote) throws Exception {
        // Item 1 is the live stream and item 2 the remote track; the row tests use these indexes.
        save("{'url':'track01.mp3','title':'Song One','type':'asset'},"
                + "{'url':'" + live + "','title':'Radio Papua','description':'Live','type':'live'},"
                + "{'url':'" + remote + "','title':'Yospan','type':'remote'}");
        // Port 1 is never fetched: the entry only makes the screen look for its saved file, which
        // exists here.
        playlistEntry("http://127.0.0.1:1/unused.m3u");
        open(new Intent());
        // Two rounds of delivery are needed before the adapter holds the saved items; the title
        // check at index 1 confirms the file's list, not the entry, is shown.
        deliver();
        deliver();
        assertEquals("Radio Papua", item(1).title);
    }

    /** Writes the screen's saved playlist file with these items. */
    private void save(String items) throws Exception {
        // Single quotes are written for readability and turned into double quotes before writing,
        // so the file is valid JSON.
        String json = "{'id':'" + P + "Audio369935','storageKey':'Audio369935/playlist_837028_495624_369935',"
                + "'folder':'Audio369935','items':[" + items + "]}";
        // Mode 0 is private mode and replaces any earlier file, so each call writes a complete
        // playlist.
        try (OutputStream out = harness.app.openFileOutput(SAVED, 0)) {
            out.write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background tasks post their results. */
    private void await(BooleanSupplier condition) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds: the sleep lets worker threads finish
        // and idle() runs what they posted to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** Hands what was started to the services, then runs the main looper. */
    private void deliver() throws Exception {
        // Intents passed to startService are only recorded by Robolectric; the harness delivers
        // them to its real services.
        harness.deliverStartedServices();
        idle();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) throws Exception {
        // Goes through the screen's options-menu handling, the same path as a tap on the action
        // bar item.
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns null for a hidden field, so assertNull in the tests means the dialog hides that
     * line.
     */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioItem item(int index) {
        // Needs the adapter to be set; getItem past the last track returns null, so item(3) null
        // shows there are exactly three tracks.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the layout manager create the visible rows;
        // without it findViewByPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(index);
    }

    /** Long-presses a row and picks the item of its context menu with that title. */
    private void pick(int index, String title) throws Exception {
        row(index).performLongClick();
        idle();
        // The context menu is a framework AlertDialog, while buttonOf works on the support
        // library's AlertDialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Keeps the index of the last item whose text matches the title, or -1 when none does.
        int found = -1;
        for (int i = 0; i < items.getCount(); i++) {
            found = items.getItem(i).toString().equals(title) ? i : found;
        }
        assertTrue(title, found >= 0);
        shadowOf(menu).clickOnItem(found);
        idle();
    }

    /** Selects a row action of context group 11 to 19, which no menu offers. */
    private void select(int group, int index) throws Exception {
        // The item id is the row index and the group id chooses the action, as the cache test
        // shows: 11 download and play, 12 download, 13 cancel, 14 resume, 15 play, 16 pause, 17
        // stop, 18 seek to start, 19 delete.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // True means the screen handled the item.
        assertTrue(screen.onContextItemSelected(item));
        deliver();
    }

    /** The track-info dialog once it is shown. */
    private Dialog trackInfo() throws Exception {
        // Tags are read in the background, so the screen sets this flag only once the dialog is
        // up.
        await(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Cancels the track-info dialog. Unlike the framework, Robolectric runs onPrepareDialog only
     * when it creates a dialog, so the dialog is removed for the next showDialog to fill a new one.
     */
    private void closeTrackInfo() {
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertFalse(screen.showingTrackInfo);
        // Id 2 is the track-info dialog, the same id rotate(2) shows again.
        screen.removeDialog(2);
    }

    /** The intent of the last activity started for a result with that action, or null. */
    private Intent startedForResult(String action) {
        Intent found = null;
        // Drains every recorded start-for-result and keeps the last match, so a later call only
        // sees starts made after this one.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            found = action.equals(next.intent.getAction()) ? next.intent : found;
        }
        return found;
    }

    /**
     * Rotates the screen. Robolectric keeps managed dialogs in its ShadowActivity and does not
     * restore them, so the dialog that the framework restores is shown again here.
     */
    private void rotate(int dialog) throws Exception {
        controller.recreate();
        // recreate() makes a new activity instance, so the old reference would point at the
        // destroyed screen.
        screen = controller.get();
        screen.showDialog(dialog);
        // The new screen binds the services again, so their started intents are delivered.
        deliver();
    }

    /**
     * Presses a button of the latest support AlertDialog; which is Dialog.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private void buttonOf(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void opensWithItsTracksAndControlBarAndBindsTheCacheService() throws Exception {
        // An old per-screen cache index with a track left PLAYING: merged, then fixed by the task.
        try (OutputStream out = harness.app.openFileOutput("Audio369935_cache.dat", 0)) {
            // Marks track01.mp3 as PLAYING in the old per-screen index file.
            out.write("{\"track01.mp3\":{\"state\":\"PLAYING\"}}".getBytes(StandardCharsets.UTF_8));
        }
        open(new Intent());
        assertEquals("Papuan Songs 3", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Song Two", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        // Only three tracks come from the default arrays.
        assertNull(item(3));
        assertEquals("No track selected", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && shown(R.id.seekbar));
        // The adapter holds the service's own playlist items, not copies, so state set by the
        // service shows in the rows.
        assertSame(harness.audio.getPlaylist().getItem(0), item(0));

        // The merged per-screen file is removed, and the stale PLAYING state is set back to
        // STOPPED in the background.
        assertFalse(harness.app.getFileStreamPath("Audio369935_cache.dat").exists());
        await(() -> cache.getItem("track01.mp3").state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        open(new Intent());
        // A row tap sends a play request to the service, so the title only changes after
        // deliver().
        row(1).performClick();
        deliver();
        assertEquals("Song Two", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        click(R.id.pause);
        assertTrue(harness.audio.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(harness.audio.isPlaying());
        assertEquals("Song Two", harness.audio.getNowPlayingText());
        assertTrue(shown(R.id.pause));

        menu(R.id.stop);
        assertTrue(harness.audio.isStopped());
        assertTrue(shown(R.id.play));
        // After stop the title is empty, not the "No track selected" text shown before any track
        // was chosen.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveThePlayingAndMarkedTrack() throws Exception {
        open(new Intent());
        row(1).performClick();
        deliver();
        click(R.id.next);
        assertEquals("Song Three", text(R.id.track_title));
        // The row_state marker is visible only on the playing row and moves with next and prev.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.row_state).getVisibility());
        click(R.id.prev);
        assertEquals("Song Two", harness.audio.getNowPlayingText());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void seekBarSeeksAndTheTimesShowMinutesAndSeconds() throws Exception {
        open(new Intent());
        row(0).performClick();
        deliver();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, and the total time "0:02" shows
        // whole seconds.
        assertEquals(ServiceHarness.TRACK_MS, bar.getMax());
        assertEquals("0:02", text(R.id.time_total));

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle();
        assertEquals(1500, harness.audio.getCurrentPosition());
        assertEquals(1500, bar.getProgress());
        // 1500 ms shows as "0:01": whole seconds are counted, not rounded up.
        assertEquals("0:01", text(R.id.time_current));
        // Progress the screen sets itself does not seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, false);
        // Only changes with fromUser true reach the service.
        assertEquals(1500, harness.audio.getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAcrossARestart() throws Exception {
        open(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audio.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        // Three toasts: one per indicator click, while the three menu selections show none.
        assertEquals(3, ShadowToast.shownToastCount());

        controller.pause().stop().destroy();
        // Both connections, to the audio service and the cache service, are unbound when the
        // screen is destroyed.
        assertEquals(2, shadowOf(harness.app).getUnboundServiceConnections().size());
        open(new Intent());
        // Repeat was left on a single song, so one click moves on to all songs; shuffle was left
        // on, so one click turns it off. Both prove the modes survived the restart.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndSurvivesRotation() throws Exception {
        // The retriever shadow knows a source by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // With the transform, the source built here equals the one the screen builds from the same
        // asset, so the added tags are found.
        AssetFileDescriptor asset = harness.app.getAssets().openFd("Audio369935/track02.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Black Brothers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
        open(new Intent());

        pick(1, "Track info");
        Dialog info = trackInfo();
        assertEquals("Song Two", text(info, R.id.title_text));
        assertEquals("Black Brothers", text(info, R.id.artist_text));
        assertEquals("1979", text(info, R.id.year_text));
        // The album and stream-status lines are hidden when no such data exists.
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("Another short sample song.", text(info, R.id.description_text));

        rotate(2);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Black Brothers", text(info, R.id.artist_text));
        assertEquals("Another short sample song.", text(info, R.id.description_text));
        buttonOf(Dialog.BUTTON_POSITIVE);
        assertFalse(screen.showingTrackInfo);

        // With a playlist entry among the tracks, rotated while the tags load: the restored
        // progress dialog loads them before the manager has given the list back.
        playlistEntry("http://127.0.0.1:1/list.m3u");
        // A blocking task holds AsyncTask's serial executor, so the screen's tag load waits behind
        // it while the screen is recreated.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> {
            busy.await();
            return null;
        }));
        pick(1, "Track info");
        controller.recreate();
        screen = controller.get();
        // Id 3 is the progress dialog; showing it stands in for the framework restoring it after
        // the rotation.
        screen.showDialog(3);
        // Releasing the executor lets the queued load run and show the tags on the new screen.
        busy.countDown();
        assertEquals("Black Brothers", text(trackInfo(), R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAFailedPageIsNotFetchedAgain() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The status line's fields, as the expected dialog text shows: listeners 12, status 1
            // meaning online, peak 40, maximum 100, unique 9, bitrate 128, then the current song.
            server.pages.put("/7.html", "<body>12,1,40,100,9,128,Yospan Live</body>".getBytes(StandardCharsets.UTF_8));
            openSaved(server.url("/radio"), server.url("/song.mp3"));

            pick(1, "Track info");
            Dialog info = trackInfo();
            assertEquals("Radio Papua\n\nYospan Live", text(info, R.id.title_text));
            assertEquals("Stream status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                    + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertNull(text(info, R.id.artist_text));

            // Without the page the next fetch fails, and the dialog shows only the stream's own
            // title.
            server.pages.remove("/7.html");
            closeTrackInfo();
            pick(1, "Track info");
            assertEquals("Radio Papua", text(trackInfo(), R.id.title_text));
            // One successful fetch and one failed one.
            assertEquals(2, server.hits("/7.html"));

            // The failed page is remembered, also across a rotation.
            rotate(2);
            closeTrackInfo();
            pick(1, "Track info");
            assertEquals("Live", text(trackInfo(), R.id.description_text));
            // Still two: the failed page is not requested again, even after recreating the screen.
            assertEquals(2, server.hits("/7.html"));
        }
    }

    @Test
    public void trackInfoLoadCanBeCancelledAndARestoredProgressWithoutALoadGivesTheToast() throws Exception {
        // A stream whose status page never answers.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // A socket bound with a backlog of 5 that never accepts, so the status request hangs
            // and the progress dialog stays up.
            openSaved("http://127.0.0.1:" + silent.getLocalPort() + "/radio", "http://127.0.0.1:1/song.mp3");
            pick(1, "Track info");
            assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
            assertNotNull(screen.trackInfoTask);
            // Cancelling the progress dialog clears both the task and the item whose info was
            // pending.
            ShadowDialog.getLatestDialog().cancel();
            idle();
            assertNull(screen.trackInfoTask);
            assertNull(screen.pendingInfoItem);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // About 200 ms of looper runs show that the abandoned load never opens the info dialog
        // later.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(screen.showingTrackInfo);

        // The framework restores the progress dialog of a load that ended during a rotation.
        rotate(3);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void sharesTheCurrentTrackOrARow() throws Exception {
        open(new Intent());
        // With no current track the share text names the app instead of a song.
        menu(R.id.share);
        assertEquals("Listening to Papua Regional Songs",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(2).performClick();
        deliver();
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Song Three", sent.getStringExtra(Intent.EXTRA_TEXT));
        // A row's Share uses that row, not the playing track.
        pick(0, "Share");
        assertEquals("Listening to Song One", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsARowAsRingtoneAfterTheWriteSettingsAndStorageSteps() throws Exception {
        // Stands in for the media provider so the ringtone can be inserted and set.
        ShadowContentResolver.registerProviderInternal("media", new SetRingtoneServiceTest.MediaStandIn());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(new Intent());
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Activity.APP_OPS_SERVICE);
        // An errored write-settings app op makes the screen ask first; the positive button opens
        // the system settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        pick(2, "Set as ringtone");
        buttonOf(Dialog.BUTTON_POSITIVE);
        Intent settings = startedForResult(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The settings page is opened for this app's package.
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the permission now allowed moves on to the storage
        // permission, request code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Result 0 is PERMISSION_GRANTED; the ringtone is then set through the services.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        deliver();
        assertEquals("The ringtone has been set.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_RINGTONE));

        // Declining the write-settings step ends the request.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pick(0, "Set as alarm sound");
        // The negative button ends the request without opening settings.
        buttonOf(Dialog.BUTTON_NEGATIVE);
        assertNull(startedForResult(Settings.ACTION_MANAGE_WRITE_SETTINGS));
    }

    @Test
    public void refusesALiveStreamMissingStorageAndARingtoneWithoutAPhone() throws Exception {
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openSaved("http://127.0.0.1:1/radio", "http://127.0.0.1:1/song.mp3");
        pick(1, "Set as notification sound");
        // A live stream is refused before any permission or storage check.
        assertEquals("A live stream can't be used as the notification sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, "Set as alarm sound");
        assertEquals("Can't set the alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
        // The missing storage is caught before any service is started.
        assertNull(shadowOf(harness.app).getNextStartedService());

        // A phone that is gone by the time the storage permission is granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Denying storage makes the screen request it, and the phone check runs again when the
        // grant arrives.
        shadowOf(harness.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, "Set as ringtone");
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Activity.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        assertEquals("This device has no phone, so a ringtone can't be set.", ShadowToast.getTextOfLatestToast());
        row(0).performLongClick();
        idle();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // The row menu built afterwards puts the notification sound at position 1.
        assertEquals("Set as notification sound", items.getItem(1).toString());
    }

    @Test
    public void cacheHandlersWorkThroughTheServices() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String song = server.url("/song.mp3");
            server.pages.put("/song.mp3", new byte[] {1, 2, 3});
            openSaved("http://127.0.0.1:1/radio", song);

            // Played before it is cached: streamed, and without media info it fails.
            select(15, 2);
            assertEquals("Unable to play this track.", text(R.id.track_title));

            select(12, 2);
            // Group 12 downloads in the background: first request to the server.
            await(() -> cache.getItem(song).state == CacheItem.CacheState.DOWNLOADED);
            select(19, 2);
            assertFalse(cache.contains(song));

            // Download and play: the cache sends the play intent, the service loads the saved list.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            select(11, 2);
            // Download and play ends with the cache starting a play intent; whichever happens
            // first, the delivery below completes it.
            await(() -> shadowOf(harness.app).peekNextStartedService() != null || harness.audio.isPlaying());
            deliver();
            assertTrue(harness.audio.isPlaying());
            // Not streaming: the cached file is played.
            assertFalse(harness.audio.isStreaming());
            assertEquals("Yospan", text(R.id.track_title));
            // Only the two downloads reached the server; the failed stream made no request.
            assertEquals(2, server.hits("/song.mp3"));

            harness.audio.seekTo(1000);
            select(16, 2);
            assertTrue(harness.audio.isPaused());
            select(18, 2);
            assertEquals(0, harness.audio.getCurrentPosition());
            select(14, 2);
            assertTrue(harness.audio.isPlaying());
            select(17, 2);
            assertTrue(harness.audio.isStopped());

            // A queued download is cancelled before it runs.
            CountDownLatch busy = new CountDownLatch(1);
            // Occupies the cache's executor so that the next download stays QUEUED.
            cache.executor.submit(() -> {
                busy.await();
                return null;
            });
            // Removes the cached file so group 12 must download again.
            cache.deleteFile(song);
            select(12, 2);
            assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(song).state);
            select(13, 2);
            busy.countDown();
            // Cancelled while queued: state NONE and no third request to the server.
            assertEquals(CacheItem.CacheState.NONE, cache.getItem(song).state);
            assertEquals(2, server.hits("/song.mp3"));
        }
    }

    @Test
    public void expandsAPlaylistEntryRefreshesAndLoadsTheSavedResult() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // An extended M3U list: the EXTINF line gives the first entry's title, the second
            // entry is a bare URL.
            server.pages.put("/list.m3u", ("#EXTM3U\n#EXTINF:215,Yospan\nsong1.mp3\n" + server.url("/radio") + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            playlistEntry(server.url("/list.m3u"));
            open(new Intent());
            // No adapter until the playlist manager has answered.
            assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
            // No saved file: the manager's LOAD fails, the screen asks it to EXPAND, which saves.
            deliver();
            assertEquals("Yospan", item(0).title);
            assertEquals(server.url("/radio"), item(1).url);
            assertNull(item(2));
            assertSame(harness.audio.getPlaylist().getItem(0), item(0));
            assertTrue(harness.app.getFileStreamPath(SAVED).exists());
            // The loading spinner is hidden once the expanded list is shown.
            assertFalse(spinning());

            // Without delivering yet, so the spinner can be seen while the refresh is pending.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            idle();
            assertTrue(spinning());
            AudioItem before = item(0);
            deliver();
            assertFalse(spinning());
            // The expansion and the refresh each fetched the list once.
            assertEquals(2, server.hits("/list.m3u"));
            assertEquals("Yospan", item(0).title);
            // A refresh replaces the items with new objects.
            assertFalse(before == item(0));

            controller.pause().stop().destroy();
            open(new Intent());
            deliver();
            assertEquals("Yospan", item(0).title);
            // A reopened screen loads the saved file and does not fetch the list again.
            assertEquals(2, server.hits("/list.m3u"));
        }
    }

    private boolean spinning() {
        return spinner(screen.getWindow().getDecorView());
    }

    private static boolean spinner(View view) {
        // SeekBar extends ProgressBar and the control bar's seek bar is always shown, so it is
        // skipped; any other shown ProgressBar counts as the spinner.
        if (view instanceof ProgressBar && !(view instanceof SeekBar)) {
            return view.isShown();
        }
        // Searches child views depth first and stops at the first shown spinner.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinner(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void goToCurrentTrackToastsAndAutoPlayTrackPlaysOnceConnected() throws Exception {
        // AutoPlayTrack is a row index; the track plays once the service is connected.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        deliver();
        assertEquals("Song Three", text(R.id.track_title));
        assertTrue(harness.audio.isPlaying());

        // A later rebind does not play it again.
        click(R.id.pause);
        controller.pause().stop();
        // Restarting rebinds the services; the paused track must stay paused.
        controller.restart().start().resume();
        idle();
        deliver();
        assertTrue(harness.audio.isPaused());

        // Far down a list of 40 saved tracks, the playing row is brought on screen.
        String item = "{'url':'track01.mp3','type':'asset'}", items = item;
        for (int i = 1; i < 40; i++) {
            items += "," + item;
        }
        save(items);
        // The load intent puts the saved file straight into the audio service.
        harness.app.startService(Audio369935_PlaylistManager.createLoadIntent(harness.app, SAVED));
        deliver();
        // Plays the last row, index 39.
        select(15, 39);
        menu(R.id.goto_current_track);
        // The row exists only because the menu scrolled the list to it.
        assertEquals(View.VISIBLE, row(39).findViewById(R.id.row_state).getVisibility());
        // Once that last track has ended, there is no current track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }
}

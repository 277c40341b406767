/*
 * Robolectric tests that drive one song screen end to end, starting from the home screen's launch
 * intent. ServiceHarness supplies real AudioService and AudioCacheService instances and runs
 * started service intents only when a test asks. Helpers open the screen, flush the main looper,
 * wait out the serial AsyncTask queue, and find rows, menus and dialogs. A LoopbackServer serves
 * remote tracks, live streams, M3U lists and status pages. Each test builds fresh state in setUp,
 * and tearDown closes the screen it opened.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The Audio369931 screen opened from the home screen, with a real AudioService and
 * AudioCacheService bound and the started services delivered by ServiceHarness. Tracks other
 * than the shipped assets come through a saved Audio369931_playlist.json that the manager loads.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio369931Test {
    /**
     * The extras and playlist ids the app builds start with this prefix; without its trailing dot
     * it is the package name.
     */
    private static final String P = "com.lanterio.lagu.daerah.papua.lengkap.";
    /**
     * Name of the saved playlist file the manager loads; writing it before a load makes the screen
     * show those tracks.
     */
    private static final String FILE = "Audio369931_playlist.json";

    private ServiceHarness h;
    private AudioCacheService cache;
    private ActivityController<Audio369931> controller;
    private Audio369931 screen;

    @Before
    public void setUp() throws Exception {
        // A new harness per test, so service state from one test never reaches the next.
        h = new ServiceHarness();
        cache = h.cache;
        // The storage-based actions check this state; the refusal test switches it to
        // MEDIA_REMOVED and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Closes the screen, so that its receivers leave the (process-wide) LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Null when a test never opened the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen with the home screen's intent, plus an AutoPlayTrack extra if not -1. */
    private void open(int autoPlayTrack) {
        // setup() takes the home screen through create, start and resume; the click below goes to
        // the first child of the root layout inside android.R.id.content, which starts this
        // screen.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them, so the test builds the
        // screen from that recorded intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (autoPlayTrack != -1) {
            // The screen plays this track index once the audio service connects, as the auto-play
            // test checks.
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = Robolectric.buildActivity(Audio369931.class, intent).setup();
        screen = controller.get();
        // Runs what setup posted to the main looper before any assertion.
        idle();
    }

    private static void idle() {
        // Runs only tasks already due; delayed tasks stay queued, which is why the auto-play test
        // moves the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intents the app started, then what they posted. */
    private void deliver() throws Exception {
        h.deliverStartedServices();
        idle();
    }

    /** Waits for the AsyncTasks started so far (they run one after another), then their results. */
    private static void finishTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so when this empty task
        // completes, every task queued before it has finished its background work.
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get();
        // Their onPostExecute calls were posted to the main looper and run here.
        idle();
    }

    /** Holds a worker thread until the test lets it go. */
    private static void await(CountDownLatch latch) {
        try {
            // The 10-second cap keeps a test from hanging if the latch is never counted down.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the worker's interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes a saved playlist of this screen (an asset, a live stream and a remote file on the
     * server) and lets the manager load it, as AudioService's load intent does.
     */
    private void loadSavedPlaylist(LoopbackServer server, String asset) throws Exception {
        // Rows in order: index 0 the asset, 1 the live stream with a description, 2 the remote
        // file; the tests address rows by these indices.
        loadSavedPlaylist("{\"url\":\"" + asset + "\",\"title\":\"Song One\",\"type\":\"asset\"},"
                + "{\"url\":\"" + server.url("/live") + "\",\"title\":\"Radio Papua\",\"description\":\"From Jayapura\",\"type\":\"live\"},"
                + "{\"url\":\"" + server.url("/song.mp3") + "\",\"title\":\"Yospan\",\"type\":\"remote\"}");
    }

    private void loadSavedPlaylist(String items) throws Exception {
        // The id and storageKey are this screen's own; another screen's playlist differs in both,
        // as the test that leaves such a playlist alone shows.
        String json = "{\"id\":\"" + P + "Audio369931\",\"storageKey\":\"Audio369931/playlist_837028_495624_369931\","
                + "\"folder\":\"Audio369931\",\"items\":[" + items + "]}";
        // Written to app-private storage, where the load intent finds it by name.
        try (OutputStream out = h.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Starting the service only records the intent; deliver runs it and whatever the screen
        // does in response.
        h.app.startService(Audio369931_PlaylistManager.createLoadIntent(h.app, FILE));
        deliver();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        RecyclerView list = list();
        // Measuring and laying out by hand makes the list attach rows for its current data before
        // a child is read; child indices count from the first visible row, not from the top of the
        // list.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    private boolean marked(int index) {
        // The state icon is visible only on the current track's row, so this reads the list's
        // mark.
        return row(index).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert that a dialog left a line out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        deliver();
    }

    /** The options menu, as the action bar holds it. */
    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    private void menuItem(int id) throws Exception {
        // Invokes the item as a tap would, running the screen's options-item handling.
        menu().performIdentifierAction(id, 0);
        deliver();
    }

    /** Long-presses a row and picks the context menu entry with that label. */
    private void contextItem(int index, String label) throws Exception {
        // Under Robolectric the row's context menu appears as an AlertDialog list, found below as
        // the latest alert dialog.
        row(index).performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their visible label, so an entry the screen left out fails
            // with "no" and the label.
            if (entries.getItem(i).toString().equals(label)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    /** Selects a cache entry (context group 11 to 19) of a row; no screen adds those entries. */
    private void cacheItem(int group, int index) throws Exception {
        // The row index goes in as the item id; the screen reads the group to choose the action
        // and the id to choose the row.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // true means the screen handled the item.
        assertTrue(screen.onContextItemSelected(item));
        idle();
    }

    /**
     * Closes the info dialog as its OK button does. It is also removed, because Robolectric's
     * showDialog prepares a dialog only when it creates it.
     */
    private void closeInfo() {
        ShadowDialog.getLatestDialog().cancel();
        idle();
        screen.removeDialog(2);
    }

    /** The next SetRingtoneService intent the app started, skipping other services; null if none. */
    private Intent ringtoneIntent() {
        Intent intent;
        do {
            // Each call pops started-service intents in order, so audio and cache service intents
            // started along the way are used up and skipped.
            intent = shadowOf(h.app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        return intent;
    }

    private Intent sharedText() {
        // Pops the share intent, so each share is checked exactly once.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void opensWithItsTitleTracksAndControls() {
        // -1 leaves out the AutoPlayTrack extra.
        open(-1);
        assertEquals("Papuan Songs 1", screen.getSupportActionBar().getTitle().toString());
        // Three tracks come from the screen's resource arrays.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Song Two", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Another short sample song.", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        // Until a row is tapped, the title shows the placeholder and the total time stays at 0:00.
        assertEquals("No track selected", text(R.id.track_title));
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tappingARowPlaysItPauseAndPlayResumeAndStopEnds() throws Exception {
        open(-1);
        // The tap selects the row and starts an audio service intent, which deliver runs.
        row(1).performClick();
        deliver();
        assertTrue(h.audio.isPlaying());
        assertEquals("Song Two", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));

        click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertTrue(shows(R.id.play));
        // Seeks while paused; resuming must continue from here rather than restart, and the clock
        // may move a little, hence at least 700.
        h.audio.seekTo(700);
        click(R.id.play);
        assertTrue(h.audio.isPlaying());
        assertTrue(h.audio.getCurrentPosition() >= 700);
        assertEquals("Song Two", h.audio.getNowPlayingText());

        // Stop is reached through the options menu rather than a button.
        menuItem(R.id.stop);
        assertTrue(h.audio.isStopped());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
    }

    @Test
    public void previousAndNextMoveThePlayingTrackAndTheListMarksIt() throws Exception {
        open(-1);
        row(1).performClick();
        deliver();
        assertTrue(marked(1));
        // Moves from row 1 to row 2, and the mark follows the current index.
        click(R.id.next);
        assertEquals("Song Three", h.audio.getNowPlayingText());
        assertEquals("Song Three", text(R.id.track_title));
        assertTrue(marked(2));
        assertFalse(marked(1));
        // Two steps back from Song Three at index 2 reach Song One at index 0.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Song One", h.audio.getNowPlayingText());
        assertTrue(marked(0));
        assertFalse(marked(2));
    }

    @Test
    public void seekBarSeeksAndTheTimeLabelsShowMinutesAndSeconds() throws Exception {
        open(-1);
        row(0).performClick();
        deliver();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds; "0:02" means TRACK_MS lies
        // between 2000 and 2999.
        assertEquals(ServiceHarness.TRACK_MS, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        // Called as a user drag would call it (fromUser true); 1500 ms shows as "0:01" because
        // seconds are truncated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertEquals(1500, h.audio.getCurrentPosition());
        assertEquals(1500, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesToggleWithToastsAndSurviveARestart() throws Exception {
        open(-1);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        // Each tap moves repeat on to the next of current song, all songs and off, so four taps
        // from the start end at ONE_TRACK.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());

        // Menu choices change the modes without a toast, so the toast count must not move.
        int shown = ShadowToast.shownToastCount();
        menuItem(R.id.shuffle_mode_off);
        menuItem(R.id.repeat_mode_all);
        assertEquals(shown, ShadowToast.shownToastCount());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        // Shuffle goes back on, so the restart must restore SHUFFLE together with ALL_TRACKS.
        click(R.id.indicator_shuffle);

        tearDown();
        // Clearing the service's playlist makes the reopened screen rebuild it, so the modes
        // cannot come from the old playlist object.
        h.audio.setPlaylist(null);
        open(-1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getPlaylist().repeatMode);
        // Called by hand so the checked state of the menu items reflects the restored modes.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    @Config(shadows = TrackArrays.class)
    public void trackInfoOfAnAssetShowsItsTagsAndDescriptionAndSurvivesRotation() throws Exception {
        // The shadow's table is static, so it is cleared before use and again at the end.
        TrackArrays.arrays.clear();
        // Every asset file descriptor maps to the data source key "asset", so the tags below apply
        // to whichever asset the loader opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        // No album tag is added, so the album line must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Apuse");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open(-1);
        contextItem(0, "Track info");
        // The progress dialog shows first; finishTasks runs the tag loader, and the info dialog
        // follows it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        finishTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Apuse", text(info, R.id.title_text));
        assertEquals("Choir", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // The description comes from the screen's description array, not from the tags.
        assertEquals("A short sample song.", text(info, R.id.description_text));
        // An asset has no server status, so that line is hidden.
        assertNull(text(info, R.id.shoutcast_text));

        // The info dialog must still show after recreation, with the same tags.
        controller.recreate();
        screen = controller.get();
        idle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Apuse", text(info, R.id.title_text));
        assertEquals("Choir", text(info, R.id.artist_text));

        // With a playlist entry among the tracks, recreated while the tags load: the restored
        // progress dialog loads them before the manager has given the list back.
        TrackArrays.put(new int[] {R.array.Audio369931_track_files, R.array.Audio369931_track_titles,
                R.array.Audio369931_track_descriptions, R.array.Audio369931_track_types},
                new String[] {"track01.mp3", "http://127.0.0.1:1/list.m3u"}, new String[] {"Song One", "Songs"},
                new String[] {"", ""}, new String[] {"asset", "playlist"});
        // Closes the first info dialog before the second round.
        info.cancel();
        CountDownLatch busy = new CountDownLatch(1);
        // Occupies the serial executor, so the tag loader queued by the next step waits while the
        // screen is recreated.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> await(busy));
        contextItem(0, "Track info");
        controller.recreate();
        screen = controller.get();
        // As the platform restores a managed dialog; Robolectric's activity restores none.
        screen.showDialog(3);
        // Frees the executor; the queued loader then runs, and its tags reach the restored dialog.
        busy.countDown();
        finishTasks();
        assertEquals("Apuse", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        // Cleared again, so later tests see the real arrays.
        TrackArrays.arrays.clear();
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatusAndAFailedPageIsNotFetchedAgain() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // A body in the format parse expects; the tags around it are stripped before
            // splitting.
            server.pages.put("/7.html", "<body>12,1,40,100,9,128,Yospan Live</body>".getBytes(StandardCharsets.UTF_8));
            open(-1);
            // Row 1 is now the live stream "Radio Papua".
            loadSavedPlaylist(server, "track01.mp3");
            contextItem(1, "Track info");
            finishTasks();
            Dialog info = ShadowDialog.getLatestDialog();
            // The dialog joins its lines with the platform line separator.
            String nl = System.getProperty("line.separator");
            // The stream title, a blank line, then the song title from the page.
            assertEquals("Radio Papua" + nl + nl + "Yospan Live", text(info, R.id.title_text));
            // Counters from the page: 12 current, 9 unique, 40 peak, 100 maximum and 128 bitrate,
            // with status 1 shown as online.
            assertEquals("Stream status: online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                    + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("From Jayapura", text(info, R.id.description_text));
            closeInfo();

            // The progress dialog can be cancelled before the loader has run: nothing is fetched.
            CountDownLatch busy = new CountDownLatch(1);
            // Blocks the executor so the loader is still queued when the progress dialog is
            // cancelled.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> await(busy));
            contextItem(1, "Track info");
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            idle();
            busy.countDown();
            finishTasks();
            assertFalse(progress.isShowing());
            // No info dialog follows: the latest dialog is still the cancelled progress dialog,
            // and the status page was fetched only that first time.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertEquals(1, server.hits("/7.html"));

            // A status page that fails is remembered and not fetched again.
            server.pages.remove("/7.html");
            // With the page gone, this request's fetch fails.
            contextItem(1, "Track info");
            finishTasks();
            // The failing fetch still reaches the server once, and the dialog shows the title
            // alone, without a status line.
            assertEquals(2, server.hits("/7.html"));
            assertEquals("Radio Papua", text(ShadowDialog.getLatestDialog(), R.id.title_text));
            assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
            closeInfo();
            contextItem(1, "Track info");
            finishTasks();
            // The count stays at 2 because the failed URL is remembered; the dialog still opens,
            // with the description.
            assertEquals(2, server.hits("/7.html"));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("From Jayapura", text(ShadowDialog.getLatestDialog(), R.id.description_text));
        }
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        open(-1);
        menuItem(R.id.share);
        // With nothing playing, the share text is a general one; after a tap it names the track.
        assertEquals("Listening to Papua Regional Songs", sharedText().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        deliver();
        menuItem(R.id.share);
        assertEquals("Listening to Song Two", sharedText().getStringExtra(Intent.EXTRA_TEXT));
        // The context menu shares the long-pressed row, not the playing one.
        contextItem(2, "Share");
        assertEquals("Listening to Song Three", sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsARingtoneAfterTheWriteSettingsAndStorageSteps() throws Exception {
        AppOpsManager appOps = (AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS refused, the screen must send the user to the system settings first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(-1);
        // The positive button of the dialog the screen shows then leads to the settings intent
        // below.
        contextItem(1, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The settings intent targets this app through a package URI built from the prefix without
        // its trailing dot.
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowing the op and returning from settings moves on to the storage permission request
        // with code 1; no ringtone intent is started yet.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(ringtoneIntent());
        shadowOf(h.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Grant result 0 is PERMISSION_GRANTED, after which the service is started for row 1 with
        // this screen's asset folder.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        Intent set = ringtoneIntent();
        // 1 is RingtoneManager.TYPE_RINGTONE.
        assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Song Two", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio369931", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));

        // With both grants, an alarm sound is set at once, as type 4.
        contextItem(0, "Set as alarm sound");
        assertEquals(4, ringtoneIntent().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void liveStreamsMissingStorageAndPhonelessDevicesAreRefused() throws Exception {
        // Storage is granted up front, so each refusal below comes from a different check.
        shadowOf(h.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        try (LoopbackServer server = new LoopbackServer()) {
            open(-1);
            loadSavedPlaylist(server, "track01.mp3");
            // Row 1 is the live stream, which is refused with a toast.
            contextItem(1, "Set as notification sound");
            assertEquals("A live stream can't be used as the notification sound.", ShadowToast.getTextOfLatestToast());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            // With storage removed, even an asset is refused.
            contextItem(0, "Set as alarm sound");
            assertEquals("Can't set the alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            TelephonyManager phone = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
            // PHONE_TYPE_NONE removes the ringtone entry from the context menu.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            row(0).performLongClick();
            idle();
            ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
            for (int i = 0; i < entries.getCount(); i++) {
                assertFalse(entries.getItem(i).toString().equals("Set as ringtone"));
            }
            // Picks the ringtone action directly through its context group; the screen still
            // refuses it and starts no service.
            cacheItem(1, 0);
            assertEquals("This device has no phone, so a ringtone can't be set.", ShadowToast.getTextOfLatestToast());
            assertNull(ringtoneIntent());
        }
    }

    @Test
    public void downloadAndPlayFetchesTheTrackThenPlaysItsCachedCopy() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.pages.put("/song.mp3", new byte[] {1, 2, 3});
            open(-1);
            loadSavedPlaylist(server, "track01.mp3");
            String url = server.url("/song.mp3");
            // Group 11 on row 2 downloads the remote file and then plays it.
            cacheItem(11, 2);
            // An empty task submitted after the download and awaited here; the test relies on the
            // cache executor finishing the download first.
            cache.executor.submit(() -> null).get();
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
            // Registers the cached file with the media player shadow, so playing from that path
            // succeeds with length TRACK_MS.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheService.getCachedPath(h.app, url)),
                    new ShadowMediaPlayer.MediaInfo(ServiceHarness.TRACK_MS, 0));
            // Runs the play intent that followed the finished download.
            deliver();
            // A single hit: playback read the cached copy, not the server.
            assertEquals(1, server.hits("/song.mp3"));
            assertTrue(h.audio.isPlaying());
            assertEquals("Yospan", text(R.id.track_title));
            // Not streaming confirms the local file was played.
            assertFalse(h.audio.isStreaming());
            assertTrue(marked(2));
        }
    }

    @Test
    public void cacheEntriesQueueCancelPlayPauseResetStopAndDelete() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.pages.put("/song.mp3", new byte[] {1, 2, 3});
            open(-1);
            loadSavedPlaylist(server, "track01.mp3");
            String url = server.url("/song.mp3");
            CountDownLatch busy = new CountDownLatch(1);
            // A blocking task goes first, so the next download request stays QUEUED.
            cache.executor.execute(() -> await(busy));
            cacheItem(12, 2);
            assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
            // Group 13 cancels the queued request and returns the entry to NONE.
            cacheItem(13, 2);
            assertEquals(CacheItem.CacheState.NONE, cache.getItem(url).state);
            busy.countDown();
            // Requested again once the executor is free; this time it downloads.
            cacheItem(12, 2);
            cache.executor.submit(() -> null).get();
            assertEquals(1, server.hits("/song.mp3"));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);

            // Group 14 plays row 0; group 16 on row 1 leaves the service playing, while on row 0
            // it pauses.
            cacheItem(14, 0);
            deliver();
            assertTrue(h.audio.isPlaying());
            cacheItem(16, 1);
            deliver();
            assertTrue(h.audio.isPlaying());
            cacheItem(16, 0);
            deliver();
            assertTrue(h.audio.isPaused());
            h.audio.seekTo(900);
            // Group 18 resets the position to 0.
            cacheItem(18, 0);
            assertEquals(0, h.audio.getCurrentPosition());
            // Group 17 stops playback.
            cacheItem(17, 0);
            deliver();
            assertTrue(h.audio.isStopped());

            // Group 19 on row 2 deletes the download, removing both the entry and its cached path.
            cacheItem(19, 2);
            assertFalse(cache.contains(url));
            assertNull(AudioCacheService.getCachedPath(h.app, url));
        }
    }

    @Test
    public void theCacheServiceIsBoundOnStartAndItsStateTaskRunsThenUnboundOnStop() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // A stored cache state whose entry claims a downloaded file named "gone", which does
            // not exist.
            try (OutputStream out = h.app.openFileOutput("Audio369931_cache.dat", Context.MODE_PRIVATE)) {
                out.write(("{\"" + server.url("/song.mp3") + "\":{\"state\":\"DOWNLOADED\",\"fileName\":\"gone\"}}")
                        .getBytes(StandardCharsets.UTF_8));
            }
            open(-1);
            // Opening the screen binds the cache service, which takes in the entry and deletes the
            // file.
            assertFalse(h.app.getFileStreamPath("Audio369931_cache.dat").exists());
            assertTrue(cache.contains(server.url("/song.mp3")));
            loadSavedPlaylist(server, "track01.mp3");
            controller.pause().stop();
            // Stopping the screen unbinds both service connections.
            assertEquals(2, shadowOf(h.app).getUnboundServiceConnections().size());
            // On the next start the state task finds the downloaded file gone.
            controller.restart().resume();
            // Waits for the state task, which runs on the AsyncTask executor.
            finishTasks();
            assertEquals(CacheItem.CacheState.NONE, cache.getItem(server.url("/song.mp3")).state);
        }
    }

    @Test
    public void aSavedPlaylistReplacesTheListWhenTheManagerLoadsIt() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            open(-1);
            // A track plays first, so the replacement happens while the service holds the old
            // list.
            row(1).performClick();
            deliver();
            loadSavedPlaylist(server, "track01.mp3");
            assertEquals(3, list().getAdapter().getItemCount());
            assertEquals("Radio Papua", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
            // The service's playlist is replaced too, not just the rows.
            assertEquals(server.url("/live"), h.audio.getPlaylist().getItem(1).url);
        }
    }


    @Test
    @Config(shadows = TrackArrays.class)
    public void aPlaylistEntryIsExpandedWithTheSpinnerRunningAndRefreshExpandsAgain() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // An M3U list with one entry and its EXTINF title; the relative path resolves against
            // the list's URL.
            server.pages.put("/list.m3u", "#EXTM3U\n#EXTINF:215,Yospan\nsong1.mp3\n".getBytes(StandardCharsets.UTF_8));
            TrackArrays.arrays.clear();
            // Two tracks: an asset and a playlist entry pointing at the list.
            TrackArrays.put(new int[] {R.array.Audio369931_track_files, R.array.Audio369931_track_titles,
                    R.array.Audio369931_track_descriptions, R.array.Audio369931_track_types},
                    new String[] {"track01.mp3", server.url("/list.m3u")}, new String[] {"Song One", "Songs of Papua"},
                    new String[] {"", "From the list"}, new String[] {"asset", "playlist"});
            open(-1);
            // There is no adapter until the manager has expanded the playlist entry.
            assertNull(list().getAdapter());
            // LOAD finds no saved file, so the screen has the manager expand its arrays.
            deliver();
            assertEquals(2, list().getAdapter().getItemCount());
            assertEquals("Yospan", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
            assertEquals(server.url("/song1.mp3"), h.audio.getPlaylist().getItem(1).url);
            // The expanded list is saved as this screen's playlist file.
            assertTrue(h.app.getFileStreamPath(FILE).exists());
            row(0).performClick();
            deliver();
            assertTrue(h.audio.isPlaying());

            MenuItem refresh = menu().findItem(R.id.refresh);
            server.pages.put("/list.m3u", "#EXTM3U\nsong1.mp3\nsong2.mp3\n".getBytes(StandardCharsets.UTF_8));
            // The refresh item's action view stays expanded as a spinner until the new list
            // arrives.
            menu().performIdentifierAction(R.id.refresh, 0);
            assertTrue(refresh.isActionViewExpanded());
            deliver();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(3, list().getAdapter().getItemCount());
            // The second fetch returns two entries, which with the asset make three rows.
            assertEquals(2, server.hits("/list.m3u"));

            // A failed expansion stops the spinner and keeps the list.
            server.pages.remove("/list.m3u");
            // The list is fetched again with the page gone.
            menu().performIdentifierAction(R.id.refresh, 0);
            assertTrue(refresh.isActionViewExpanded());
            deliver();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(3, list().getAdapter().getItemCount());
        }
    }

    @Test
    public void goToCurrentTrackToastsAndAutoPlayTrackPlaysOnceTheServiceConnects() throws Exception {
        // Track index 2 is played once the service connects, which the following deliver brings
        // about.
        open(2);
        deliver();
        assertTrue(h.audio.isPlaying());
        assertEquals("Song Three", text(R.id.track_title));
        assertTrue(marked(2));

        // Far down a list of 40 saved tracks, the playing row is brought on screen.
        String item = "{\"url\":\"track01.mp3\",\"type\":\"asset\"}", items = item;
        for (int i = 1; i < 40; i++) {
            items += "," + item;
        }
        loadSavedPlaylist(items);
        // Group 14 plays row 39, the last one.
        cacheItem(14, 39);
        menuItem(R.id.goto_current_track);
        // Lays the list out again after the scroll; its last attached child is then the playing
        // row.
        row(0);
        assertTrue(marked(list().getChildCount() - 1));
        // Once that last track has ended, there is no current track.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // The three seconds outlast the asset, whose total time shows as 0:02, so the track has
        // ended before this tap.
        menuItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServiceOnAnotherScreensPlaylistIsLeftAloneAndItsBroadcastsIgnored() throws Exception {
        // Another screen's playlist is given to the service, and the service is started playing
        // before this screen opens.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(h.app);
        other.storageKey = "Audio369932/playlist_837028_495624_369932";
        other.id = P + "Audio369932";
        h.audio.setPlaylist(other.fromResources(h.app, R.array.Audio369932_track_files, R.array.Audio369932_track_titles,
                R.array.Audio369932_track_descriptions, R.array.Audio369932_track_types).build());
        h.app.startService(new Intent(h.audio.getPlayAction(), null, h.app, AudioService.class));
        open(-1);
        deliver();
        assertTrue(h.audio.isPlaying());
        // This screen shows no track and the play button, since the playing list is another
        // screen's.
        assertEquals("No track selected", text(R.id.track_title));
        assertTrue(shows(R.id.play));
        // The id is unchanged, so opening the screen did not take over the service.
        assertEquals(P + "Audio369932", h.audio.getPlaylist().id);

        // A tap takes the service over.
        row(2).performClick();
        // Runs the play intent of the tapped row, which replaces the service's playlist with this
        // screen's.
        deliver();
        assertEquals(P + "Audio369931", h.audio.getPlaylist().id);
        assertEquals("Song Three", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsThePlayersError() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            open(-1);
            // Row 0 becomes the asset missing.mp3, which the player cannot open.
            loadSavedPlaylist(server, "missing.mp3");
            row(0).performClick();
            deliver();
            assertTrue(h.audio.isStopped());
            assertEquals("Unable to play this track.", text(R.id.track_title));
            assertTrue(shows(R.id.play));
        }
    }
}

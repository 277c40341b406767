/*
 * Drives the four Audio3699nn playlist managers by calling onHandleIntent directly on the test
 * thread and collecting the local broadcasts each call sends. It then checks their order and
 * status along with the playlist the manager keeps in its static slot. A receiver covering all
 * five broadcast names of all four screens is registered before each test and removed after it.
 * handle() clears the received list before every call, so received.get(0) always belongs to the
 * intent handled last. Remote expansion runs against a LoopbackServer, and ListManager35 swaps in
 * track arrays built by the test.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The four playlist managers driven through onHandleIntent as their screens drive them, with
 * their local broadcasts, and the rules they share.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix shared by action names, broadcast names, extras keys, manager class names and
     * the preferences file name.
     */
    private static final String P = "com.lanterio.lagu.daerah.papua.lengkap.";
    /**
     * Extras keys are the same for every screen; only the action and broadcast names carry the
     * screen number.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Suffixes that, after Audio3699, name each screen's manager class, its actions, its resources
     * and its preferences.
     */
    private static final String[] SCREENS = {"31", "32", "35", "38"};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper runs, and cleared by handle(), so it holds only
     * the broadcasts of one handled intent.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // An intent that carries a category matches only a filter that lists it, so DEFAULT is
        // added; intents with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String nn : SCREENS) {
            for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                    "ERROR")) {
                // Example for screen 31: P + Audio369931.PlaylistManager.broadcast.PLAYLIST_SAVED;
                // handle() cuts everything up to .broadcast. to leave the bare name.
                filter.addAction(P + "Audio3699" + nn + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Removing the receiver keeps it from outliving its test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void manager31LoadsExpandsAndSaves() {
        roundTrip("31", Audio369931_PlaylistManager.class, Audio369931_PlaylistManager::setCurrentPlaylist,
                Audio369931_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager32LoadsExpandsAndSaves() {
        // Manager 32 keeps its playlist in a slot named lastPlaylist, while the others use
        // currentPlaylist; passing the setter and getter lets one roundTrip body cover all four.
        roundTrip("32", Audio369932_PlaylistManager.class, Audio369932_PlaylistManager::setLastPlaylist,
                Audio369932_PlaylistManager::getLastPlaylist);
    }

    @Test
    public void manager35LoadsExpandsAndSaves() {
        roundTrip("35", Audio369935_PlaylistManager.class, Audio369935_PlaylistManager::setCurrentPlaylist,
                Audio369935_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager38LoadsExpandsAndSaves() {
        roundTrip("38", Audio369938_PlaylistManager.class, Audio369938_PlaylistManager::setCurrentPlaylist,
                Audio369938_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * A screen's path from a missing file: LOAD (NOT_FOUND), EXPAND of a template with the
     * screen's arrays and save, LOAD of the saved file, then SAVE of a changed playlist and LOAD.
     */
    private void roundTrip(String nn, Class<? extends IntentService> type, Consumer<Playlist> setSlot,
            Supplier<Playlist> slot) {
        // create() runs onCreate only; no intent reaches onHandleIntent except through handle().
        IntentService manager = Robolectric.buildIntentService(type).create().get();
        String file = "Audio3699" + nn + "_playlist.json";
        Intent load = action(nn, "LOAD").putExtra(X + "FILENAME", file);
        // Nothing has been saved under this name yet, so LOAD must end in PLAYLIST_NOT_LOADED with
        // status NOT_FOUND.
        assertEquals(singletonList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(manager, load));

        Playlist.PlaylistBuilder builder = template(nn);
        // EXPAND starts from the playlist in the slot, so the template must be in place before the
        // intent is handled.
        setSlot.accept(builder.build());
        // Each array id is looked up by name, e.g. Audio369931_track_titles for screen 31.
        // SAVE_AFTER_EXPANDING makes this one intent also write FILENAME, so two broadcasts
        // follow, EXPANDED then SAVED.
        Intent expand = action(nn, "EXPAND")
                .putExtra(X + "FILES_RES_ID", array(nn, "files"))
                .putExtra(X + "TITLES_RES_ID", array(nn, "titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array(nn, "descriptions"))
                .putExtra(X + "TRACK_TYPES_RES_ID", array(nn, "types"))
                .putExtra(X + "FILENAME", file)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expand));
        // get(0) is the EXPANDED broadcast, and its PLAYLIST_ID must be the template's id.
        assertEquals(builder.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = slot.get();
        // Item 1's title must equal entry 1 of the titles array, showing that the files and titles
        // were read in step.
        assertEquals(context.getResources().getStringArray(array(nn, "titles"))[1], expanded.getItem(1).title);

        // Emptying the slot makes whatever the next LOAD yields come from the saved file alone.
        setSlot.accept(null);
        assertEquals(singletonList("PLAYLIST_LOADED"), handle(manager, load));
        assertEquals(builder.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(slot.get().hasSameOrder(expanded));
        // The loaded tracks must keep the expanded order, and item 0 its ASSET type.
        assertEquals(AudioItem.TrackType.ASSET, slot.get().getItem(0).type);

        // The same builder is reused with a changed repeat mode, and its tracks are filled
        // straight from the resources without a manager. The reload then shows that SAVE also
        // writes fields EXPAND never sets.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist changed = builder.fromResources(context, array(nn, "files"), array(nn, "titles"),
                array(nn, "descriptions"), array(nn, "types")).build();
        // A field changed after build() must also survive the save and the reload.
        changed.getItem(0).artist = "Black Brothers";
        setSlot.accept(changed);
        assertEquals(singletonList("PLAYLIST_SAVED"),
                handle(manager, action(nn, "SAVE").putExtra(X + "FILENAME", file)));
        setSlot.accept(null);
        assertEquals(singletonList("PLAYLIST_LOADED"), handle(manager, load));
        Playlist loaded = slot.get();
        assertTrue(loaded.isSamePlaylist(changed));
        // folder is never assigned in this test, yet it must come back as Audio3699nn, the same
        // text that storageKey starts with.
        assertEquals("Audio3699" + nn, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Black Brothers", loaded.getItem(0).artist);
    }

    @Test
    public void staleFileIsNotLoadedUnlessTheMaxAgeIsZero() {
        Audio369938_PlaylistManager manager = Robolectric.buildIntentService(Audio369938_PlaylistManager.class)
                .create().get();
        Audio369938_PlaylistManager.setCurrentPlaylist(template("38").build());
        // The SAVE gives old.json a real file whose age can then be changed.
        handle(manager, action("38", "SAVE").putExtra(X + "FILENAME", "old.json"));
        Audio369938_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, so the file is backdated two days, old enough for a bare LOAD to
        // report it as STALE.
        context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        assertEquals(singletonList("PLAYLIST_NOT_LOADED:STALE"),
                handle(manager, action("38", "LOAD").putExtra(X + "FILENAME", "old.json")));
        // A stale file leaves the slot empty.
        assertNull(Audio369938_PlaylistManager.getCurrentPlaylist());
        // The intent built by createLoadIntent must accept the same two-day-old file that the bare
        // LOAD refused; afterwards the stored status reads FRESH.
        assertEquals(singletonList("PLAYLIST_LOADED"),
                handle(manager, Audio369938_PlaylistManager.createLoadIntent(context, "old.json")));
        assertEquals(LoadStatus.FRESH, Audio369938_PlaylistManager.getStoredStatus(manager));
    }

    @Test
    public void remoteListsAreExpandedIntoTheirTracks() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The m3u holds a relative entry preceded by an EXTINF with duration 215 and a title,
            // a blank line, and an absolute URL with no EXTINF. The relative song1.mp3 is expected
            // to resolve against the list's URL to /song1.mp3.
            server.pages.put("/list.m3u", ("#EXTM3U\n#EXTINF:215,Yospan\nsong1.mp3\n\n" + server.url("/radio") + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The pls uses CRLF line ends, and its single entry has Length1=-1 and Title1 for its
            // name.
            server.pages.put("/list.pls", ("[playlist]\r\nNumberOfEntries=1\r\nFile1=" + server.url("/live")
                    + "\r\nTitle1=Radio Papua\r\nLength1=-1\r\n").getBytes(StandardCharsets.UTF_8));
            // The rows are files, titles, descriptions and types, answered for resource ids 1 to
            // 4. The types playlist and PLAYLIST differ only in case, and both must be treated as
            // lists.
            ListManager35.arrays = new String[][] {
                    {"track01.mp3", server.url("/list.m3u"), server.url("/list.pls")},
                    {"Song One", "From the list", "From the radio"},
                    {"", "Songs of Papua", "Radio"},
                    {"asset", "playlist", "PLAYLIST"}};
            Playlist template = template("35").build();
            template.author = "Lanterio";
            template.imageUrl = "cover.png";
            Audio369935_PlaylistManager.setCurrentPlaylist(template);

            assertEquals(singletonList("PLAYLIST_EXPANDED"), handle(listManager(), expandTestArrays("35")));
            Playlist expanded = Audio369935_PlaylistManager.getCurrentPlaylist();
            // One asset, plus two tracks from the m3u, plus one from the pls gives 4 items; the
            // two list entries are replaced by their tracks.
            assertEquals(4, expanded.size());
            assertItem(expanded.getItem(0), "track01.mp3", "Song One", AudioItem.TrackType.ASSET);
            // The entry with a 215-second EXTINF becomes REMOTE and takes its EXTINF title. The
            // bare URL after it has no EXTINF, so it takes the list row's title and description
            // and becomes LIVE, as does the pls entry.
            assertItem(expanded.getItem(1), server.url("/song1.mp3"), "Yospan", AudioItem.TrackType.REMOTE);
            assertItem(expanded.getItem(2), server.url("/radio"), "From the list", AudioItem.TrackType.LIVE);
            assertItem(expanded.getItem(3), server.url("/live"), "Radio Papua", AudioItem.TrackType.LIVE);
            assertEquals("Songs of Papua", expanded.getItem(2).description);
            // Expansion must carry over the template's id, author and image rather than build a
            // new playlist.
            assertEquals(template.id, expanded.id);
            assertEquals("Lanterio", expanded.author);
            assertEquals("cover.png", expanded.imageUrl);
        }
    }

    @Test
    public void expansionThatFailsIsReportedAsErrorExpanding() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // /gone.m3u is never put in pages, so the server answers 404.
            ListManager35.arrays = new String[][] {
                    {"track01.mp3", server.url("/gone.m3u")}, {"a", "b"}, {"", ""}, {"asset", "playlist"}};
            Playlist template = template("35").build();
            Audio369935_PlaylistManager.setCurrentPlaylist(template);

            // The failed fetch ends in a single ERROR broadcast with ERROR_EXPANDING, still tagged
            // with the template's id.
            assertEquals(singletonList("ERROR:ERROR_EXPANDING"), handle(listManager(), expandTestArrays("35")));
            assertEquals(template.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
            // assertSame shows the slot still holds the very template object, so a failed
            // expansion replaces nothing.
            assertSame(template, Audio369935_PlaylistManager.getCurrentPlaylist());
            // Exactly one request reached the server, so the failed fetch was not retried.
            assertEquals(1, server.hits("/gone.m3u"));
        }
    }

    @Test
    public void aFileThatHoldsNoPlaylistEndsTheLoadInErrorLoading() throws Exception {
        // The app's files directory may not exist yet in a fresh test app; mkdirs lets Files.write
        // create the file inside it.
        context.getFileStreamPath("bad.json").getParentFile().mkdirs();
        Files.write(context.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        for (String nn : SCREENS) {
            IntentService manager = Robolectric.buildIntentService(
                    Class.forName(P + "Audio3699" + nn + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
            assertEquals(singletonList("PLAYLIST_NOT_LOADED:ERROR_LOADING"),
                    handle(manager, action(nn, "LOAD").putExtra(X + "FILENAME", "bad.json")));
            // Each manager also stores its last status under STATUS in its own preferences file,
            // named P + Audio3699nn + .PlaylistManager.
            assertEquals("ERROR_LOADING", context.getSharedPreferences(P + "Audio3699" + nn + ".PlaylistManager", 0)
                    .getString("STATUS", null));
        }
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        Audio369931_PlaylistManager manager = Robolectric.buildIntentService(Audio369931_PlaylistManager.class)
                .create().get();
        Audio369931_PlaylistManager.setCurrentPlaylist(template("31").build());
        handle(manager, action("31", "SAVE").putExtra(X + "FILENAME", "p.json"));
        Audio369931_PlaylistManager.setCurrentPlaylist(null);

        // CANCEL is sent through onStartCommand rather than handle(), and it must already be in
        // effect when the next LOAD is handled. That LOAD then ends in ERROR with
        // CANCELLED_LOADING, names its file and leaves the slot empty.
        manager.onStartCommand(action("31", "CANCEL"), 0, 2);
        assertEquals(singletonList("ERROR:CANCELLED_LOADING"),
                handle(manager, Audio369931_PlaylistManager.createLoadIntent(context, "p.json")));
        assertEquals("p.json", received.get(0).getStringExtra(X + "FILENAME"));
        assertNull(Audio369931_PlaylistManager.getCurrentPlaylist());

        // What the cancel sets on a running loader or expander.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A loader whose cancelMode is CANCEL before load() must report isCancelled, and an
        // expander cancelled before build() must return null from it.
        loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        loader.load(context, "p.json");
        assertTrue(loader.isCancelled());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title")
                .setTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
        expander.cancel();
        assertNull(expander.build());
    }

    @Test
    public void saveWithoutACurrentPlaylistFails() {
        Audio369932_PlaylistManager manager = Robolectric.buildIntentService(Audio369932_PlaylistManager.class)
                .create().get();
        Audio369932_PlaylistManager.setLastPlaylist(null);
        // With an empty slot, SAVE must send ERROR with ERROR_SAVING, name the file, and leave no
        // file behind.
        assertEquals(singletonList("ERROR:ERROR_SAVING"),
                handle(manager, action("32", "SAVE").putExtra(X + "FILENAME", "p.json")));
        assertEquals("p.json", received.get(0).getStringExtra(X + "FILENAME"));
        assertFalse(context.getFileStreamPath("p.json").exists());
    }

    /** Manager 35 whose resources answer the test's own track arrays for the ids 1 to 4. */
    static class ListManager35 extends Audio369935_PlaylistManager {
        /**
         * Set by each test before the manager is built; it is static because Robolectric, not the
         * test, creates the service instance.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            // The real resources supply the assets, metrics and configuration, so only
            // getStringArray behaves differently.
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Id 1 maps to arrays[0] and id 4 to arrays[3]; any id outside 1 to
                    // arrays.length throws ArrayIndexOutOfBoundsException.
                    return arrays[id - 1];
                }
            };
        }
    }

    private IntentService listManager() {
        return Robolectric.buildIntentService(ListManager35.class).create().get();
    }

    /**
     * Ids 1 to 4 are the ones ListManager35 answers. With no FILENAME and no SAVE_AFTER_EXPANDING,
     * only PLAYLIST_EXPANDED is expected.
     */
    private static Intent expandTestArrays(String nn) {
        return action(nn, "EXPAND").putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4);
    }

    /** The bare playlist a screen hands to its manager before EXPAND. */
    private Playlist.PlaylistBuilder template(String nn) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.storageKey = "Audio3699" + nn + "/playlist_837028_495624_3699" + nn;
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        // The id P + Audio3699nn is what every broadcast's PLAYLIST_ID is compared against.
        builder.id = P + "Audio3699" + nn;
        return builder;
    }

    private static Intent action(String nn, String name) {
        return new Intent(P + "Audio3699" + nn + ".PlaylistManager.action." + name);
    }

    private int array(String nn, String kind) {
        // Resolves the array resource Audio3699nn_track_kind by name; getIdentifier returns 0 when
        // no such array exists.
        return context.getResources().getIdentifier("Audio3699" + nn + "_track_" + kind, "array",
                context.getPackageName());
    }

    /**
     * Hands the intent to the manager as its worker thread does, delivers the local broadcasts and
     * returns them as "NAME" or "NAME:STATUS".
     */
    private List<String> handle(IntentService manager, Intent intent) {
        received.clear();
        // onHandleIntent is protected, so it is called by reflection, and it runs synchronously on
        // the test thread.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager delivers broadcasts through a handler on the main looper; idling
        // that looper runs the receiver before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received) {
            String status = broadcast.getStringExtra(X + "STATUS");
            // Example: ...Audio369931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED with STATUS
            // NOT_FOUND becomes PLAYLIST_NOT_LOADED:NOT_FOUND, and a broadcast without STATUS
            // keeps its bare name.
            names.add(broadcast.getAction().replaceFirst(".*\\.broadcast\\.", "") + (status == null ? "" : ":" + status));
        }
        return names;
    }

    private static void assertItem(AudioItem item, String url, String title, AudioItem.TrackType type) {
        assertEquals(url, item.url);
        assertEquals(title, item.title);
        assertEquals(type, item.type);
    }
}

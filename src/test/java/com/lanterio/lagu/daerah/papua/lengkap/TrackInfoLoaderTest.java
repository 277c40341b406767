/*
 * Drives the track-info loaders to completion and records every listener call, asserting that each
 * call arrives on the main looper. run waits for the background result, checks that nothing has
 * been delivered yet, and only then idles the main looper. This proves that results are posted to
 * the main thread. The status-page tests use a loopback HTTP server with preset pages. The tag
 * tests register metadata or an exception with the MediaMetadataRetriever shadow for each data
 * source.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The track-info loaders: the SHOUTcast status page and its failures, and the tag loaders'
 * result and failure as each listener type gets them, on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    /**
     * A call with one argument is stored as that value, and a call with several is stored as an
     * Object[]. This decides whether a test uses assertSame/assertNull or assertArrayEquals.
     */
    private final List<Object> calls = new ArrayList<>();

    /** Runs the loader to its end and delivers its result on the main looper. */
    @SafeVarargs
    private final <P> void run(TrackInfoLoader<P> loader, P... params) throws Exception {
        // get() blocks until the background work ends, so any listener call that is already
        // recorded here ran off the main looper's queue.
        loader.execute(params).get();
        assertTrue("no listener call before the main thread runs", calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void call(Object... values) {
        // Fails the test if a listener is called on any thread other than the main one.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        calls.add(values.length == 1 ? values[0] : values);
    }

    private RemoteTrackInfoLoader.DownloadListener download() {
        return new RemoteTrackInfoLoader.DownloadListener() {
            @Override
            public void onMetadata(ShoutcastMetadata metadata) {
                call(metadata);
            }

            @Override
            public void onFailure(String url, int code) {
                call(url, code);
            }
        };
    }

    @Test
    public void liveStreamStatusComesFromTheStatusPageOfItsHost() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The loader was given "/stream", yet the check is on "/7.html", so the status is read
            // from that page on the stream's host. The page body holds six comma-separated
            // numbers, then the title, which may itself contain a comma.
            server.pages.put("/7.html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>12,1,40,100,9,128,Yospan, Live</body></html>").getBytes(StandardCharsets.UTF_8));
            run(new RemoteTrackInfoLoader(download()), server.url("/stream"));
            ShoutcastMetadata m = (ShoutcastMetadata) calls.get(0);
            assertEquals(1, calls.size());
            assertEquals(1, server.hits("/7.html"));
            // The six numbers map in order: 12 current listeners, 1 stream status, 40 peak, 100
            // max, 9 unique, 128 bitrate.
            assertArrayEquals(new int[] {12, 1, 40, 100, 9, 128}, new int[] {m.currentListeners, m.streamStatus,
                    m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
            assertEquals("Yospan, Live", m.getSongTitle());
        }
    }

    @Test
    public void statusPageFailuresAreReportedWithTheirCodeThenNullMetadata() throws Exception {
        String unreachable;
        try (LoopbackServer server = new LoopbackServer()) {
            // The URL is taken while the server is open. After the try block the server is closed,
            // so this address is unreachable.
            unreachable = server.url("/closed");
            String missing = server.url("/missing");
            // No "/7.html" page is set yet, so the status request fails. The listener gets the
            // requested URL with code -1, then a second call with null metadata.
            run(new RemoteTrackInfoLoader(download()), missing);
            assertArrayEquals(new Object[] {missing, -1}, (Object[]) calls.get(0));
            assertNull(calls.get(1));

            calls.clear();
            // The page now exists but has no comma list, which gives code -3 and again a null
            // metadata call.
            server.pages.put("/7.html", "<html><body>Not a status page</body></html>".getBytes(StandardCharsets.UTF_8));
            String garbled = server.url("/garbled");
            run(new RemoteTrackInfoLoader(download()), garbled);
            assertArrayEquals(new Object[] {garbled, -3}, (Object[]) calls.get(0));
            assertNull(calls.get(1));
        }
        calls.clear();
        // With a MetadataLoaderListener, an unreachable host gives one trackInfoUnavailable call
        // with that URL.
        run(new RemoteTrackInfoLoader(new MetadataLoader.MetadataLoaderListener() {
            @Override
            public void trackInfoReady(String url, ShoutcastMetadata metadata) {
                call("ready", url);
            }

            @Override
            public void trackInfoUnavailable(String url) {
                call("unavailable", url);
            }
        }), unreachable);
        assertArrayEquals(new Object[] {"unavailable", unreachable}, (Object[]) calls.get(0));
    }

    @Test
    public void tagsReachEachListenerTypeAndAFailureGivesNulls() throws Exception {
        String url = "http://127.0.0.1:1/track.mp3";
        // The retriever shadow answers by matching this data source, so the address only has to be
        // the same one the loader passes.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Apuse");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Papua");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfoLoaderCallback callback = new TrackInfoLoaderCallback() {
            @Override
            public void onTrackInfoLoaded(AudioItem item, String title, String album, String artist, String year,
                    String description) {
                call(item, title, album, artist, year, description);
            }
        };
        run(new StreamTrackInfoLoader(callback), url);
        // The callback gets a null item and a null description. Its order is title, album, artist,
        // year, which differs from the order the tags were registered in.
        assertArrayEquals(new Object[] {null, "Apuse", "Papua", "Choir", "1999", null}, (Object[]) calls.get(0));

        calls.clear();
        run(new StreamTrackInfoLoader(new TrackInfoLoader.TrackInfoLoaderListener() {
            @Override
            public void onTrackInfoLoaded(ShoutcastMetadata metadata) {
                call(metadata);
            }
        }), url);
        // A TrackInfoLoaderListener gets the shared ShoutcastMetadata.empty() instance, not the
        // tags.
        assertSame(ShoutcastMetadata.empty(), calls.get(0));

        // An asset: the descriptor that AssetManager.openFd gives.
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // Covers bytes 16 to 47 of the 64-byte file. The data source below uses the same
        // descriptor, offset and length so that the shadow matches it.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        TrackInfoCallback info = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                call((Object) (trackInfo == null ? null : new Object[] {trackInfo.artist, trackInfo.album, trackInfo.year}));
            }
        };
        calls.clear();
        run(new AssetTrackInfoLoader(info), asset);
        // No album was registered for the asset, so album arrives as null.
        assertArrayEquals(new Object[] {"Choir", null, "2001"}, (Object[]) calls.get(0));

        // An unreadable source: every listener type hears of the failure.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        calls.clear();
        run(new StreamTrackInfoLoader(callback), url);
        assertArrayEquals(new Object[6], (Object[]) calls.get(0));
        calls.clear();
        run(new StreamTrackInfoLoader(new TrackInfoLoader.Listener() {
            @Override
            public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                call(title, artist, album, year);
            }
        }), url);
        assertArrayEquals(new Object[4], (Object[]) calls.get(0));
        calls.clear();
        run(new StreamTrackInfoLoader(info), url);
        // Exactly one call arrives, carrying null rather than an array.
        assertEquals(1, calls.size());
        assertNull(calls.get(0));
    }
}

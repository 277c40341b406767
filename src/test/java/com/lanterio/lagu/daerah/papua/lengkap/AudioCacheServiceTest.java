/*
 * Robolectric tests for AudioCacheService covering three cases: a download from a LoopbackServer
 * with autoplay and then a delete, a download that fails, and an index that persists and merges.
 * Downloads run on the service's executor, so each test calls finishDownloads before reading
 * results. Results are read back through getItem, the file on disk, the static getCachedPath
 * lookup and the services the app was asked to start. One test also hands the cached URL to an
 * AudioService to show that playback uses the local copy.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService: downloads from a loopback server, the index file, delete and merge.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Served by the loopback server and compared byte for byte with the cached file.
     */
    private static final byte[] SONG = "not really an mp3, but bytes enough".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadWithAutoplayCachesTheFileAndPlaysThenDeleteRemovesIt() throws Exception {
        // Try-with-resources closes the server even when an assertion fails.
        try (LoopbackServer server = new LoopbackServer()) {
            server.pages.put("/song.mp3", SONG);
            String url = server.url("/song.mp3");
            AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
            // The autoplay extras carry the PLAY PendingIntent, which should be sent only once the
            // file is cached.
            service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, playIntent()), 0, 1);
            // The download runs on the executor, so nothing below may be checked until it has
            // finished.
            finishDownloads(service);

            CacheItem item = service.getItem(url);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            File file = new File(service.getFilePath(item.fileName));
            assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
            assertEquals(file.getAbsolutePath(), AudioCacheService.getCachedPath(app, url));
            // The shadow application records started services instead of running them, so the PLAY
            // sent by the autoplay intent can be read back here.
            assertEquals("com.lanterio.lagu.daerah.papua.lengkap.audio.action.PLAY",
                    shadowOf(app).getNextStartedService().getAction());
            // The player takes the cached copy instead of the stream.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            Playlist playlist = new Playlist();
            playlist.setItems(Collections.singletonList(new AudioItem(url, "Song", null, AudioItem.TrackType.REMOTE)));
            audio.setPlaylist(playlist);
            audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                    .putExtra("com.lanterio.lagu.daerah.papua.lengkap.extra.TRACK_INDEX", 0), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
            // The item is REMOTE with the server URL, so a false isStreaming shows the player
            // opened the cached path.
            assertFalse(audio.isStreaming());

            // Uses start id 2 because the download used 1.
            service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
            assertFalse(service.contains(url));
            assertFalse(file.exists());
            assertNull(AudioCacheService.getCachedPath(app, url));
            // Any other name is a private file, as for any Context.
            app.openFileOutput("other.txt", 0).close();
            // A name that is not a cached URL falls through to an ordinary private-file delete.
            assertTrue(service.deleteFile("other.txt"));
            assertFalse(app.getFileStreamPath("other.txt").exists());
        }
    }

    @Test
    public void failedDownloadLeavesNoFileAndDoesNotPlay() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.url("/missing.mp3");
            AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
            // Called directly instead of by intent; the item stays QUEUED until the executor runs
            // it.
            service.download(url, false, true, playIntent());
            assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
            finishDownloads(service);

            // No page is registered for this path, so the request fails; exactly one hit means the
            // failure was not retried.
            assertEquals(1, server.hits("/missing.mp3"));
            assertEquals(CacheItem.CacheState.NONE, service.getItem(url).state);
            assertNull(AudioCacheService.getCachedPath(app, url));
            // No partial file whose name starts with "audio" may be left in the cache directory.
            assertEquals(0, app.getCacheDir().listFiles((dir, name) -> name.startsWith("audio")).length);
            // The autoplay intent must not be sent when the download fails.
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void indexSurvivesANewInstanceAndTakesInAnOldIndex() throws Exception {
        String kept = "http://example.test/kept.mp3";
        String added = "http://example.test/added.mp3";
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // The first instance writes its own index with the URL pinned and PAUSED.
        first.setFlag(kept, true);
        first.setStatus(kept, CacheItem.CacheState.PAUSED);
        // A second index file is written by hand, holding an unpinned copy of kept and a QUEUED
        // entry for added.
        try (OutputStream out = app.openFileOutput("Audio369932_cache.dat", 0)) {
            out.write(("{\"" + kept + "\":{\"pinned\":false},\"" + added + "\":{\"state\":\"QUEUED\"}}").getBytes());
        }

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.changeFile("audio_cache.dat");
        // The assertions below require entries already in the index to keep their values over the
        // merged file, as kept stays pinned and PAUSED, and only new URLs to be added.
        second.mergeAndDelete("Audio369932_cache.dat");
        // No such file was ever written, so merging it must not throw or change anything.
        second.mergeAndDelete("Audio369938_cache.dat");

        CacheItem item = second.getItem(kept);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem(added).state);
        assertFalse(app.getFileStreamPath("Audio369932_cache.dat").exists());
        // A fresh instance that still sees added shows that the merged index was saved, not only
        // held in memory.
        AudioCacheService third = Robolectric.buildService(AudioCacheService.class).create().get();
        assertTrue(third.contains(added));
    }

    private PendingIntent playIntent() {
        Intent play = new Intent("com.lanterio.lagu.daerah.papua.lengkap.audio.action.PLAY", null, app, AudioService.class);
        // Request code 1 and FLAG_IMMUTABLE; the action is the one asserted after the autoplay
        // download.
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * shutdown lets queued tasks run to the end, and awaitTermination blocks until they do; the
     * test fails if they take longer than 20 seconds.
     */
    private static void finishDownloads(AudioCacheService service) throws InterruptedException {
        service.executor.shutdown();
        assertTrue(service.executor.awaitTermination(20, TimeUnit.SECONDS));
    }
}

/*
 * Runs every download on one single-thread executor, so tracks arrive one after another. The
 * Future of each queued URL is kept in downloads, which lets duplicate requests be dropped and
 * lets cancelDownload interrupt a download. Every index change goes through set() or put() and is
 * written to the index file at once by store(). The bound-call methods are synchronized on the
 * service, and the worker thread takes the same lock for its map and index changes. Once no
 * download is left, stopWhenIdle stops the service.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads tracks into the app's cache folder, one at a time on a worker thread, and keeps the
 * cache index: a JSON object in app-private storage that maps each track URL to its entry
 * ({@code fileName}, {@code pinned}, {@code state}, {@code value}). Started with the DOWNLOAD and
 * DELETE intents, or bound (the binder is a ServiceBinder) for the calls below, all keyed by URL.
 */
public class AudioCacheService extends Service {
    static final String ACTION_DOWNLOAD = "com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.lanterio.lagu.daerah.papua.lengkap.AudioCache.action.DELETE";
    static final String EXTRA_FROM_URI = "com.lanterio.lagu.daerah.papua.lengkap.extra.FROM_URI";
    static final String EXTRA_AUTOPLAY = "com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.lanterio.lagu.daerah.papua.lengkap.extra.AUTOPLAY_INTENT";
    /**
     * getCachedPath always reads this default file, whichever file changeFile has switched the
     * service to.
     */
    static final String INDEX_FILE = "audio_cache.dat";

    private static final String FILE_NAME = "fileName";
    private static final String PINNED = "pinned";
    private static final String STATE = "state";
    private static final String VALUE = "value";
    /**
     * Used for both the connect timeout and the read timeout: 30 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * A single thread, so downloads run strictly in the order they were submitted.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Queued or running downloads by URL. */
    private final Map<String, Future<?>> downloads = new HashMap<>();
    /** The PendingIntent to send when the download of a URL is done. */
    private final Map<String, PendingIntent> playWhenDone = new HashMap<>();
    private String indexFile = INDEX_FILE;
    private JSONObject index;
    /**
     * Passed to stopSelf(int), which stops the service only when no newer start request has
     * arrived since.
     */
    private int lastStartId;

    /**
     * Absolute path of the downloaded file of a URL, as the cache index file records it, or null
     * when the URL has none (or its file is gone).
     */
    static String getCachedPath(Context context, String url) {
        // Reads and parses the whole index file on every call, so it works without a bound or
        // running service.
        return cachedPath(context, readIndex(context, INDEX_FILE).optJSONObject(url));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A missing or unreadable file gives an empty index, never null.
        index = readIndex(this, indexFile);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_DOWNLOAD.equals(intent.getAction())) {
            download(url, false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (ACTION_DELETE.equals(intent.getAction()) && contains(url)) {
            // DELETE of a URL with no entry is skipped by the contains check, so it never reaches
            // deleting a private app file of the same name.
            deleteFile(url);
        }
        // After a DOWNLOAD the map holds the URL, so the service only stops here after a DELETE or
        // another action while nothing is queued.
        stopWhenIdle();
        // With START_NOT_STICKY the system never calls this with a null intent after a kill, and
        // the intent reads above depend on that.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running download, and copy() turns that interrupt into an
        // InterruptedIOException.
        executor.shutdownNow();
        super.onDestroy();
    }

    /** Switches to another index file. */
    synchronized void changeFile(String indexFile) {
        this.indexFile = indexFile;
        // The previous index file is left as it is; mergeAndDelete is the way to carry its entries
        // over.
        index = readIndex(this, indexFile);
    }

    /**
     * Adds the entries of an old index file that the current index lacks, then deletes the old
     * file. A missing file adds nothing.
     */
    synchronized void mergeAndDelete(String oldIndexFile) {
        JSONObject old = readIndex(this, oldIndexFile);
        for (Iterator<String> urls = old.keys(); urls.hasNext(); ) {
            String url = urls.next();
            // Entries already in the current index win. For example, with old {a, b} and current
            // {b}, only a is added and the current b is kept.
            if (!index.has(url)) {
                put(url, old.optJSONObject(url));
            }
        }
        // Stored even when nothing was added, so the current index file exists before the old one
        // is removed.
        store();
        // super.deleteFile is needed here, because this class's deleteFile would first look the
        // name up as a URL in the index.
        super.deleteFile(oldIndexFile);
    }

    String getFilePath(String fileName) {
        return new File(getCacheDir(), fileName).getAbsolutePath();
    }

    synchronized boolean contains(String url) {
        return index.has(url);
    }

    /** A copy of the entry of a URL, or null. */
    synchronized CacheItem getItem(String url) {
        JSONObject entry = index.optJSONObject(url);
        if (entry == null) {
            return null;
        }
        CacheItem item = new CacheItem();
        // The null default keeps a missing fileName null rather than an empty string.
        item.fileName = entry.optString(FILE_NAME, null);
        item.pinned = entry.optBoolean(PINNED);
        // A missing state reads as NONE. An unknown name makes valueOf throw
        // IllegalArgumentException.
        item.state = CacheItem.CacheState.valueOf(entry.optString(STATE, CacheItem.CacheState.NONE.name()));
        return item;
    }

    /**
     * Each of these setters creates the URL's entry if needed and writes the whole index to disk
     * at once.
     */
    synchronized void setFlag(String url, boolean pinned) {
        set(url, PINNED, pinned);
    }

    synchronized void setStatus(String url, CacheItem.CacheState state) {
        set(url, STATE, state.name());
    }

    /** Stores the resume position of a URL. */
    synchronized void setCacheValue(String url, int value) {
        set(url, VALUE, value);
    }

    void downloadFile(String url) {
        download(url, false, false, null);
    }

    /**
     * Queues the download of a URL unless it is queued already; with autoplay, sends onDone once
     * the file is in the cache (at once if it is there already). {@code flag} is unused: every
     * caller passes false.
     */
    synchronized void download(final String url, boolean flag, boolean autoplay, PendingIntent onDone) {
        if (autoplay) {
            // Recorded before the duplicate check, so a request for a URL that is already queued
            // can still attach its autoplay intent. A later request replaces an earlier one.
            playWhenDone.put(url, onDone);
        }
        if (downloads.containsKey(url)) {
            return;
        }
        // An already cached URL keeps its DOWNLOADED state. The task is still submitted, and
        // runDownload then finds the file and only sends onDone.
        if (cachedFile(url) == null) {
            setStatus(url, CacheItem.CacheState.QUEUED);
        }
        // The Future is stored under the lock, and runDownload removes it under the same lock, so
        // containsKey tells whether a task is pending.
        downloads.put(url, executor.submit(() -> runDownload(url)));
    }

    synchronized void cancelDownload(String url) {
        Future<?> download = downloads.remove(url);
        playWhenDone.remove(url);
        if (download != null) {
            // A task that is still queued never starts. A running one is interrupted, and its
            // partial file is deleted in fetch().
            download.cancel(true);
            // A finished file keeps its DOWNLOADED state; only a URL without a cached file goes
            // back to NONE.
            if (cachedFile(url) == null) {
                setStatus(url, CacheItem.CacheState.NONE);
            }
        }
    }

    /**
     * Deletes the cached file of a URL and its entry. Any other name is a file of the app's
     * private storage, as for ContextWrapper.
     */
    @Override
    public synchronized boolean deleteFile(String name) {
        // JSONObject.remove returns the removed value, or null when the name is not a URL in the
        // index.
        JSONObject entry = (JSONObject) index.remove(name);
        if (entry == null) {
            return super.deleteFile(name);
        }
        store();
        String fileName = entry.optString(FILE_NAME, null);
        // Gives true when the entry had no file name; otherwise gives the result of deleting that
        // cache file.
        return fileName == null || new File(getCacheDir(), fileName).delete();
    }

    /** On the worker thread: fetches the URL unless it is cached, then sends its autoplay intent. */
    private void runDownload(String url) {
        // An already cached URL counts as done without any network fetch.
        boolean done = cachedFile(url) != null || fetch(url);
        // A cancelled or shut-down task leaves without touching the maps or the state, since
        // cancelDownload has already cleared them.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        PendingIntent onDone;
        synchronized (this) {
            downloads.remove(url);
            onDone = playWhenDone.remove(url);
            if (!done) {
                setStatus(url, CacheItem.CacheState.NONE);
            }
            // Runs inside the lock, so a download queued at the same moment is seen before the
            // service decides to stop.
            stopWhenIdle();
        }
        // onDone is sent outside the lock, and it is null unless the request asked for autoplay.
        if (done && onDone != null) {
            try {
                onDone.send();
            } catch (PendingIntent.CanceledException e) {
                // The screen that asked is gone; the file stays cached.
            }
        }
    }

    /** Downloads a URL into a new file of the cache folder and records it as DOWNLOADED. */
    private boolean fetch(String url) {
        File file = null;
        try {
            // createTempFile picks a unique name from the prefix, a generated part and the suffix,
            // so two downloads never share a file.
            file = File.createTempFile("audio", ".cache", getCacheDir());
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // getInputStream throws for HTTP error statuses such as 404, which ends in the
                // catch below as a failed fetch.
                copy(in, out);
            } finally {
                connection.disconnect();
            }
            // The entry is written only after the whole file has been copied, so a partial file is
            // never recorded.
            synchronized (this) {
                set(url, FILE_NAME, file.getName());
                set(url, STATE, CacheItem.CacheState.DOWNLOADED.name());
            }
            return true;
        } catch (IOException e) {
            // A failed or interrupted fetch deletes its partial file.
            if (file != null) {
                file.delete();
            }
            return false;
        }
    }

    private synchronized String cachedFile(String url) {
        return cachedPath(this, index.optJSONObject(url));
    }

    private void stopWhenIdle() {
        // Only running downloads are checked. A service that screens are still bound to is not
        // destroyed by stopSelf.
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void set(String url, String key, Object value) {
        JSONObject entry = index.optJSONObject(url);
        if (entry == null) {
            entry = new JSONObject();
            // The new entry is put into the index before the key is set, so the change below lands
            // in the index itself.
            put(url, entry);
        }
        try {
            entry.put(key, value);
        } catch (JSONException e) {
            // JSONObject.put throws JSONException only for values such as NaN or for a null key;
            // here it becomes an unchecked exception.
            throw new IllegalArgumentException(e);
        }
        // Every single change rewrites the whole index file.
        store();
    }

    private void put(String url, JSONObject entry) {
        try {
            index.put(url, entry);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void store() {
        // MODE_PRIVATE truncates the file, so each store replaces the earlier content completely.
        try (OutputStream out = openFileOutput(indexFile, MODE_PRIVATE)) {
            out.write(index.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            // The index stays in memory; the next change writes it again.
        }
    }

    /** The index in a file, empty when there is none. */
    private static JSONObject readIndex(Context context, String name) {
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // A parse error gives an empty object as well, so a damaged index starts over empty.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    private static String cachedPath(Context context, JSONObject entry) {
        String fileName = entry == null ? null : entry.optString(FILE_NAME, null);
        // Nothing counts as cached while CacheSettings.isPinningEnabled() is false, even if the
        // file exists.
        if (!CacheSettings.isPinningEnabled() || TextUtils.isEmpty(fileName)) {
            return null;
        }
        File file = new File(context.getCacheDir(), fileName);
        // An entry whose file is gone from the cache folder, which the system may clear, counts as
        // not cached.
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    /** Copies a stream; a cancelled download stops here. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            // Checked after each read, so a cancel takes effect once the current read of up to
            // 8192 bytes returns.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            out.write(buffer, 0, n);
        }
    }
}

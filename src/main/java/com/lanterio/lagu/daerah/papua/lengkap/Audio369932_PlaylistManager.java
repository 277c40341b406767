/*
 * Runs playlist load, expand and save requests on the worker thread of an IntentService and
 * reports each outcome to the UI through local broadcasts. A successful LOAD stores its playlist
 * in the static lastPlaylist, EXPAND rebuilds lastPlaylist from string-array resources and
 * replaces it, and SAVE writes lastPlaylist to a file. EXPAND and SAVE therefore need a prior
 * successful LOAD or a call to setLastPlaylist. Every state change goes through setStatus, which
 * also commits it to SharedPreferences so the static getStatus helpers can read progress from any
 * context. CANCEL is handled in onStartCommand on the main thread, which sets flags that the
 * worker checks between steps.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio369932_PlaylistManager extends IntentService {

    /** State **/
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; broadcastError copies this value into its ERROR broadcast.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced by every load and save; onStartCommand and onDestroy cancel whichever loader is
     * current by setting its cancelMode.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /** The current playlist, set when a playlist is loaded or expanded. */
    private static Playlist lastPlaylist;

    /** Broadcasts messages to UI **/
    private LocalBroadcastManager broadcaster;

    public Audio369932_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio369932_PlaylistManager");
    }

    /**
     * Putting a max age of 0 turns off the staleness check in loadPlaylist, so this intent loads
     * the file whatever its age; an intent without this extra gets the 86400000 ms (24 hour)
     * default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String resource) {
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.action.LOAD", null, context, Audio369932_PlaylistManager.class);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", resource);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist whose filename is specified by parameter <code>filename</code>. If parameter
     * <code>maxAge</code> &gt; 0, does not load the playlist if it's older than <code>maxAge</code>
     * milliseconds. Returns the loaded playlist or <code>null</code> if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            LoadStatus loadStatus = LoadStatus.UNKNOWN;
            try {
                // Taken before load runs, so the file's age is measured from the start of the
                // request.
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader reports cancelled, nothing is read, null is returned and the status
                // stays as the caller left it; a file that holds no playlist ends in ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86400000 and a file last modified 90000000 ms before `time`
                    // gives delta 90000000 > maxAge, so the result is STALE and null. A negative
                    // delta (a timestamp later than now) is also STALE, and maxAge 0 skips the
                    // test.
                    long delta = time - loader.lastModified;
                    if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                        /* the stored playlist is too old. Do not reload. */
                        loadStatus = LoadStatus.STALE;
                        setStatus(loadStatus);
                        return null;
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        loadStatus = LoadStatus.FRESH;
                        setStatus(loadStatus);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in lastPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Still null when the loader was cancelled or failed, which onHandleIntent treats
                // as cancelled or not loaded.
                return playlist;
            }
            catch(FileNotFoundException x) {
                /* No playlist file yet */
                loadStatus = LoadStatus.NOT_FOUND;
            }
            catch(IOException x) {
                x.printStackTrace();
                loadStatus = LoadStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks, because the try block returns on every other
            // path; records NOT_FOUND or ERROR_LOADING.
            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it ends in ERROR_SAVING and an
     * ERROR broadcast. On success the status goes SAVING then SAVED and PLAYLIST_SAVED carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(LoadStatus.SAVING);
            // The new loader becomes the shared one, so a cancel arriving in onStartCommand during
            // the save reaches it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    /* send message back to UI that we're done saving */
                    Intent intent = new Intent();
                    intent.setAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException x) {
                    x.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                // Skips the failure tail below, which would otherwise report ERROR_SAVING after a
                // successful save or a second time after the IOException.
                return;
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the volatile field and the stored "STATUS" preference in step; commit writes
     * synchronously, so getStatus in another component sees the new value once this returns.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String statusName = newStatus.name();
                editor.putString("STATUS", statusName);
                editor.commit();
            }
        }
    }

    /**
     * The static field outlives each service instance within the process, so other classes can
     * read the result of the last load or expand.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets a caller set the playlist that a later EXPAND or SAVE request will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Every action and broadcast name in this class begins with this prefix followed by "action."
     * or "broadcast.", so receivers can build their filter names from it.
     */
    public static String getActionPrefix() {
        return "com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.";
    }

    /**
     * Returns the most recently saved status.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing was ever stored; otherwise it is the name last written by
        // setStatus.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns true if the playlist manager is in the process of expanding now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is in the process of loading or expanding now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Read from preferences rather than the field, so it shows the last step recorded by
        // whichever request ran most recently, even from another component.
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is in the process of saving or expanding now.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because onCreate runs before onHandleIntent, and
        // every broadcast in the class uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save is left running while the status is SAVING; a loader busy
        // loading is flagged to cancel.
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        }
        // Also cancels an expander that has not started yet but is pending.
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the extras are read, so isLoadingOrExpanding is true
                // for the whole request.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three sources counts as cancelled: the flag set by a CANCEL intent,
                    // the loader's own cancel state, or an expander left cancelled by an earlier
                    // request.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            /* Send message back to UI that we're done loading */
                            Intent msg = new Intent();
                            msg.setAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored only when the load succeeds, so a failed or stale load leaves
                            // the previous playlist in place for EXPAND and SAVE.
                            lastPlaylist = playlist;
                            msg.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);
                            msg.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(msg);
                        }
                    }
                    else {
                        /* The playlist was not loaded. */
                        Intent msg = new Intent();
                        msg.setAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        msg.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.STATUS", status.name());
                        msg.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(msg);
                    }
                }
                else {
                    // A missing or empty filename never reaches loadPlaylist; broadcastError
                    // leaves out the FILENAME extra when it is null.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion always starts from the playlist held in lastPlaylist; with none stored
                // the request ends in ERROR_EXPANDING and an ERROR broadcast with no filename or
                // id.
                Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist != null) {
                    String sourceId = sourcePlaylist.id;
                    Playlist expandedPlaylist = null;
                    Resources resources = null;
                    // read in parameters
                    int idFiles = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    int idTitles = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int idDescriptions = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int idTrackTypes = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAsFilename = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME");
                    boolean doSave = false;
                    // A null filename passes this check, and if SAVE_AFTER_EXPANDING is set,
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(saveAsFilename)) {
                        doSave = intent.getBooleanExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrives before building starts ends the request without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null && (null != (resources = getResources()))) {
                        // The expander starts with the source playlist's id, title and current
                        // track arrays, and the four resource arrays are handed to setTracks;
                        // build() returns the expanded playlist.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(idFiles);
                            String[] titles = resources.getStringArray(idTitles);
                            String[] descriptions = resources.getStringArray(idDescriptions);
                            String[] trackTypes = resources.getStringArray(idTrackTypes);
                            expander.files = sourcePlaylist.files;
                            expander.titles = sourcePlaylist.titles;
                            expander.descriptions = sourcePlaylist.descriptions;
                            expander.trackTypes = sourcePlaylist.trackTypes;
                            expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked after building, so a cancel that lands while build() runs discards
                    // the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    else if (null != expandedPlaylist) {
                        // The expanded playlist keeps the storage key and asset folder of the one
                        // it replaces.
                        expandedPlaylist.storageKey = sourcePlaylist.storageKey;
                        expandedPlaylist.folder = sourcePlaylist.folder;
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is passed the source playlist, before lastPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (expandedPlaylist != null) {
                            /* Send message back to UI that we're done expanding */
                            Intent msg = new Intent();
                            msg.setAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist makes a later SAVE request or getLastPlaylist
                            // return the expanded playlist.
                            lastPlaylist = expandedPlaylist;
                            msg.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(msg);
                        }
                        // Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                        // first, and the stored status moves from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }

                    }
                    else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                // A null lastPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Copies the status field into the broadcast, so each caller sets the status first; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msg.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(msg);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lanterio.lagu.daerah.papua.lengkap.Audio369932.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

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
 * Background service that loads, expands and saves playlists and reports the results as local broadcasts.
 */
public class Audio369935_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all start with getActionPrefix(). The EXTRA names below use a
     * different prefix, so changing getActionPrefix() does not rename the extras.
     */
    private static final String ACTION_LOAD =
            "com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Preferences key under which the status is stored. */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread. Volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;
    
    /**
     * Used for both loading and saving, and replaced on each operation. The main thread reads it
     * in onStartCommand and onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send this field, not the stored preference.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance between intents.
     */
    private static Playlist currentPlaylist;

    /**
     * @return the prefix shared by this service's action and broadcast names, i.e.:<br/><code>
     * com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.</code>
     */
    public static String getActionPrefix() {
        // Keep the trailing dot. The preferences file name is this string without it, ending in
        // "PlaylistManager".
        return "com.lanterio.lagu.daerah.papua.lengkap.Audio369935.PlaylistManager.";
    }

    public Audio369935_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio369935_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns whether the stored status is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the field, so it can be called without a running instance.
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Returns whether this service is either loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Returns whether this service is either saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * @return the most recently loaded or expanded playlist, or null if there is none yet
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio369935_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Creates an intent to loadPlaylist the specified playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio369935_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the file age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist file.
     *
     * @param filename            the playlist file
     * @param maxFileAgeMillisecs <= 0 to accept a file of any age, otherwise a file older than this
     *                            is reported as stale and not used
     * @return the loaded playlist, or null if loading failed, was cancelled or the file was stale
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
        // Stays null unless a fresh file is loaded. Cancelled, failed, stale and exception paths
        // all return null.
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent loading does not count toward the file
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the status is not changed here and keeps the value the caller set; a
                // file that holds no playlist ends in ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check the file age to see if it's too stale
                    long fileAgeMillisecs = now - loader.lastModified;
                    // With the check on, a negative age (modified time after now) is also stale.
                    // Example: max 86400000, file 25 hours old gives age 90000000, so STALE.
                    if (maxFileAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxFileAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // create the Playlist and hand it to AudioService
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * @param context
     * @return The current status of this manager class which <b>may or may not</b> still be running
     * (running means performing an operation).
     */
    static LoadStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        LoadStatus status = LoadStatus.UNKNOWN;
        String statusText;
        SharedPreferences preferences =
                context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                        Context.MODE_PRIVATE
                );
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                statusText = preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
                // valueOf throws if the stored text is not the name of a LoadStatus constant, for
                // example after a constant is renamed.
                status = LoadStatus.valueOf(statusText);
            }
        }
        return status;
    }

    /**
     * Keeps the status in a field and stores it in the preferences.
     */
    private void setStatus(final LoadStatus status) {
        // keep track of the current status in a field
        this.status = status;
        // save status to preferences as well
        SharedPreferences preferences =
                getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                        Context.MODE_PRIVATE
                );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     *
     * @param savePlaylist the playlist to save
     * @param saveFilename the file to save to
     */
    private void savePlaylist(final Playlist savePlaylist, final String saveFilename) {
        // A null or empty filename gives ERROR_SAVING. With null, the error broadcast carries no
        // filename extra.
        if (savePlaylist == null || saveFilename == null || "".equals(saveFilename)) {
            // no playlist or saving filename specified?
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        } else {
            // Set before saving so onDestroy does not cancel the loader during a save.
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(savePlaylist);
            if (loader == null) {
                return;
            }
            // save to new file
            try {
                loader.save(this, saveFilename);
                // Set before the broadcast so receivers calling getStatus see SAVED.
                setStatus(LoadStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
            }
        }
    }

    /**
     * Broadcasts an error with the current status but does not do anything else
     * to set a loading/expanding/saving status - that must be done before calling this method.
     *
     * @param saveFilename (optional) if not null, the filename will be sent with the broadcast
     * @param playlistId   (optional) if not null, the playlist id will be sent with the broadcast
     */
    private void broadcastError(String saveFilename, String playlistId) {
        // broadcast an error to the listeners
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Omitted extras reach receivers as null from getStringExtra.
        if (saveFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this. onCreate runs before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // stop any running operation if necessary; saving is never interrupted
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        }
        // Unlike the loader, the expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            // cancel expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent data) {
        // Runs on the IntentService worker thread, one intent at a time, in arrival order.
        String action = null, saveFilename, playlistFilename;
        long loadTolerance;
        if (data != null) {
            action = data.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored even when the filename check below fails at once.
                setStatus(LoadStatus.LOADING);
                playlistFilename = data.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24 * 60 * 60 * 1000) applies only when the extra is absent.
                // createLoadIntent always sends 0.
                loadTolerance = data.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist newPlaylist;
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    // can't load without a filename
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    newPlaylist = loadPlaylist(playlistFilename, loadTolerance);
                    // Cancellation is checked after load returns and overrides any result. A
                    // cancel intent marks the loader and the expander and sets the flag.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // was cancelled while loading
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (newPlaylist != null) {
                        // got it, now send a playlist loaded broadcast
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers calling getCurrentPlaylist get the
                            // new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // the load operation failed or the file was stale
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Local copy, so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist originallyLoadedPlaylist = currentPlaylist;
                if (originallyLoadedPlaylist == null) {
                    // there is no playlist to expand
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    int filesResId,
                            titlesResId,
                            descriptionsResId,
                            trackTypesResId;
                    // All four ids must be supplied. The default 0 is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException for it.
                    filesResId = data.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = data.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = data.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = data.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = data.getStringExtra(EXTRA_FILENAME);
                    // False when the extra is absent. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveNow = !"".equals(saveFilename) &&
                            data.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This only catches a cancel that arrived before expansion starts. A later
                    // cancel is caught through expander.isCancelled() below.
                    if (cancelled) {
                        // was cancelled immediately
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originallyLoadedPlaylist.id);
                        return;
                    } else if (originallyLoadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Keeps the original id and title, so the expanded playlist has the
                            // same id as the one loaded.
                            expander = new Playlist.PlaylistExpander(originallyLoadedPlaylist.id, originallyLoadedPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // copy the remaining attributes of the originally loaded playlist
                                expander.description = originallyLoadedPlaylist.description;
                                expander.sourceUrl = originallyLoadedPlaylist.sourceUrl;
                                expander.author = originallyLoadedPlaylist.author;
                                expander.imageUrl = originallyLoadedPlaylist.imageUrl;
                                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked first, so a cancelled build is reported as cancelled even if build()
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // expander was cancelled
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originallyLoadedPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        // The expanded playlist keeps the storage key and asset folder of the one
                        // it replaces.
                        expandedPlaylist.storageKey = originallyLoadedPlaylist.storageKey;
                        expandedPlaylist.folder = originallyLoadedPlaylist.folder;
                        setStatus(LoadStatus.EXPANDED);
                        // notify AudioService about the expansion
                        AudioService.onPlaylistExpanded(originallyLoadedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers calling getCurrentPlaylist see the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so the status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveNow) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        // expansion failed
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, originallyLoadedPlaylist.id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                Playlist savePlaylist = currentPlaylist;
                // The filename extra names the target file. A missing one makes savePlaylist
                // report ERROR_SAVING.
                String filename = data.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent would only see the cancel after
        // the running intent has finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // only care about cancel events, stop or start the service
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, which leads to onDestroy.
            stopSelf();
        }
        // The cancel intent is still queued through super and reaches onHandleIntent, where
        // ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}

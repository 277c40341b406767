/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches load, expand and
 * save actions, while onStartCommand handles cancel on the main thread by flagging the current
 * loader and expander mid-run. Every state change goes through setStatus, which keeps it in a
 * volatile field and writes it to shared preferences so the static helpers can check progress from
 * elsewhere. The result lives in a static field that expand reads, so a load or setCurrentPlaylist
 * must come before an expand.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369938_PlaylistManager extends IntentService {

    public Audio369938_PlaylistManager() {
        super("Audio369938_PlaylistManager");
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN for each new instance; its name is what broadcastError and the not-loaded
     * broadcast report.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent and never cleared, so any later load or expand handled by this same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {

        super.onCreate();
        // Created here, before any intent is handled, because every broadcast in the class sends
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Audio369938_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {

        // A job is told to cancel unless the recorded status is SAVING, which lets a save already
        // under way run to the end.
        if (status != LoadStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
                }
            }
        }

        if (expander != null) {
            if (expander.isExpanding() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread when the intent arrives, so a cancel reaches a job still running
        // in onHandleIntent; the cancel intent is still queued by super and later does nothing
        // there.
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (24 * 3600 * 1000 = 86,400,000 ms); createLoadIntent sends
                // 0, which turns the age check off in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);

                // A missing or empty name fails before any loader is created, and the error
                // broadcast carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load returns, so a cancelled load never replaces
                // currentPlaylist, even if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    } else {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(LoadStatus.EXPANDING);

                // Taken into a local so the rest of the expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist currPlaylist = currentPlaylist;
                String currPlaylistId = null;

                if (currPlaylist != null) {
                    currPlaylistId = currPlaylist.id;
                } else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
                }

                // Each id names a string-array resource; the four arrays are handed to the
                // expander as the track data.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off; a null name with the flag set still passes here
                // and is then turned down by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    return;
                } else if (currPlaylist != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        // The new expander replaces any earlier one, so a later cancel or
                        // onDestroy targets this expansion; the metadata copied below keeps the
                        // rebuilt playlist's details.
                        expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
                        if (expander != null) {

                            String[] filesArr = resources.getStringArray(filesResId);
                            String[] titlesArr = resources.getStringArray(titlesResId);
                            String[] descriptionsArr = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArr = resources.getStringArray(trackTypesResId);
                            expander.description = currPlaylist.description;
                            expander.author = currPlaylist.author;
                            expander.category = currPlaylist.category;
                            expander.imageName = currPlaylist.imageName;
                            newPlaylist = expander.setTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                        }
                    }
                }

                // A cancel wins over a playlist that was built anyway, so nothing is published in
                // that case.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylistId);
                } else if (newPlaylist != null) {
                    // The expanded playlist keeps the storage key and asset folder of the one
                    // it replaces.
                    newPlaylist.storageKey = currPlaylist.storageKey;
                    newPlaylist.folder = currPlaylist.folder;
                    setStatus(LoadStatus.EXPANDED);
					// AudioService is told with the old playlist, before currentPlaylist is
					// switched to the new one.
					AudioService.onPlaylistExpanded(currPlaylist);
                    if (newPlaylist != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers see EXPANDED first
                    // and then a saved or error broadcast, and status moves on to SAVING and
                    // SAVED.
                    if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, currPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(LoadStatus.SAVING);
                // Saves whatever currentPlaylist holds right now; a null playlist or name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Static, so the playlist outlives any one service instance and is shared with the package's
     * callers.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {

        currentPlaylist = p;
    }

    /**
     * commit writes at once, so a getStoredStatus call from another component right after sees the
     * new value.
     */
    private void setStatus(LoadStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise valueOf turns the stored name back
     * into the enum.
     */
    static LoadStatus getStoredStatus(ContextWrapper context) {

        LoadStatus newStatus = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            newStatus = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        LoadStatus status = getStoredStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {

        return (getStoredStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    /**
     * Returns the loaded playlist only when it is new enough, otherwise null with the reason left
     * in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Captured before the read, so the age is measured from when the load started.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
					// A file that holds no playlist ends the load; a cancel keeps the status.
					if (loader.hasFailed())
						setStatus(LoadStatus.ERROR_LOADING);
					return newPlaylist;
				} else {
					long loadAgeMillisecs = nowMillisecs - loader.lastModified;
					// Example: max age 86,400,000 ms and a file last changed 2 hours ago gives age
					// 7,200,000, inside range, so FRESH; a time in the future gives a negative age
					// and counts as STALE.
					if (maxAgeMillisecs <= 0 || (loadAgeMillisecs >= 0 && loadAgeMillisecs <= maxAgeMillisecs)) {
						newPlaylist = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else {
						setStatus(LoadStatus.STALE);
						return null;
					}
				}
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because FileNotFoundException is a subclass of it;
                // the method then returns null.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Refuses a null playlist or a missing or empty name before touching storage, and reports
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // The new loader wrapping the playlist replaces the one from loading, so a cancel now
        // reaches this save.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
			return;
		}

		boolean errorSaving = false;

		try {
			loader.save(this, filename);
			setStatus(LoadStatus.SAVED);
		} catch (IOException e) {
			e.printStackTrace();
			errorSaving = true;
		}

		// A failed write reports ERROR_SAVING and returns before the saved broadcast is sent.
		if (errorSaving) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcIntent);
	}

    /**
     * The status name is always included; filename and playlist id are added only when not null,
     * so receivers must test for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcIntent);
    }

    static public String getActionPrefix() {

        // Every action and broadcast string begins with this value, so receivers can match on it.
        return PREFIX + ".";
    }

    /**
     * Creates an intent for this service to load the playlist stored in the
     * given file, regardless of its age.
     *
     * @param context context the intent is created for
     * @param filename name of the playlist file
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The explicit class makes the intent go only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio369938_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String PREFIX = "com.lanterio.lagu.daerah.papua.lengkap.Audio369938.PlaylistManager";

    // Extras use a prefix without "Audio369938"
    private static final String EXTRA_PREFIX = "com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager";

    /**
     * Incoming request actions handled by onStartCommand and onHandleIntent.
     */
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    /**
     * Outgoing local broadcast actions; each one is sent with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * The preferences file is named after PREFIX and holds a single key, STATUS, with the last
     * status name.
     */
    private static final String PREF_PREFIX = PREFIX;
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
}

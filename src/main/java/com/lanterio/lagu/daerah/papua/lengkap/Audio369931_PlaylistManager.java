/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and rejects it
 * when it is older than a maximum age, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a LoadStatus both
 * in a field and in private preferences, then reports the outcome through a local broadcast. The
 * last loaded or expanded playlist is kept in a static field that LOAD and EXPAND replace and that
 * EXPAND and SAVE read. CANCEL is handled on the main thread in onStartCommand, where it flags the
 * running loader or expander.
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

/*
 ** Background service that loads, expands and saves the current playlist
 ** and reports the outcome through local broadcasts.
 */
public class Audio369931_PlaylistManager extends IntentService
{
    /**
     * Returns the prefix shared by this service's action and broadcast names; the names below are
     * spelled out in full rather than built from it.
     */
    public static String getPrefix() { return "com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager."; }
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set on the worker thread by load and savePlaylist; onStartCommand and onDestroy read it on
     * the main thread to switch it to CANCEL mode.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives the service instance between requests; LOAD and EXPAND replace it,
     * while EXPAND and SAVE read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only a CANCEL intent sets this, and nothing resets it, so every later LOAD or EXPAND handled
     * by the same instance reports a cancel.
     */
    private volatile boolean cancelled;

    /**
     * A maximum age of 0 turns off the staleness test in load, because that test needs maxAge > 0,
     * so a file of any age is accepted instead of the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.action.LOAD", null, context, Audio369931_PlaylistManager.class);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING, and so does an
     * IOException; only a completed save reaches SAVED and broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(LoadStatus.SAVING);
            // Replacing the field makes this loader the one that CANCEL acts on; onDestroy leaves
            // it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            try
            {
                if(loader == null)
                    return;

                loader.save(Audio369931_PlaylistManager.this, filename);
                setStatus(LoadStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);

                // Returning here is the only way to skip the ERROR_SAVING path below.
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist on success with status FRESH, and otherwise returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the load was
     * cancelled.
     */
    private Playlist load(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();

        if(loader == null)
            return null;

        Playlist playlist = null;
        LoadStatus errorStatus;

        try
        {
            long start = System.currentTimeMillis();
            loader.load(Audio369931_PlaylistManager.this, filename);

            // A cancel returns without touching the status, so the caller sets CANCELLED_LOADING;
            // a file that holds no playlist ends in ERROR_LOADING.
            if(loader.isCancelled() ||
               loader.hasFailed())
            {
                if(loader.hasFailed())
                    setStatus(LoadStatus.ERROR_LOADING);
                return null;
            }

            // Example: a load that starts at 10,000,000 on a file modified at 9,000,000 gives an
            // age of 1,000,000 ms, which is within the 86,400,000 ms default; a modification time
            // later than start gives a negative age, which also counts as STALE.
            long age = start - loader.lastModified;

            if(maxAge > 0 &&
               (age < 0 ||
                age > maxAge))
            {
                setStatus(LoadStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(Audio369931_PlaylistManager.this);
            setStatus(LoadStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it as current and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException e)
        {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of it.
            errorStatus = LoadStatus.NOT_FOUND;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            errorStatus = LoadStatus.ERROR_LOADING;
        }

        setStatus(errorStatus);
        // Only the exception paths reach this line, and at that point playlist is still null.
        return playlist;
    }

    // The status is also kept in the preferences so that other components can query it.
    private void setStatus(LoadStatus status)
    {
        // Assigned first, so broadcastError, which reads the field, reports this status.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStoredStatus call right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; preferences persist, so the value may
     * come from an earlier run of the service.
     */
    static LoadStatus getStoredStatus(ContextWrapper context)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null &&
           prefs.contains("STATUS"))
        {
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Adds the current status so receivers can tell which failure occurred; filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.STATUS", status.name());

        if(filename != null)
            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);

        if(playlistId != null)
            intent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio369931_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio369931_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses this manager, so it must be created here before any request is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();

            if("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if(loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;

                if(expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        if(status != LoadStatus.SAVING &&
           loader != null &&
           (loader.isLoading() ||
            loader.isSaving()))
        {
            // Leaves a save that is under way running, because the cancel applies only when the
            // status is not SAVING.
            loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        }

        if(expander != null &&
           (expander.isExpanding() ||
            expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent has no action to act on.
        if(intent == null)
            return;

        String action = intent.getAction();

        if("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            long maxAge = intent.getLongExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A missing or empty filename fails before any file access.
            if(filename == null ||
               "".equals(filename))
            {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = load(filename, maxAge);

            // The check runs after load, so a cancel that arrived during the load overrides
            // whatever status load set; the expander field still holds the one from any earlier
            // EXPAND in this instance, so its cancelled state also counts here.
            if(cancelled ||
               (loader != null &&
                loader.isCancelled()) ||
               (expander != null &&
                expander.isCancelled()))
            {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status sent here may be STALE, NOT_FOUND or ERROR_LOADING.
            if(playlist == null)
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before the broadcast so that receivers calling getCurrentPlaylist already
                // get the new playlist.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return;
        }

        if("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(LoadStatus.EXPANDING);
            Playlist currentPlaylist = getCurrentPlaylist();

            // EXPAND needs a playlist that an earlier LOAD or EXPAND has left as current.
            if(currentPlaylist == null)
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = currentPlaylist.id;
            // Each of the four ids defaults to 0 when its extra is absent.
            int filesResId = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off whatever the extra says; a null filename passes
            // this test and is then rejected inside savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                                         intent.getBooleanExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;

            if(cancelled)
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if(currentPlaylist != null)
            {
                Resources resources = getResources();

                if(resources != null)
                {
                    // The new playlist copies id, title, source, version, kind and extra from the
                    // current one, so only its tracks come from the four parallel resource arrays.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                    if(expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.source = currentPlaylist.source;
                        expander.version = currentPlaylist.version;
                        expander.kind = currentPlaylist.kind;
                        expander.extra = currentPlaylist.extra;

                        playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Catches a CANCEL that reached the expander while it was building, and reports the id
            // saved before expansion.
            if(expander != null &&
               expander.isCancelled())
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(playlist != null)
            {
                // The expanded playlist keeps the storage key and asset folder of the one it
                // replaces, so it is the same playlist and its asset tracks can be opened.
                playlist.storageKey = currentPlaylist.storageKey;
                playlist.folder = currentPlaylist.folder;
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currentPlaylist);

                if(playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the EXPANDED broadcast and reports its own result through
                // PLAYLIST_SAVED or an error broadcast.
                if(saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        if("com.lanterio.lagu.daerah.papua.lengkap.Audio369931.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(LoadStatus.SAVING);
            // With no current playlist, savePlaylist ends in ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.lanterio.lagu.daerah.papua.lengkap.PlaylistManager.extra.FILENAME"));
        }

        // Cancel requests are handled in onStartCommand.
    }

    /**
     * Reads the stored status, so it works without a reference to the service instance; EXPANDING
     * counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        LoadStatus status = getStoredStatus(context);
        return (status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStoredStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, so during an expansion isLoading, isExpanding and isSaving
     * are all true.
     */
    static boolean isSaving(ContextWrapper context)
    {
        LoadStatus status = getStoredStatus(context);
        return (status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING);
    }
}

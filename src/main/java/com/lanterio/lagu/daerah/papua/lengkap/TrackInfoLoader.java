/*
 * Base of the AsyncTask loaders. A subclass's doInBackground returns a ShoutcastMetadata, a
 * String[] or an Integer code. onPostExecute converts that once into a four-element tag array and
 * a metadata value, then dispatches on the runtime type of the listener. The listener is fixed at
 * construction, and url is set in doInBackground and read afterwards in onPostExecute.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track-info loaders: loads in the background and hands the result to the one
 * listener it was made with, on the main thread. A cancelled loader calls no listener.
 *
 * The background result is a ShoutcastMetadata (status page), a String[] {title, artist, album,
 * year} (tags) or an Integer failure code. Each listener type gets it in its own form.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, Object> {

    /** Tag result; all arguments are null on failure. */
    public interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    /** One result for all loaders: metadata, ShoutcastMetadata.empty() for tags, null on failure. */
    public interface TrackInfoLoaderListener {
        void onTrackInfoLoaded(ShoutcastMetadata metadata);
    }

    /** Background result of a failed tag read. */
    static final Integer FAILED = -1;

    /**
     * Typed as Object so one field serves every listener type; the first matching instanceof
     * branch wins, so an object implementing several interfaces gets only that one callback.
     */
    private final Object listener;
    /** The URL asked for; null for an asset. */
    String url;

    TrackInfoLoader(Object listener) {
        this.listener = listener;
    }

    /** The title, artist, album and year tags of a retriever whose source is set. */
    static String[] tags(MediaMetadataRetriever retriever) {
        // An entry is null when the source lacks that tag.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // Nothing is left to free.
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Any result that is not a tag array gives four nulls, so tag listeners receive null
        // everywhere on failure and for status pages.
        String[] tags = result instanceof String[] ? (String[]) result : new String[4];
        // A status page passes through unchanged, tags map to the shared empty instance so they
        // still count as a success, and an Integer code maps to null; for example FAILED gives
        // null.
        ShoutcastMetadata metadata = result instanceof ShoutcastMetadata ? (ShoutcastMetadata) result
                : result instanceof String[] ? ShoutcastMetadata.empty() : null;
        // The order of these checks decides which callback runs. TrackInfoLoaderCallback gets
        // album before artist (tags[2], then tags[1]) with null item and description.
        // TrackInfoCallback gets null only on failure, so a status page result yields a TrackInfo
        // of three nulls.
        if (listener instanceof Listener) {
            ((Listener) listener).onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else if (listener instanceof TrackInfoLoaderListener) {
            ((TrackInfoLoaderListener) listener).onTrackInfoLoaded(metadata);
        } else if (listener instanceof TrackInfoLoaderCallback) {
            ((TrackInfoLoaderCallback) listener).onTrackInfoLoaded(null, tags[0], tags[2], tags[1], tags[3], null);
        } else if (listener instanceof TrackInfoCallback) {
            ((TrackInfoCallback) listener).onTrackInfo(metadata == null ? null : new TrackInfo(tags[1], tags[2], tags[3]));
        } else if (listener instanceof RemoteTrackInfoLoaderCallback) {
            ((RemoteTrackInfoLoaderCallback) listener).onMetadataLoaded(url, metadata);
        } else if (listener instanceof RemoteTrackInfoLoader.Listener) {
            ((RemoteTrackInfoLoader.Listener) listener).onMetadataLoaded(metadata);
        } else if (listener instanceof RemoteTrackInfoLoader.DownloadListener) {
            RemoteTrackInfoLoader.DownloadListener download = (RemoteTrackInfoLoader.DownloadListener) listener;
            if (metadata == null) {
                // metadata is null only for a result that is neither tags nor a status page, which
                // the loaders return as an Integer code; the cast hands that code over, such as
                // NETWORK_ERROR (-2).
                download.onFailure(url, (Integer) result);
            }
            download.onMetadata(metadata);
        } else if (metadata != null) {
            ((MetadataLoader.MetadataLoaderListener) listener).trackInfoReady(url, metadata);
        } else {
            ((MetadataLoader.MetadataLoaderListener) listener).trackInfoUnavailable(url);
        }
    }
}

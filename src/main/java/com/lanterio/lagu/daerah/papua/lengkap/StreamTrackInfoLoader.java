/*
 * Opens a track URL with MediaMetadataRetriever on the loader's background thread. It returns the
 * four tags as a String[], or FAILED, for TrackInfoLoader.onPostExecute to deliver.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track that is not a live stream, from its URL.
 */
public class StreamTrackInfoLoader extends TrackInfoLoader<String> {

    public StreamTrackInfoLoader(TrackInfoLoaderCallback listener) {
        super(listener);
    }

    public StreamTrackInfoLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    public StreamTrackInfoLoader(Listener listener) {
        super(listener);
    }

    public StreamTrackInfoLoader(MetadataLoader.MetadataLoaderListener listener) {
        super(listener);
    }

    public StreamTrackInfoLoader(TrackInfoCallback listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload makes the retriever open the URL itself; a failure to open
            // or read it surfaces as a RuntimeException and yields FAILED.
            retriever.setDataSource(url, new HashMap<String, String>());
            return tags(retriever);
        } catch (RuntimeException e) {
            return FAILED;
        } finally {
            // Runs on every path, after the tags have been copied out.
            release(retriever);
        }
    }
}

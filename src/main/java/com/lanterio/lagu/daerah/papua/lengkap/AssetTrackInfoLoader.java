/*
 * Reads a track's tags from an asset through MediaMetadataRetriever and returns them, or the
 * FAILED marker, from doInBackground. The many constructors only forward whichever listener kind
 * they get to TrackInfoLoader.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title, artist, album and year tags of an asset file, given as the descriptor that
 * AssetManager.openFd returns.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoLoader(TrackInfoLoaderCallback listener) {
        super(listener);
    }

    public AssetTrackInfoLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    public AssetTrackInfoLoader(Listener listener) {
        super(listener);
    }

    public AssetTrackInfoLoader(MetadataLoader.MetadataLoaderListener listener) {
        super(listener);
    }

    public AssetTrackInfoLoader(TrackInfoCallback listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read. Its offset and length select the asset's bytes
            // inside the packed file that the descriptor points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return tags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure, such as a format the retriever can't read, gives the FAILED
            // marker instead of an exception.
            return FAILED;
        } finally {
            // The retriever is released on success and on failure alike.
            release(retriever);
        }
    }
}

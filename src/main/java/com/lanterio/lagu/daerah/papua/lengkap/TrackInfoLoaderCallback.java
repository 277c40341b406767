/*
 * Callback listing the six values that one tag result fills, in the argument order
 * TrackInfoLoader.onPostExecute must match.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Tag result of an AssetTrackInfoLoader or StreamTrackInfoLoader. Note the album-before-artist
 * order. item and description are always null; on failure all strings are null.
 */
public interface TrackInfoLoaderCallback {
    void onTrackInfoLoaded(AudioItem item, String title, String album, String artist, String year,
            String description);
}

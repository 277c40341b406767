/*
 * Listener with a single callback that takes a TrackInfo.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Tag result of an AssetTrackInfoLoader or StreamTrackInfoLoader; info is null on failure.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}

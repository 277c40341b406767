/*
 * Callback that receives a remote loader's result together with the URL it was started with.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Result of a RemoteTrackInfoLoader: the stream URL and its metadata, null on failure.
 */
public interface RemoteTrackInfoLoaderCallback {
    void onMetadataLoaded(String url, ShoutcastMetadata metadata);
}

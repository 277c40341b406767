/*
 * Used only as a namespace: the private constructor prevents instances, and the nested listener is
 * the one callback type that every track-info loader reports to.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Holder of the listener type that one screen uses with all three track-info loaders.
 */
public final class MetadataLoader {

    private MetadataLoader() {
    }

    /**
     * Success: trackInfoReady (the tag loaders pass ShoutcastMetadata.empty()). Failure:
     * trackInfoUnavailable. url is the URL asked for, null for an asset.
     */
    public interface MetadataLoaderListener {
        void trackInfoReady(String url, ShoutcastMetadata metadata);

        void trackInfoUnavailable(String url);
    }
}

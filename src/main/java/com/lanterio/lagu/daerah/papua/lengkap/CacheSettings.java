/*
 * Static switches fixed to true, so callers' checks for pinning and queueing always pass. The
 * private constructor prevents instances.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * The app's cache settings, fixed: caching is on.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Pinned or downloaded entries count (when their file exists). */
    static boolean isPinningEnabled() {
        return true;
    }

    /** QUEUED entries are downloaded automatically. */
    static boolean isQueueingEnabled() {
        return true;
    }
}

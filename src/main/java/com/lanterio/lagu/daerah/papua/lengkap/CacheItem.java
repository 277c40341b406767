/*
 * A plain mutable record with no logic of its own. A fresh entry is not pinned, has a null
 * fileName and is in state NONE.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * One entry of AudioCacheService's cache index, keyed by the track URL: the cached file, whether
 * the track is available offline and the cache or playback state of its row.
 */
public class CacheItem {

    /** Cache or playback state of a row. */
    public enum CacheState { NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    /** Available offline. */
    public boolean pinned;
    /** Name of the cached file, relative to the cache folder; null or empty when there is none. */
    public String fileName;
    public CacheState state = CacheState.NONE;
}

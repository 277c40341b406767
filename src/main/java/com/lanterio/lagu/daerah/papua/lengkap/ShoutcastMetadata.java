/*
 * Holds one parsed SHOUTcast status page: six counters and the song title, filled in the page's
 * field order by RemoteTrackInfoLoader.parse.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * A live stream's server status from its SHOUTcast status page. empty() is a shared instance
 * that stands for "no status", and screens test for it by identity.
 */
public class ShoutcastMetadata {

    /**
     * Its counters are public and writable, so a change to them would show in every "no status"
     * result that shares this instance.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    /** 0 means offline, anything else online. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Final, unlike the counters, and never null on either path that builds it.
     */
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The current song or stream title, "" if none. */
    public String getSongTitle() {
        return songTitle;
    }
}

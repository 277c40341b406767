/*
 * Plain holder of three tag strings, built by TrackInfoLoader for TrackInfoCallback listeners.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * A track's artist, album and year tags; any may be null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

/*
 * A Runnable for Audio369935 that removes dialog 3 and starts the stream. It then fills the info
 * box from the item alone, with artist, album, year and Shoutcast blank, and opens dialog 2.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Starts the stream and shows only the item's title and description, with the other fields blank.
 */
final class Audio369935ShowTrackInfoRunnable implements Runnable {
    final Audio369935 owner;

    /** The item we're about to play */
    final AudioItem item;

    Audio369935ShowTrackInfoRunnable(Audio369935 audio369935, AudioItem item) {
        this.owner = audio369935;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the same dialog that Audio369935TrackInfoFailedRunnable removes when a
        // lookup fails.
        owner.removeDialog(3);
        owner.startStream();
        // Called here before the fields are filled and before showingTrackInfo is set.
        owner.prepareTrackInfo();
        // No track info available: show the item's title and description only
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoBox();
        // Set only after populateTrackInfoBox has filled the box.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

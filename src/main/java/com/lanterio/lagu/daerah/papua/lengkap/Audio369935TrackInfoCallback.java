/*
 * Callback that receives loaded tags for one Audio369935 item. It closes dialog 3 and starts the
 * stream, then copies the item's title and description and the tags' artist, album and year.
 * Finally it fills the info box and opens dialog 2.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

final class Audio369935TrackInfoCallback implements TrackInfoCallback {
    final Audio369935 owner;

    /** The item whose track info is shown */
    final AudioItem item;


    Audio369935TrackInfoCallback(Audio369935 audio369935, AudioItem item) {
        this.owner = audio369935;
        this.item = item;
    }

    /**
     * The dialog is closed and the stream started before the info box is filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo track) {
        owner.removeDialog(3);
        // The stream starts whether or not any tags were found.
        owner.startStream();

        // Get title, artist, album and year info
        owner.trackInfoTitle = item.title;
        // A null track leaves artist, album and year blank. The Shoutcast field is always cleared.
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoBox();
        // Set before prepareTrackInfo and showDialog(2) run.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        // Dialog 2 is the same dialog that Audio369935ShowTrackInfoRunnable opens.
        owner.showDialog(2);
    }
}

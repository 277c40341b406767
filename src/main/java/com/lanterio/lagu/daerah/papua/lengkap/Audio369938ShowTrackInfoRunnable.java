/*
 * Fills the activity's track-info fields from the audio item alone, blanking artist, album, year
 * and shoutcast, then removes dialog 3, ends refreshing and loading state, and shows dialog 2.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

final class Audio369938ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Audio369938 activity;
    
    Audio369938ShowTrackInfoRunnable(Audio369938 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopRefreshing();
        activity.hideLoadingState();
        activity.trackInfoTitle = item.title;
        // Cleared rather than left alone, so no values from an earlier track carry over.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

/*
 * Copies track info for an audio item into the activity: title and description always come from
 * the item, artist, album and year from the info; then dialog 3 is removed and dialog 2 shown.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

final class Audio369938TrackInfoCallback implements TrackInfoCallback {
    private final AudioItem item;
    private final Audio369938 activity;
    
    Audio369938TrackInfoCallback(Audio369938 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopRefreshing();
        activity.trackInfoTitle = item.title;
        // A null info is accepted and yields empty strings for these three fields rather than
        // nulls.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.hideLoadingState();
        activity.showDialog(2);
    }
}

package com.lanterio.lagu.daerah.papua.lengkap;

final class Audio369938TrackInfoCallback implements TrackInfoCallback {
    private final AudioItem item;
    private final Audio369938 service;
    
    Audio369938TrackInfoCallback(Audio369938 inst, AudioItem item) {
        this.service = inst;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        service.removeDialog(3);
        service.stopRefreshing();
        service.trackInfoTitle = item.title;
        // With null info, artist, album and year become empty strings, so values from an earlier
        // track are not shown.
        if (info != null) {
            service.trackInfoArtist = info.artist;
            service.trackInfoAlbum = info.album;
            service.trackInfoYear = info.year;
        } else {
            service.trackInfoArtist = "";
            service.trackInfoAlbum = "";
            service.trackInfoYear = "";
        }
        service.trackInfoShoutcast = "";
        service.trackInfoDescription = item.description;
        // Runs after every field is set, so the views and dialog 2 show this item only.
        service.updateTrackInfoViews();
        service.showingTrackInfo = true;
        service.hideLoadingState();
        service.showDialog(2);
    }
}

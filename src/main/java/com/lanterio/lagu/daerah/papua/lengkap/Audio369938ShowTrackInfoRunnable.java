package com.lanterio.lagu.daerah.papua.lengkap;

final class Audio369938ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Audio369938 service;
    
    Audio369938ShowTrackInfoRunnable(Audio369938 inst, AudioItem item) {
        this.service = inst;
        this.item = item;
    }
    
    @Override
    public final void run() {
        service.removeDialog(3);
        service.stopRefreshing();
        service.hideLoadingState();
        // Fills only title and description from the item. The other fields are cleared so earlier
        // values do not remain.
        service.trackInfoTitle = item.title;
        service.trackInfoArtist = "";
        service.trackInfoAlbum = "";
        service.trackInfoYear = "";
        service.trackInfoShoutcast = "";
        service.trackInfoDescription = item.description;
        service.updateTrackInfoViews();
        service.showingTrackInfo = true;
        service.showDialog(2);
    }
}

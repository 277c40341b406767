package com.lanterio.lagu.daerah.papua.lengkap;

final class Audio369938TrackInfoDownloadListener implements RemoteTrackInfoLoader.DownloadListener {
    private final AudioItem item;
    private final Audio369938 service;
    
    Audio369938TrackInfoDownloadListener(Audio369938 inst, AudioItem item) {
        this.service = inst;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        service.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onFailure(String message, int responseCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other failure codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            // keep the message for these two failure codes
            service.lastBadHtml = message;
        }
    }
}

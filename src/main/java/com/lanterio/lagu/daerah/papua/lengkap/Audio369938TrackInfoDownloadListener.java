package com.lanterio.lagu.daerah.papua.lengkap;

final class Audio369938TrackInfoDownloadListener implements RemoteTrackInfoLoader.DownloadListener {
    private final AudioItem item;
    private final Audio369938 activity;
    
    Audio369938TrackInfoDownloadListener(Audio369938 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onFailure(String url, int error) {
        // Only BAD_STATUS_PAGE and NO_STATUS_PAGE keep the URL in lastBadHtml. Other failure codes
        // are ignored.
        if (error == RemoteTrackInfoLoader.BAD_STATUS_PAGE || error == RemoteTrackInfoLoader.NO_STATUS_PAGE) {
            // keep the URL for these two failure codes
            activity.lastBadHtml = url;
        }
    }
}

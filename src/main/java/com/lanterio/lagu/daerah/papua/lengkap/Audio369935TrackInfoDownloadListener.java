/*
 * Listener for the remote metadata download of one Audio369935 item. A result goes to
 * showTrackInfo together with that item. A BAD_STATUS_PAGE or NO_STATUS_PAGE failure is stored in
 * lastBadPageUrl.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Receives the metadata of an audio item, or the failure to get it.
 */
final class Audio369935TrackInfoDownloadListener implements RemoteTrackInfoLoader.DownloadListener {
    final Audio369935 owner;

    /** The audio item we're displaying */
    final AudioItem item;


    Audio369935TrackInfoDownloadListener(Audio369935 audio369935, AudioItem item) {
        this.owner = audio369935;
        this.item = item;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata metadata) {
        // The metadata is passed on unchanged, and the item comes from construction.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String url, int error) {
        // Only BAD_STATUS_PAGE and NO_STATUS_PAGE record the URL. Other failures are ignored.
        if (error == RemoteTrackInfoLoader.BAD_STATUS_PAGE || error == RemoteTrackInfoLoader.NO_STATUS_PAGE) {
            /* Remember the URL that failed. */
            owner.lastBadPageUrl = url;
        }
    }
}

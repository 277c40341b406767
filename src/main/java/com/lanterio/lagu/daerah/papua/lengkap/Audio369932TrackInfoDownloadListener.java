/*
 * Hands a downloaded Shoutcast metadata result to Audio369932.showTrackInfo for the item given at
 * construction, and stores the URL of some failures in lastBadHtml.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Handles the remote metadata download for one item.
 */
final class Audio369932TrackInfoDownloadListener implements RemoteTrackInfoLoader.DownloadListener
{

    Audio369932TrackInfoDownloadListener(Audio369932 audio369932, AudioItem audioItem)
    {
        activity = audio369932;
        item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata result)
    {
        // The item is the one bound at construction, so the result is shown for the track it was
        // requested for.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String url, int error)
    {
        // Only errors -3 and -1 record the URL; other failures leave lastBadHtml unchanged.
        if(error != RemoteTrackInfoLoader.BAD_STATUS_PAGE && error != RemoteTrackInfoLoader.NO_STATUS_PAGE)
            return;
        activity.lastBadHtml = url;
    }

    final Audio369932 activity;
    final AudioItem item;
}

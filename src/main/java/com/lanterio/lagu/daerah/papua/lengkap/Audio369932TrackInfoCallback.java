/*
 * Callback for loaded tag data on Audio369932. It closes the loading dialog and copies the item's
 * title and description, plus the loaded artist, album and year, into the activity's fields. Then
 * it updates the views, sets the showing flag and opens the info dialog.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Fills the track info dialog for one item from loaded tag data.
 */
final class Audio369932TrackInfoCallback implements TrackInfoCallback
{

    Audio369932TrackInfoCallback(Audio369932 audio369932, AudioItem audioItem)
    {
        activity = audio369932;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        activity.removeDialog(Audio369932.DIALOG_ID_GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        // The title always comes from the item, never from the tags.
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier item are never
        // shown.
        if(result != null)
        {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, because this path only has tag data.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Here refreshTrackInfo runs after the fields are filled and the flag is set, the reverse
        // of the order in Audio369932ShowTrackInfoRunnable.
        activity.refreshTrackInfo();
        activity.showDialog(Audio369932.DIALOG_ID_TRACK_INFO);
    }

    final Audio369932 activity;
    final AudioItem item;
}

/*
 * A Runnable that closes the loading dialog on Audio369932 and fills the track info fields with
 * only the item's title and description. It blanks the other fields, updates the views and shows
 * the info dialog.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Shows the info dialog with only the item's own title and description, all looked-up fields
 * empty.
 */
final class Audio369932ShowTrackInfoRunnable
    implements Runnable
{

    Audio369932ShowTrackInfoRunnable(Audio369932 audio369932, AudioItem audioItem)
    {
        activity = audio369932;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // The loading dialog is removed first, so it never stays open under the info dialog.
        activity.removeDialog(Audio369932.DIALOG_ID_GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        activity.refreshTrackInfo();
        // The fields are set after refreshTrackInfo and before updateTrackInfoViews.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // The flag is set after the views are updated and before the dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio369932.DIALOG_ID_TRACK_INFO);
    }

    final Audio369932 activity;
    final AudioItem item;
}

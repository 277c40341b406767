/*
 * A Runnable for a failed track info lookup on Audio369932. It removes the loading dialog and
 * shows a long toast, and leaves every info field unchanged.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio369932TrackInfoFailedRunnable
    implements Runnable
{

    Audio369932TrackInfoFailedRunnable(Audio369932 audio369932)
    {
        activity = audio369932;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio369932.DIALOG_ID_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio369932 activity;
}

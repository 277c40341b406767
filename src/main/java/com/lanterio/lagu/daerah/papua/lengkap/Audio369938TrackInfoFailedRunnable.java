/*
 * Removes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.widget.Toast;

final class Audio369938TrackInfoFailedRunnable implements Runnable {
    private final Audio369938 activity;
    
    Audio369938TrackInfoFailedRunnable(Audio369938 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

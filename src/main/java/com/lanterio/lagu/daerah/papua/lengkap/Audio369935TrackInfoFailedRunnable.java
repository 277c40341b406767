/*
 * A Runnable for a failed lookup on Audio369935 that removes dialog 3 and shows the
 * unable_to_get_track_info message.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. Unlike the other handlers, it does not start the stream.
 */
final class Audio369935TrackInfoFailedRunnable implements Runnable {
    final Audio369935 owner;

    Audio369935TrackInfoFailedRunnable(Audio369935 audio369935) {
        this.owner = audio369935;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

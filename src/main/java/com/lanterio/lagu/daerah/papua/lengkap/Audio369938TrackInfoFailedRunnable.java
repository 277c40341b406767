package com.lanterio.lagu.daerah.papua.lengkap;

import android.widget.Toast;

final class Audio369938TrackInfoFailedRunnable implements Runnable {
    private final Audio369938 service;
    
    Audio369938TrackInfoFailedRunnable(Audio369938 inst) {
        this.service = inst;
    }
    
    @Override
    public final void run() {
        service.removeDialog(3);
        // Dialog 2 is not shown on this path. The failure appears only as a long toast.
        Toast.makeText(service, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

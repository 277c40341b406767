package com.lanterio.lagu.daerah.papua.lengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: the shared player; issue 3 writes it.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
}

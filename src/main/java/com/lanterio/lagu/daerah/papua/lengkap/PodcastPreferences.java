/*
 * Reads the chosen player type from the app's default shared preferences; the class has no
 * instances.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings the screens read.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored name that matches no PlayerType.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}

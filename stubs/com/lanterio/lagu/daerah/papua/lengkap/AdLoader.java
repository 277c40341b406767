/*
 * Every method has an empty body, so callers see no effect.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it loads nothing and leaves the ad slot
 * empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a content ad into the container (which may be null); leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would resume or refresh the ads; does nothing. */
    public static void resume() {
    }
}

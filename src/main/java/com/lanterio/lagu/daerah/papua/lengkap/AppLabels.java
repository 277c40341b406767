/*
 * Two static helpers that look up the app's label: the resource id comes from the application
 * info, and the string is read for a given id.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.content.Context;

/**
 * The app's label, used in share texts when no track can be named.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /** String resource id of the app label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}

/*
 * Static helpers over theme attributes that work in a chain. getAttrResourceId reads a theme
 * reference, getThemedContext wraps a context in that theme, getPrimaryColor reads the wrapped
 * context's text colour, and getInactiveColor halves that colour's alpha.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes for the control bar's tints: the toolbar theme's content colour is the
 * active tint and a dimmed variant of it the tint of inactive indicators.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Colour value of a theme attribute, such as R.attr.colorPrimary. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references down to the final value; if the attribute is not found, data
        // keeps TypedValue's initial 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** Resource id the attribute points to, such as R.attr.toolbar_theme; 0 if unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // false leaves the reference unresolved, so data is the id of the resource the attribute
        // points to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Title and icon colour (android:textColorPrimary) of a themed context; the screens' own
     * default tint if it is not a plain colour.
     */
    public static int getPrimaryColor(Context themed) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // The second argument is returned when the attribute is missing or holds no colour.
            return array.getColor(0, 0xDFFFFFFF);
        } finally {
            // The TypedArray is recycled even if getColor throws.
            array.recycle();
        }
    }

    /** activeColor at half its alpha, for inactive shuffle and repeat indicators. */
    public static int getInactiveColor(Context themed, int activeColor) {
        // Only alpha changes, by integer division: 255 becomes 127 and 1 becomes 0.
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor),
                Color.blue(activeColor));
    }
}

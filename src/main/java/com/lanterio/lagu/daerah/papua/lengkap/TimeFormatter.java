/*
 * One static formatter that turns milliseconds into minutes and zero-padded seconds.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Formats a playback time for the control bar's time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", for example 0 gives "0:00" and 83000 gives "1:23". */
    public static String format(int millis) {
        // Truncates, so 1999 gives 1 second; minutes never roll into hours.
        int seconds = millis / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}

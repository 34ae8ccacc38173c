package com.mivorio.dev27966.app215859;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss. */
class TimeFormatter {
    static String format(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

/*
 * Reads colors and resource ids from a context's theme and wraps a context in another theme. Ids
 * come from resolveAttribute, and colors from a one-entry TypedArray that is recycled after each
 * read.
 */
package com.mivorio.dev27966.app215859;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values from the current theme. */
class ThemeUtils {

    /** The resource id an attribute points at, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another attribute still
        // ends in a real resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getPrimaryTextColor(Context context) {
        // A fallback of 0 is fully transparent, so an unset attribute shows nothing rather than
        // failing.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array holds just the one requested attribute, so the color is read from index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even when getColor throws.
            a.recycle();
        }
    }
}

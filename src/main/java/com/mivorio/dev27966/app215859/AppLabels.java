package com.mivorio.dev27966.app215859;

import android.content.Context;

/** The app's label, as a string resource id and as text. */
class AppLabels {

    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}

/*
 * STAND-IN for the ad service. The app shipped with an ad SDK that cannot be had here; this
 * class keeps the screens' calls and does nothing: no network, no views, the ad slot stays empty.
 */
package com.mivorio.dev27966.app215859;

import android.app.Activity;
import android.widget.LinearLayout;

class AdHelper {

    /** Would fill container with an ad; the stand-in leaves it empty (container may be null). */
    static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would reload the ads after a restart; nothing to do. */
    static void refresh() {
    }
}

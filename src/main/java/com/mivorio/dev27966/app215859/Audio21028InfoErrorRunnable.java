/*
 * Failure path of a track info lookup: closes dialog 3 of the owner, then shows a long toast
 * saying the info is unavailable.
 */
package com.mivorio.dev27966.app215859;

import android.widget.Toast;

final class Audio21028InfoErrorRunnable implements Runnable {
    final Audio21028 owner;

    Audio21028InfoErrorRunnable(Audio21028 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

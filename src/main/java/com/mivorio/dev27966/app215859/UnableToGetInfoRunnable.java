/*
 * Closes the activity's waiting dialog for track info and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev27966.app215859;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio21031 activity;

    UnableToGetInfoRunnable(Audio21031 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio21031.GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

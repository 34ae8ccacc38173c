/*
 * Removes the track-info lookup dialog from an Audio21031 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev27966.app215859;

import android.widget.Toast;

final class Audio21031LookupErrorRunnable implements Runnable {
    final Audio21031 audio;

    Audio21031LookupErrorRunnable(Audio21031 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio21031.GET_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

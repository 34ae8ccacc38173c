/*
 * Closes the fetching dialog and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev27966.app215859;

import android.widget.Toast;

final class Audio21031InfoErrorRunnable implements Runnable {
    final Audio21031 audio;
    
    Audio21031InfoErrorRunnable(Audio21031 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(Audio21031.GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

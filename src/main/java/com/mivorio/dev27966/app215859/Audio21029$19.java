package com.mivorio.dev27966.app215859;

import android.widget.Toast;

final class Audio21029$19 implements Runnable {
    final Audio21028 owner;

    Audio21029$19(Audio21028 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Closes dialog 3 on the audio screen and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev27966.app215859;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
  final Audio21032 audio;

  UnableToGetTrackInfoRunnable(Audio21032 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Dialog 3 is removed without setting showingTrackInfo.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

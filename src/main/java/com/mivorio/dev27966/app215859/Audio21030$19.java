package com.mivorio.dev27966.app215859;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
  final Audio21032 audio;

  UnableToGetTrackInfoRunnable(Audio21032 paramAudioScreen)
  {
    audio = paramAudioScreen;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Dialog 3 is removed without setting trackInfoReady. The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}

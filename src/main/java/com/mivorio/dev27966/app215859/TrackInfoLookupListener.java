/*
 * Forwards StreamInfoTask results for one item to Audio21032: a result shows track info, while an
 * error with status -3 or -1 stores its message in lastBadUrl; other errors are ignored.
 */
package com.mivorio.dev27966.app215859;

final class TrackInfoLookupListener implements StreamInfoTask.ResultListener
{
  final AudioItem item;
  final Audio21032 audio;

  TrackInfoLookupListener(Audio21032 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata result)
  {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String error, int statusCode)
  {
    switch(statusCode)
    {
      case -3:
      case -1:
        audio.lastBadUrl = error;
        return;
    }
  }
}

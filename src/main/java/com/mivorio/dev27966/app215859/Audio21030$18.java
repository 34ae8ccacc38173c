package com.mivorio.dev27966.app215859;

/**
 * Shows track info using only the item's title and description. Artist, album and genre are left
 * empty.
 */
final class ShowTrackInfoRunnable implements Runnable
{
  final AudioItem item;
  final Audio21030 audio;

  ShowTrackInfoRunnable(Audio21030 paramAudioScreen, AudioItem paramAudioItem)
  {
    audio = paramAudioScreen;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.updateDialogState();
    audio.setUserProgressEvent();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackDescription = item.description;
    audio.unblockHandler();
    audio.trackInfoReady = true;
    audio.showDialog(2);
  }
}

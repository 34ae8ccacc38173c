package com.mivorio.dev27966.app215859;

/**
 * Shows track info using only the item's title and description. Artist, album and genre are left
 * empty.
 */
final class Audio21030$18 implements Runnable
{
  final AudioItem item;
  final Audio21032 audio;

  Audio21030$18(Audio21032 paramAudioScreen, AudioItem paramAudioItem)
  {
    audio = paramAudioScreen;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.prepareTrackInfoDialog();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.applyTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}

package com.mivorio.dev27966.app215859;

/**
 * Shows track info using only the item's title and description. Artist, album and year are left
 * empty.
 */
final class Audio21032EmptyInfoRunnable implements Runnable
{
  final AudioItem item;
  final Audio21032 audio;

  Audio21032EmptyInfoRunnable(Audio21032 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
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

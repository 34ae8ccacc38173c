package com.mivorio.dev27966.app215859;

/**
 * Fills the track fields from the lookup result.
 */
final class Audio21032InfoCallback implements DialogCallback
{
  final AudioItem item;
  final Audio21032 audio;

  Audio21032InfoCallback(Audio21032 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo info)
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.trackTitle = item.title;
    // With no info, artist, album and year are set to empty strings.
    if(info != null)
    {
      audio.trackArtist = info.artist;
      audio.trackAlbum = info.album;
      audio.trackYear = info.year;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.applyTrackInfoViews();
    // Dialog 3 is removed and showingTrackInfo is set before dialog 2 is shown.
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}

package com.mivorio.dev27966.app215859;

/**
 * Fills the track fields from the lookup result.
 */
final class TrackInfoDialogCallback implements DialogCallback
{
  final AudioItem item;
  final Audio21030 audio;

  TrackInfoDialogCallback(Audio21030 paramAudioScreen, AudioItem paramAudioItem)
  {
    audio = paramAudioScreen;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    audio.removeDialog(3);
    audio.updateDialogState();
    audio.trackTitle = item.title;
    // With no info, artist, album and genre are set to empty strings.
    if(info != null)
    {
      audio.trackArtist = info.artist;
      audio.trackAlbum = info.album;
      audio.trackGenre = info.genre;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackGenre = "";
    }
    audio.trackComment = "";
    audio.trackDescription = item.description;
    audio.unblockHandler();
    // Dialog 3 is removed and trackInfoReady is set before dialog 2 is shown.
    audio.trackInfoReady = true;
    audio.setUserProgressEvent();
    audio.showDialog(2);
  }
}

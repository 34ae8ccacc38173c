package com.mivorio.dev27966.app215859;

final class Audio21031LookupCallback implements DialogCallback {
    final Audio21031 audio;
    final AudioItem item;

    Audio21031LookupCallback(Audio21031 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Prefills the track info fields from looked-up info. A null trackInfo clears the three info fields
     * instead of leaving old values. Dialog 3 is removed before dialog 2 is shown, with
     * showingTrackInfo already set.
     */
    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        audio.removeDialog(Audio21031.GET_TRACK_INFO_DIALOG);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoView();
        audio.showDialog(Audio21031.TRACK_INFO_DIALOG);
    }
}

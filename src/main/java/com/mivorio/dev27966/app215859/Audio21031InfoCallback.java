package com.mivorio.dev27966.app215859;

final class Audio21031InfoCallback implements DialogCallback {
    final Audio21031 audio;
    final AudioItem item;
    
    Audio21031InfoCallback(Audio21031 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoReady(TrackInfo info) {
        // Dialog 3 is removed before the info fields are filled.
        this.audio.removeDialog(Audio21031.GET_TRACK_INFO_DIALOG);
        this.audio.resetTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year become empty strings rather than keeping
        // values from an earlier track.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.uri;
        this.audio.bindTrackInfoFields();
        // showingTrackInfo is set before showDialog(2), so the dialog finds the fields already
        // filled.
        this.audio.showingTrackInfo = true;
        this.audio.updateTrackInfoView();
        this.audio.showDialog(Audio21031.TRACK_INFO_DIALOG);
    }
}

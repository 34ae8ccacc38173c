package com.mivorio.dev27966.app215859;

final class Audio21031$17 implements DialogCallback {
    final Audio21031 audio;
    final AudioItem item;
    
    Audio21031$17(Audio21031 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the info fields are filled.
        this.audio.removeDialog(3);
        Audio21031.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // Without track info, artist, album and genre become empty strings rather than keeping
        // values from an earlier track.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        Audio21031.access$5100(this.audio);
        // trackInfoReady is set before showDialog(2), so the dialog finds the fields already
        // filled.
        this.audio.trackInfoReady = true;
        Audio21031.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}

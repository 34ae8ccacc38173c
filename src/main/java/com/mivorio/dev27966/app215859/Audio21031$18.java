package com.mivorio.dev27966.app215859;

final class Audio21031$18 implements Runnable {
    final Audio21031 audio;
    final AudioItem item;
    
    Audio21031$18(Audio21031 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Fills only the title and url and clears the rest, then shows the same dialog 2 as with
        // track info.
        this.audio.removeDialog(3);
        Audio21031.access$5300(this.audio);
        Audio21031.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        Audio21031.access$5100(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}

/*
 * Shows the track info dialog for an item without fetched info. It closes the fetching dialog,
 * clears earlier state, fills in the title, and uses the item URI as the description, leaving the
 * other fields empty.
 */
package com.mivorio.dev27966.app215859;

final class Audio21031EmptyInfoRunnable implements Runnable {
    final Audio21031 audio;
    final AudioItem item;
    
    Audio21031EmptyInfoRunnable(Audio21031 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(Audio21031.GET_TRACK_INFO_DIALOG);
        this.audio.resetTrackInfoState();
        this.audio.updateTrackInfoView();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.uri;
        this.audio.bindTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio21031.TRACK_INFO_DIALOG);
    }
}

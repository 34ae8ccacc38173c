/*
 * Opens the track info dialog for an item that has no looked-up metadata. It removes the lookup
 * dialog and resets and refreshes the Audio21031 track-info state. It then fills the title and
 * description from the item, leaves the other fields blank, binds them, sets showingTrackInfo and
 * shows TRACK_INFO_DIALOG.
 */
package com.mivorio.dev27966.app215859;

final class Audio21031EmptyLookupRunnable implements Runnable {
    final Audio21031 audio;
    final AudioItem item;

    Audio21031EmptyLookupRunnable(Audio21031 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio21031.GET_TRACK_INFO_DIALOG);
        audio.resetTrackInfoState();
        audio.updateTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio21031.TRACK_INFO_DIALOG);
    }
}

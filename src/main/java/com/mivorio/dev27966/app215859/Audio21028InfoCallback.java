/*
 * Fills the owner's track-info fields when track info arrives, then binds them, marks the info as
 * showing, refreshes the view and swaps dialog 3 for dialog 2. Title and description always come
 * from the item; only artist, album and year come from the info.
 */
package com.mivorio.dev27966.app215859;

final class Audio21028InfoCallback implements DialogCallback {
    final Audio21028 owner;
    final AudioItem item;

    Audio21028InfoCallback(Audio21028 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year left blank rather than
        // keeping values from an earlier track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoView();
        owner.showDialog(2);
    }
}

/*
 * Shows track info built from the item alone: title and description come from the item and artist,
 * album, year and shoutcast are set to empty strings. It then binds the fields, marks the info as
 * showing, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev27966.app215859;

final class Audio21028EmptyInfoRunnable implements Runnable {
    final Audio21028 owner;
    final AudioItem item;

    Audio21028EmptyInfoRunnable(Audio21028 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.updateTrackInfoView();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

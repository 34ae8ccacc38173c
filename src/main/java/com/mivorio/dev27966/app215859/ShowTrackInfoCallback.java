/*
 * Fills Audio21031's track info dialog once a lookup hands over an item's tags: it closes the
 * loading dialog, clears the old state, copies the item's title and description plus the tags,
 * then binds the fields and shows the info dialog.
 */
package com.mivorio.dev27966.app215859;

final class ShowTrackInfoCallback implements DialogCallback {
    final Audio21031 activity;
    private final AudioItem item;

    ShowTrackInfoCallback(Audio21031 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio21031.GET_TRACK_INFO_DIALOG);
        // Clears the old state before the new values are set, so it cannot wipe them.
        this.activity.resetTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Binds only after every field is set.
        this.activity.bindTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoView();
        this.activity.showDialog(Audio21031.TRACK_INFO_DIALOG);
    }
}

package com.mivorio.dev27966.app215859;

/**
 * Fills the activity's track info fields from a lookup result and shows dialog 2.
 */
final class TrackInfoDialogCallback implements DialogCallback {
    final Audio21033 activity;
    private final AudioItem item;

    TrackInfoDialogCallback(Audio21033 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup stopped before the fields are filled.
        this.activity.removeDialog(3);
        Audio21033.stopTrackInfoLookup(this.activity);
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
        // Always cleared, whether or not a result arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio21033.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio21033.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}

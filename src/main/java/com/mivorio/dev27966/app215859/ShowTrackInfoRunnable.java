package com.mivorio.dev27966.app215859;

/**
 * Shows dialog 2 using only the item's title and description, without a lookup result.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio21033 activity;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio21033 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the lookup stopped first so no late result overwrites these
        // fields.
        this.activity.removeDialog(3);
        Audio21033.stopTrackInfoLookup(this.activity);
        Audio21033.resetTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Blanked so values from an earlier track are not shown.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio21033.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

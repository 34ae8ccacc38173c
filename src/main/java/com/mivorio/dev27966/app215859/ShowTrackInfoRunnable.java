/*
 * Shows track info built only from an AudioItem's own title and description, in place of the
 * waiting dialog. run removes that dialog, resets and refreshes the view, blanks the other fields,
 * binds them, and opens the info dialog.
 */
package com.mivorio.dev27966.app215859;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio21031 activity;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio21031 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio21031.GET_TRACK_INFO_DIALOG);
        this.activity.resetTrackInfoState();
        this.activity.updateTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Binding comes after every field is set, so it picks up these values.
        this.activity.bindTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio21031.TRACK_INFO_DIALOG);
    }
}

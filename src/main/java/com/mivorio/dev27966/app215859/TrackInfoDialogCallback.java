package com.mivorio.dev27966.app215859;

final class TrackInfoDialogCallback implements DialogCallback {
	public TrackInfoDialogCallback(Audio21032 context, AudioItem item) {
		owner = context;
		track = item;
	}

	final Audio21032 owner;
	final AudioItem track;

	@Override
	public void onTrackInfoReady(TrackInfo info) {
		// The old track info is cleared before the fields are refilled. A null result leaves
		// artist, album and year as empty strings, and the fields must be set before
		// applyTrackInfoViews.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = track.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}

/**
 * Fills the activity's track info fields from a lookup result and shows dialog 2.
 */
final class TrackInfoDialogCallback2 implements DialogCallback {
    final Audio21031 activity;
    private final AudioItem item;

    TrackInfoDialogCallback2(Audio21031 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup stopped before the fields are filled.
        this.activity.removeDialog(3);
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
        // Always cleared, whether or not a result arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.bindTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoView();
        this.activity.showDialog(2);
    }
}

/*
 * Fills the owner's track info from a lookup result plus the item's title and description, using
 * blanks when info is null, then replaces dialog 3 with dialog 2. It prepares the dialog only
 * after the fields are set.
 */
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

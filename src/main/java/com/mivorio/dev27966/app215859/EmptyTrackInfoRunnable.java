/*
 * Fills the owner's track info fields from the item's title and description with blank artist,
 * album, year and Shoutcast fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev27966.app215859;

final class EmptyTrackInfoRunnable implements Runnable {
	public EmptyTrackInfoRunnable(Audio21032 context, AudioItem item) {
		owner = context;
		track = item;
	}

	final Audio21032 owner;
	final AudioItem track;

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = track.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}

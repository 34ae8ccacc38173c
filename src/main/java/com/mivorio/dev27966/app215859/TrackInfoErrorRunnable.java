/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev27966.app215859;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	public TrackInfoErrorRunnable(Audio21032 context) {
		owner = context;
	}

	final Audio21032 owner;

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

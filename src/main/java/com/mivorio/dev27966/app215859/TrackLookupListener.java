/*
 * Passes a stream lookup result to the owner for display.
 */
package com.mivorio.dev27966.app215859;

final class TrackLookupListener implements StreamInfoTask.ResultListener
{
	public TrackLookupListener(Audio21032 context, AudioItem item)
	{
		owner = context;
		track = item;
	}

	final Audio21032 owner;
	final AudioItem track;

	@Override
	public void onResult(final TrackMetadata info)
	{
		owner.showTrackInfo(track, info);
	}

	@Override
	public void onError(String errorString, int errorCode)
	{
		// Only error codes -3 and -1 record the error string as the owner's last bad URL; other
		// errors are ignored.
		if (errorCode == -3 
			|| errorCode == -1)
		{
			owner.lastBadUrl = errorString;
		}
	}
}

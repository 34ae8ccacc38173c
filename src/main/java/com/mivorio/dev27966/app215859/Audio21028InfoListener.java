/*
 * Passes a stream-info result to the owner's showTrackInfo for this item; on error code -3 or -1
 * it keeps the returned html in the owner's lastBadHtml, and ignores other codes.
 */
package com.mivorio.dev27966.app215859;

final class Audio21028InfoListener implements StreamInfoTask.ResultListener {
    final Audio21028 owner;
    final AudioItem item;

    Audio21028InfoListener(Audio21028 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata resultData) {
        owner.showTrackInfo(item, resultData);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}

/*
 * Passes one StreamInfoTask outcome back to the Audio21031 screen for the item this listener was
 * built with.
 */
package com.mivorio.dev27966.app215859;

final class Audio21031InfoListener implements StreamInfoTask.ResultListener {
    final Audio21031 audio;
    final AudioItem item;
    
    Audio21031InfoListener(Audio21031 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackMetadata results) {
        // The stored item goes along, so the dialog shows that item's title and uri together with
        // the returned metadata.
        this.audio.showTrackInfo(this.item, results);
    }
    
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep their message. Other errors are dropped silently.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.audio.lastBadHtml = errorMessage;
        }
    }
}

/*
 * Passes the result of a stream info lookup to Audio21031.showTrackInfo for the item. When the
 * error code is -1 or -3, it stores the filename in lastBadHtml. Other error codes are ignored.
 */
package com.mivorio.dev27966.app215859;

final class Audio21031LookupListener implements StreamInfoTask.ResultListener {
    final Audio21031 audio;
    final AudioItem item;

    Audio21031LookupListener(Audio21031 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String filename, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = filename;

                break;
        }
    }
}

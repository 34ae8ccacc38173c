/*
 * Passes a StreamInfoTask success for one item to Audio21031.showTrackInfo; on failure it keeps
 * the returned HTML in lastBadHtml only for error codes -3 and -1 and drops every other code.
 */
package com.mivorio.dev27966.app215859;

/**
 * Forwards StreamInfoTask results to Audio21031 for the given item.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio21031 activity;
    private final AudioItem item;

    TrackInfoResultListener(Audio21031 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata resultData) {
        this.activity.showTrackInfo(this.item, resultData);
    }

    @Override
    public final void onError(String html, int err) {
        switch (err) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}

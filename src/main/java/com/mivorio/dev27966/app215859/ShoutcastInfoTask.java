package com.mivorio.dev27966.app215859;

/**
 * Asks the server of a remote (not live) track for its SHOUTcast status, as StreamInfoTask does.
 * A server without one gives TrackMetadata.empty() rather than an error.
 */
final class ShoutcastInfoTask extends StreamInfoTask {

    ShoutcastInfoTask(OnTrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        TrackMetadata data = super.doInBackground(urls);
        error = null;
        return data != null ? data : TrackMetadata.empty();
    }
}

package com.mivorio.dev27966.app215859;

/**
 * Asks the server of a remote (not live) track for its SHOUTcast status, as StreamInfoTask does.
 * A server without one gives TrackMetadata.empty() rather than an error.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    ShoutcastInfoTask(OnTrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String url = urls[0];
        try {
            String page = StreamInfoTask.fetchStatusPage(url);
            TrackMetadata data = StreamInfoTask.parseStatusPage(page);
            html = page;
            return data;
        } catch (Exception e) {
            html = url;
            return TrackMetadata.empty();
        }
    }
}

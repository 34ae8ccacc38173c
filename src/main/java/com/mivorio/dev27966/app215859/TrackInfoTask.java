package com.mivorio.dev27966.app215859;

import android.os.AsyncTask;

/**
 * Looks up the metadata of one track off the main thread. The listener hears on the main thread:
 * onExecuted with the result (TrackMetadata.empty() when there is none), onError with the URL that
 * failed, or onCancelled after cancel().
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    interface OnTrackInfoTaskListener {
        void onExecuted(String html, TrackMetadata data);

        default void onCancelled() {
        }

        default void onError(String html, Exception ex) {
            onExecuted(html, TrackMetadata.empty());
        }
    }

    private final OnTrackInfoTaskListener listener;
    /** The fetched page, or the URL that failed. Written by doInBackground. */
    String html;
    /** Set by doInBackground when the lookup failed. */
    Exception error;

    TrackInfoTask(OnTrackInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (error != null) {
            listener.onError(html, error);
        } else {
            listener.onExecuted(html, result);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}

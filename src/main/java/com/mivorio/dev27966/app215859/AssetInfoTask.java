/*
 * Runs the metadata read for one bundled asset track and hands back a TrackMetadata that holds
 * only the song title. A RuntimeException from the retriever is kept in the inherited error field
 * and the result is null.
 */
package com.mivorio.dev27966.app215859;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags with MediaMetadataRetriever and closes its descriptor. Without a title
 * tag the result is TrackMetadata.empty().
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(OnTrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; any others passed are ignored.
        AssetFileDescriptor afd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's own region of the file behind
            // the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null) {
                return TrackMetadata.empty();
            }
            TrackMetadata data = new TrackMetadata();
            data.songTitle = title;
            return data;
        } catch (RuntimeException e) {
            // The exception is kept for the base class to report, and the null result marks the
            // failure.
            error = e;
            return null;
        } finally {
            try {
                afd.close();
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Opens a MediaMetadataRetriever on the byte range the descriptor marks, builds TrackDetails from
 * it and hands the result, or null on failure, to the callback given at construction.
 */
package com.obvavik.maherzain;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads artist, album and year of an asset track, given its AssetFileDescriptor (closed when done).
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final DetailsCallback callback;

    AssetTrackInfoTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine reading to this asset's bytes within the file behind the
            // descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onDetails(details);
    }
}

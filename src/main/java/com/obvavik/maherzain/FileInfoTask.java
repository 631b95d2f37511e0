/*
 * The retriever opens the uri string with an empty header map, and the resulting TrackDetails, or
 * null when the source cannot be opened, is delivered to the callback through onPostExecute.
 */
package com.obvavik.maherzain;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads artist, album and year of a file or url track, given its uri.
final class FileInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final DetailsCallback callback;

    FileInfoTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable or unsupported source as an unchecked exception,
            // which becomes null for the callback.
            return null;
        } finally {
            try {
                retriever.release();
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

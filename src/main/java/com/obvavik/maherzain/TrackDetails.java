package com.obvavik.maherzain;

import android.media.MediaMetadataRetriever;

// Artist, album and year read from a track's file (each null when the file does not hold it).
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}

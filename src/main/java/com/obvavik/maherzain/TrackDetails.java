package com.obvavik.maherzain;

// Artist, album and year read from a track's file (each null when the file does not hold it).
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

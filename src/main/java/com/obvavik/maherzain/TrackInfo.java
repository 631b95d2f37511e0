/*
 * Immutable value holding the listener counts, status, bitrate and song title from a stream's
 * status page. empty() hands out one shared instance with all numbers zero and an empty title, so
 * callers get a non-null object even on failure.
 */
package com.obvavik.maherzain;

// What a live stream's server reports on its status page; empty() when it could not be had.
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Unlike the counts, this is private and is read through getSongTitle().
     */
    private final String songTitle;

    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}

package com.obvavik.maherzain;

// Holds the callback of OnlineInfoTask, which fetches a live stream's info.
interface TrackInfoFetcher {

    // Called on the main thread: onTrackInfo always (TrackInfo.empty() on failure),
    // then onError with the stream url and the error code when the info could not be had.
    interface TrackCallback {
        void onTrackInfo(TrackInfo info);

        void onError(String url, int errorCode);
    }
}

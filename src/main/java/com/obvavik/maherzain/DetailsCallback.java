package com.obvavik.maherzain;

// Receives, on the main thread, what FileInfoTask or AssetTrackInfoTask read (null when it could not be read).
interface DetailsCallback {
    void onDetails(TrackDetails details);
}

package com.obvavik.maherzain;

import java.io.Serializable;

// One entry of the audio cache index: the state of one track (keyed by its uri in AudioCacheMap).
public class CacheItem implements Serializable {

    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    // the file is in the cache
    public boolean cached = false;
    // name of the cached file in the cache directory
    public String fileName = "";
    // playback position
    public int progress = 0;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

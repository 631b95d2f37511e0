/*
 * Implemented by the cache service. Most calls name an entry by its key, while downloadFile and
 * deleteDownload take the source uri, and StatusListener receives each status change with the key
 * it concerns.
 */
package com.obvavik.maherzain;

import android.app.PendingIntent;

// What the screens ask of the audio cache (AudioCacheService).
public interface AudioCacheOperations {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean contains(String key);

    CacheItem getItem(String key);

    void setItemDownloaded(String key, boolean downloaded);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setPosition(String key, int progress);

    boolean queueDownload(String key);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteDownload(String fromUri);

    void setCurrentFile(String fileName);

    void mergeAndDelete(String fileName);

    String getFilePath(String key);
}

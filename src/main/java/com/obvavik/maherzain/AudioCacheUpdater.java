/*
 * Unlike AudioCacheSaver, it works even when no map is registered under the file name: it then
 * reads the file itself, or starts empty when the file does not exist, applies the change and
 * writes the result back. In that case the updated map is only written to the file, not
 * registered, so the registry is left as it was.
 */
package com.obvavik.maherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obvavik.maherzain.CacheItem.CacheStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Action SET_DOWNLOADED: marks KEY downloaded to PATH in the cache index file AUDIO_CACHE_FILENAME
// (the map registered under it with AudioCacheService, else the file's own), writes the file and
// broadcasts SAVED with the extras echoed (else CANCELLED or ERROR). Started as a foreground service.
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = R.id.audio_cache_updater_notification;

    private volatile boolean cancelled = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.obvavik.maherzain.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obvavik.maherzain.extra.KEY");
        String path = intent.getStringExtra("com.obvavik.maherzain.extra.PATH");
        String result;
        // Checked once, before any work.
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // The registered map comes first, so the change also lands in the copy other
                // services are using.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    // A missing index file is not an error here: the entry is simply added to an
                    // empty map.
                    if (getFileStreamPath(fileName).exists()) {
                        InputStream in = openFileInput(fileName);
                        try {
                            map.read(in);
                        } finally {
                            in.close();
                        }
                    }
                }
                // All three fields are set before writing, so the saved entry records the path
                // together with the finished state.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheStatus.DOWNLOADED);

                // Rewrites the whole index, not just the changed entry.
                OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException | ClassNotFoundException e) {
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent("com.obvavik.maherzain.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, including KEY, PATH and the file name, is copied so receivers can
        // tell which entry was saved.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

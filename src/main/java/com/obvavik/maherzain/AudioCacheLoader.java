/*
 * An IntentService handling one request at a time on its worker thread: it fills a fresh map from
 * the named private file, then publishes it through AudioCacheService's static registry, where
 * other services look it up by file name. The outcome travels back only as a local broadcast whose
 * action ends in the result word, carrying the file name and the caller's MERGE_AND_DELETE flag.
 */
package com.obvavik.maherzain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads the cache index file FILENAME (in the app's files) into a new AudioCacheMap, registers it
// with AudioCacheService and broadcasts LOADED (else FILE_NOT_FOUND, CANCELLED or ERROR).
public class AudioCacheLoader extends IntentService {

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String fileName = intent.getStringExtra("com.obvavik.maherzain.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            InputStream in = openFileInput(fileName);
            try {
                map.read(in);
            } finally {
                in.close();
            }
            // Checked only after the whole read, so a map loaded while the service was being torn
            // down is dropped rather than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent("com.obvavik.maherzain.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obvavik.maherzain.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.obvavik.maherzain.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.obvavik.maherzain.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

/*
 * Pairs with AudioCacheLoader: the loader publishes a map into AudioCacheService's registry, and
 * this service reads it back from there by file name and writes it to the private file of that
 * name. Each intent runs on the worker thread in turn, and the result returns only as a local
 * broadcast carrying the file name.
 */
package com.obvavik.maherzain;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes the AudioCacheMap registered under FILENAME with AudioCacheService to that file (in the
// app's files) and broadcasts SAVED (else CANCELLED or ERROR). Started as a foreground service.
public class AudioCacheSaver extends IntentService {

    /**
     * A resource id doubles as the notification id, so it differs from the updater's.
     */
    private static final int NOTIFICATION_ID = R.id.audio_cache_saver_notification;

    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this, NOTIFICATION_ID);
    }

    // the cache's saver and updater run as foreground services, as AudioCacheService starts them
    static void startInForeground(Service service, int notificationId) {
        // Before Android O nothing is done. From O on a notification needs a channel, so the
        // low-importance audio_cache channel is created, which is harmless to repeat with the same
        // id, and the service is promoted with a bare sync-icon notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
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
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        // Cancellation is checked once, before writing; a write already begun runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                // MODE_PRIVATE truncates, so the file is replaced by the map's current contents.
                OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent("com.obvavik.maherzain.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obvavik.maherzain.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

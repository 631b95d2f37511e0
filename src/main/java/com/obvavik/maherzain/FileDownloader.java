/*
 * Download requests are IntentService work items, processed one at a time on a worker thread.
 * CANCEL intents are intercepted in onStartCommand on the main thread, so they take effect even
 * mid-download. Each download broadcasts DOWNLOADING, then PROGRESS updates, then one of
 * DOWNLOADED, CANCELLED or ERROR, while a file already present goes straight to DOWNLOADED.
 * Cancellation compares the request's TIMESTAMP with the uri's recorded cancel time, so later
 * requests for the same uri are not blocked.
 */
package com.obvavik.maherzain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH over HTTP, one intent after the other, and broadcasts how it goes
// (with the extras of the intent echoed). Action CANCEL stops the downloads of its uri that were
// asked for before it.
public class FileDownloader extends IntentService {

    private static final String EXTRA_FROM_URI  = "com.obvavik.maherzain.extra.FROM_URI";
    private static final String EXTRA_TO_PATH   = "com.obvavik.maherzain.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.obvavik.maherzain.extra.TIMESTAMP";

    // uri -> time of its last cancel
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, before the intent is queued, is what lets it reach a download
        // already running; the CANCEL intent itself is still queued and ignored by onHandleIntent.
        if (intent != null && "com.obvavik.maherzain.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A CANCEL without TIMESTAMP uses the current time, covering every request made
                // before it.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A request is cancelled when its uri's cancel time is at or after the request's time: a
        // request at 1000 is cancelled by a cancel at 1500, but a new request at 2000 proceeds. A
        // request without TIMESTAMP counts as 0, so any recorded cancel of its uri stops it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(String name, Intent intent, String errorMessage) {
        Intent broadcastIntent = new Intent("com.obvavik.maherzain.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        if (errorMessage != null) {
            broadcastIntent.putExtra("com.obvavik.maherzain.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(Intent intent, long progress, long total) {
        Intent broadcastIntent = new Intent("com.obvavik.maherzain.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra("com.obvavik.maherzain.extra.PROGRESS_BYTES", progress);
        broadcastIntent.putExtra("com.obvavik.maherzain.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.obvavik.maherzain.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // CANCEL is handled in onStartCommand
            return;
        }
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // An existing target with OVERWRITE unset is reported DOWNLOADED without any network
        // access.
        if (file.exists() && !intent.getBooleanExtra("com.obvavik.maherzain.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }

        broadcast("DOWNLOADING", intent, null);

        // written aside and moved in place when complete, so that the file is there only when whole
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.obvavik.maherzain.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any 2xx passes: 206 gives 2, while 404 gives 4 and becomes an ERROR with code and
            // message.
            if (code / 100 != 2) {
                broadcast("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes =
                    intent.getStringArrayListExtra("com.obvavik.maherzain.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: Audio/MPEG; charset=x becomes audio/mpeg, so list
            // entries must be lower-case types without parameters.
            if (contentType != null && unacceptableTypes != null &&
                    unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcast("ERROR", intent, "Unacceptable content type " + contentType);
                return;
            }

            // getContentLength returns -1 when the length is unknown; total then stays -1 and the
            // completion test in the loop never matches.
            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is checked per read, at most 8192 bytes apart.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS per 250 ms, plus one on exact completion; the first
                    // chunk always reports because lastProgressTime starts at 0.
                    if (now - lastProgressTime >= 250 || progress == total) {
                        broadcastProgress(intent, progress, total);
                        lastProgressTime = now;
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                // Only the .part file is removed, so a complete file already at the target
                // survives a cancelled overwrite.
                partFile.delete();
                broadcast("CANCELLED", intent, null);
            } else if (partFile.renameTo(file)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                partFile.delete();
                broadcast("ERROR", intent, "Unable to write " + file.getPath());
            }
        } catch (IOException e) {
            // Any I/O failure, including one while connecting, drops the partial file and reports
            // the exception text.
            partFile.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

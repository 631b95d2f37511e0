/*
 * Tests the audio cache service by sending its intent actions straight to onStartCommand and
 * listening for the local broadcasts it answers with. setUp serves a 50000-byte file from an HTTP
 * server on this machine, makes a Device and registers one receiver. That receiver records the
 * last word of each broadcast action and the highest progress any posted notification carries.
 * Every send is followed by Device.run, so intents the service starts and main-looper work are
 * finished before a test asserts.
 */
package com.obvavik.maherzain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// The audio cache, driven through AudioCacheService's intent actions.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Filled in setUp with (byte) i, so the bytes follow a repeating 0..127, -128..-1 pattern and
     * a shifted or cut-short copy fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[50000];

    private Device device;
    private HttpServer server;
    private String songUri;
    private final List<String> heard = new ArrayList<String>();
    private int notifiedProgress = -1;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; songUri reads the chosen port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Sends exactly SONG.length bytes with that length declared; no other path has a handler,
        // which is what aDownloadThatFailsEndsInError relies on.
        server.createContext("/song.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        songUri = "http://localhost:" + server.getAddress().getPort() + "/song.wav";
        device = new Device();
        // Device caches services by class name, so this instance is the one the tests fetch again
        // and the one Device.run hands started intents to.
        device.service(AudioCacheService.class.getName());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"}) {
            filter.addAction("com.obvavik.maherzain.AudioCache.broadcast." + action);
        }
        filter.addAction("com.obvavik.maherzain.FileDownloader.broadcast.PROGRESS");
        // An intent filter rejects an intent whose categories it lacks, so the default category is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last dot, e.g.
                // "com.obvavik.maherzain.AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED" and
                // the downloader's progress becomes "PROGRESS".
                heard.add(action.substring(action.lastIndexOf('.') + 1));
                for (Notification n : shadowOf((NotificationManager) device.app
                        .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    // -1 is the default, so a notification without a progress extra never raises
                    // the maximum.
                    notifiedProgress = Math.max(notifiedProgress, n.extras.getInt(Notification.EXTRA_PROGRESS, -1));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test's server starts.
        server.stop(0);
    }

    private void send(AudioCacheService cache, String action, String extra, String value) {
        Intent intent = new Intent("com.obvavik.maherzain.AudioCache.action." + action, null,
                device.app, AudioCacheService.class);
        intent.putExtra("com.obvavik.maherzain.extra." + extra, value);
        // flags 0 and startId 1 on every call; the service gets the intent directly rather than
        // through startService.
        cache.onStartCommand(intent, 0, 1);
        device.run();
    }

    @Test
    public void downloadsATrackKeepsItsIndexAndDeletesIt() throws Exception {
        AudioCacheService cache = (AudioCacheService) device.service(AudioCacheService.class.getName());
        send(cache, "LOAD_CACHE", "FILENAME", "audio_cache.dat");
        // DOWNLOAD fetches over HTTP; notifiedProgress equal to 50000 means a progress
        // notification reported every byte of the file.
        send(cache, "DOWNLOAD", "FROM_URI", songUri);
        assertTrue(heard.toString(), heard.contains("DOWNLOADED"));
        assertEquals(SONG.length, notifiedProgress);
        File cached = new File(cache.getFilePath(songUri));
        assertArrayEquals(SONG, Files.readAllBytes(cached.toPath()));

        send(cache, "DOWNLOAD", "FROM_URI", songUri);
        // A second download of the same URI answers ALREADY_IN_CACHE and leaves the foreground
        // state.
        assertEquals("ALREADY_IN_CACHE", heard.get(heard.size() - 1));
        assertTrue(shadowOf(cache).isForegroundStopped());

        send(cache, "SAVE_CACHE", "FILENAME", "audio_cache.dat");
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Built directly, so this is a new instance outside Device's cache; it must rebuild the
        // song's entry from the file that SAVE_CACHE wrote.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        send(restarted, "LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(restarted.contains(songUri));
        assertEquals(cached.getPath(), restarted.getFilePath(songUri));

        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null); // a cached track is deleted offline too
        send(restarted, "DELETE", "FROM_URI", songUri);
        // until polls 250 times every 20 ms, about 5 seconds, and does not fail on timeout; the
        // next assertion catches a missing DELETED.
        device.until(() -> heard.contains("DELETED"));
        assertEquals("DELETED", heard.get(heard.size() - 1));
        assertFalse(cached.exists());
    }

    @Test
    public void aDownloadThatFailsEndsInError() {
        AudioCacheService cache = (AudioCacheService) device.service(AudioCacheService.class.getName());
        // The server has no handler for missing.wav, so the download must end in ERROR with no
        // DOWNLOADED broadcast.
        send(cache, "DOWNLOAD", "FROM_URI", songUri.replace("song.wav", "missing.wav"));
        assertEquals("ERROR", heard.get(heard.size() - 1));
        assertFalse(heard.contains("DOWNLOADED"));
    }
}

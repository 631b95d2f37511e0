/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras keyed under PREFIX. setAsDefault maps the type
 * to a public folder and a media store flag, gets the source stream from open, has copy write it
 * out, and then makes the store's new uri the default sound. The answer is broadcast locally after
 * the attempt, whether it worked or threw an Exception.
 */
package com.obvavik.maherzain;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// Copies a track to the public folder of its kind of sound, adds it to the media store and makes it
// the default ringtone, notification sound or alarm sound (RingtoneManager.TYPE_*), then answers the
// screens with RINGTONE_SET or ERROR.
public class SetRingtoneService extends IntentService {

    /**
     * The extra keys and the answer actions share this prefix, e.g. PREFIX + "ERROR", so screens
     * must use the same full strings.
     */
    private static final String PREFIX = "com.obvavik.maherzain.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the failure answer. Only a call to setAsDefault that returns normally turns it
        // into RINGTONE_SET, so a missing item or any thrown Exception leaves ERROR.
        String action = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            if (item != null) {
                // Without a RINGTONE_TYPE extra the track becomes the phone ringtone. The folder
                // extra only matters for asset tracks.
                setAsDefault(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                             intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (Exception e) {
            // Failures are only logged here; the screens learn of them through the ERROR broadcast
            // below.
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kind;
        // The type picks both the public folder the file lands in and the media store column set
        // true, so the system lists the file as that kind of sound.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            kind = MediaStore.Audio.Media.IS_RINGTONE;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.Media.IS_NOTIFICATION;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.Media.IS_ALARM;
            break;
        default:
            // Thrown before any stream is opened; onHandleIntent reports it as ERROR.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        InputStream in = open(item, folder);
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, item.title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(kind, true);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // scoped storage: the media store makes the file in the public folder, the track is written into it
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            copy(in, getContentResolver().openOutputStream(uri));
        } else {
            // Below Q the file is written first and its absolute path is given in DATA before the
            // row is inserted.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the folder is missing, FileOutputStream throws.
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // A null uri means the store refused the row. Throwing leaves the default sound unchanged
        // and yields ERROR.
        if (uri == null) {
            throw new IOException("Could not add " + name + " to the media store");
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Copies in 8 KB chunks until read returns -1, and closes both streams in finally so they are
     * released after a failed read or write too.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Chooses the source by the form of item.uri. Asset items are read from the app's assets at
     * the path Playlist.assetPath builds from the folder, a uri containing :// is opened as a URL,
     * and anything else is taken as a local file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.uri));
        } else if (item.uri.contains("://")) {
            return new URL(item.uri).openStream();
        } else {
            return new FileInputStream(item.uri);
        }
    }
}

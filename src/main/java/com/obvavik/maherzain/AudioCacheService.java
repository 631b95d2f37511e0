/*
 * Keeps an in-memory map of audio items keyed by source URI, stores it under a named cache file,
 * and runs downloads into it as an Android service. Requests come in through the
 * AudioCacheOperations methods (via the binder) or through onStartCommand actions. Downloading,
 * loading, saving and updating other cache files are handed to the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Their local broadcasts come
 * back to the four inner receivers, which update cacheMap, the pending set and the active-download
 * count, then re-broadcast results under AudioCache.broadcast actions. A static registry maps file
 * names to AudioCacheMap instances, and the change and save timestamps decide whether a save is
 * started when downloads settle or the service is destroyed.
 */
package com.obvavik.maherzain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.obvavik.maherzain.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves both bound callers and started intents. All the fields below are read and
 * written from the main thread through lifecycle calls, binder-invoked methods and the local
 * broadcast receivers.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheOperations {

    /**
     * The same id is used by startForeground and by the progress updates in
     * FileDownloaderReceiver, so each progress notify replaces the foreground notification instead
     * of adding another one.
     */
    private static final int NOTIFICATION_ID       = R.id.audio_download_notification;

    /**
     * The map currently in use. switchToFile and the merge-and-delete path replace it, and
     * onDestroy sets it to null after detaching its listeners.
     */
    private AudioCacheMap          cacheMap = null;
    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy. The
     * null checks there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver   saverReceiver   = null;
    private AudioCacheLoaderReceiver  loaderReceiver  = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * An empty currentFileName means no cache file has been chosen yet. setCurrentFile uses that
     * case to merge items gathered before a file is picked.
     */
    private String currentFileName      = "";
    /**
     * A file to load once the in-flight save ends. Each saver outcome loads it and clears it, and
     * loadFile clears it when that name is loaded directly.
     */
    private String nextFileName         = "";
    /**
     * Names of the load and save now in flight. loadFile and startSaving skip a request whose name
     * matches, and the loader and saver receivers clear the name when they get the matching
     * outcome.
     */
    private String loadingFileName      = null;
    private String savingFileName       = null;
    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through this in-process
     * manager.
     */
    LocalBroadcastManager localBroadcastManager = null;
    /**
     * An optional extra observer. statusListener forwards every status change to it after
     * broadcasting.
     */
    private AudioCacheOperations.StatusListener listener = null;
    /**
     * hasUnsavedChanges compares these two. statusListener and the loader receiver stamp
     * lastChangeTime, and a matching SAVED broadcast stamps lastSaveTime.
     */
    private long   lastChangeTime   = 0;
    private long   lastSaveTime     = 0;
    /**
     * Counts foreground starts made by downloadFile that are not yet balanced by a DOWNLOADED,
     * CANCELLED or ERROR outcome. When it drops to zero or below, it is reset to zero, a save is
     * started if needed and the foreground notification is removed.
     */
    private int                      activeDownloads      = 0;
    private NotificationManager      notificationManager  = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Created on first add and set back to null whenever it empties, so null means nothing is
     * pending. isQueued relies on this.
     */
    private Set<String> pendingDownloads = null;

    /**
     * Process-wide and lazily created as a ConcurrentHashMap. It lets a map be found by file name
     * across service instances and between this service and the loader and saver flows.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Turns the map's delete outcomes into broadcasts: a DELETED broadcast on success, or an ERROR
     * broadcast carrying the unable-to-delete message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                notifyDeleted(key, path);
            else
                notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached to every map this service adopts. It turns each item status change into a
     * STATUS_CHANGE broadcast whose STATUS extra is the enum constant's name.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheStatus cacheStatus) {
            // Stamping the time here makes any status change count as unsaved. hasUnsavedChanges
            // then stays true until a later SAVED broadcast stamps lastSaveTime.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.obvavik.maherzain.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obvavik.maherzain.extra.STATUS", cacheStatus.name());
            intent.putExtra("com.obvavik.maherzain.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, cacheStatus);
        }
    };
    {
        // Runs at construction, before onCreate, so cacheMap is never null for the binder methods.
        // onCreate only replaces it if it is null or AudioCacheMap.EMPTY, and onCreate is also
        // where the status listener gets attached.
        cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    }

    /**
     * The capacity given to every AudioCacheMap that this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every call adds one to activeDownloads. Calling startForeground again with the same id
     * updates the one notification rather than stacking new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The set is created on demand because the receivers set it back to null whenever it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Returns false when the key is null or when nothing is pending (the set is null), so callers
     * can pass unchecked extras.
     */
    final boolean isQueued(String key) {
        return pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key);
    }

    /**
     * Tells local listeners that the file for the source URI in FROM_URI now sits at TO_PATH.
     */
    final void notifyDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.maherzain.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.maherzain.extra.FROM_URI", key);
        intent.putExtra("com.obvavik.maherzain.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.maherzain.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.maherzain.extra.FROM_URI", key);
        intent.putExtra("com.obvavik.maherzain.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cache file's items have been adopted into the current map, whether by a normal
     * load or by merge-and-delete.
     */
    final void notifyLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.maherzain.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.maherzain.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when downloadFile finds the file already on disk. The caller gets the existing path
     * instead of a new download.
     */
    private void notifyAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.maherzain.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.maherzain.extra.FROM_URI", key);
        intent.putExtra("com.obvavik.maherzain.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.maherzain.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.maherzain.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A general error with an empty FILE extra and no ERROR_MESSAGE, used when no message text is
     * available.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.maherzain.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.maherzain.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Like notifyError, but names the file or key and carries a readable message.
     */
    final void notifyErrorFor(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.maherzain.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.maherzain.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.obvavik.maherzain.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null or empty names are ignored. A null map removes the name's entry, so passing null is how
     * a name is unregistered.
     */
    public static void registerCacheMap(String fileName,
                                        AudioCacheMap cacheMap) {
        if (fileName != null &&
                fileName.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();

            if (cacheRegistry != null) {
                if (cacheMap != null)
                    cacheRegistry.put(fileName, cacheMap);
                else
                    cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName != null &&
                fileName.length() > 0 &&
                cacheRegistry != null) ? cacheRegistry.get(fileName) :
                                         null;
    }

    /**
     * Reads a per-name flag from the private "AudioCacheService" preferences under the key
     * "notfound_" plus the name. mergeAndDelete checks it to skip files that were already merged
     * or reported missing.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean result = false;

        if (fileName != null &&
                fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                result = preferences.getBoolean("notfound_" + fileName, false);
        }

        return result;
    }

    /**
     * Sets the same "notfound_" flag to true. apply writes it in the background, so a read right
     * after still sees the new value through the same preferences object.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null &&
                fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example: if the last status change was at 5000 ms and the last save at 4000 ms, this returns
     * true, and it stays true until a SAVED broadcast records a time after 5000 ms.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The builder is created once and reused for both the foreground start and progress updates.
     * Each caller sets its own content text on it, and the "audio_cache" channel it targets is
     * created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                                                   "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Keeps the text after the last '/'. Backslashes are only checked when no '/' exists at all.
     * For example, "/data/x/track.mp3" gives "track.mp3", "dir\track.mp3" gives "track.mp3", a
     * name with no separator comes back unchanged, and null gives "".
     */
    static String extractFileName(String path) {
        if (path == null)
            return "";

        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');

        if (index >= 0) {
            path = path.substring(index + 1);
        }

        return path;
    }

    /**
     * If no map is registered for the name, this adopts a fresh empty map, registers it and starts
     * a load, and the LOADED broadcast later calls this again. If a map is registered, it is
     * adopted with this service's listeners attached, and when copyItemsFromCurrent is set the old
     * map's items are merged into it first.
     */
    private void switchToFile(String filename, boolean copyItemsFromCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // The identity check stops a map from being merged into itself. That happens when the
            // LOADED path finds the same empty map this method registered before the load.
            if (copyItemsFromCurrent && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        currentFileName = filename;
    }

    /**
     * Registers the map under the current name first, so the saver can find it by that name.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    private void saveFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Starts AudioCacheSaver for a non-empty name and a non-null map, unless that same name is
     * already being saved. The intent carries only the name, so the map is published in the
     * registry under that name before the service starts.
     */
    private void startSaving(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null &&
                fileName.length() > 0 &&
                cacheMap != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.obvavik.maherzain.extra.FILENAME", fileName);

            // This name blocks repeat saves of the same file until the saver receiver sees SAVED,
            // CANCELLED or ERROR for it.
            savingFileName = fileName;
            //noinspection ConstantConditions
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Asks AudioCacheLoader to read the named file, unless that name is already loading. The
     * result comes back to AudioCacheLoaderReceiver, which adopts the map only if the name is
     * still current by then.
     */
    final void loadFile(String fileName) {
        if (fileName != null &&
                fileName.length() > 0 &&
                !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obvavik.maherzain.extra.FILENAME", fileName);

            loadingFileName = fileName;
            startService(intent);

            // A direct load of the queued next file satisfies that queue entry, so the saver
            // receiver will not load it a second time.
            if (fileName.equals(nextFileName))
                nextFileName = "";
        }
    }

    /**
     * Returns true if the URI is already pending, if its file is already on disk, or if a download
     * was started. It returns false when there is no map, the URI is empty, or the device is
     * offline. Only the started case puts the item into QUEUED, counts it in activeDownloads and
     * adds it to pendingDownloads.
     */
    public final boolean downloadFile(String fromUri,
                                      boolean overwrite,
                                      boolean autoplay,
                                      PendingIntent autoplayIntent) {
        // Asking again for a URI that is already pending is treated as success without a second
        // download.
        if (isQueued(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            String toPath;
            // The downloaded flag alone is not trusted. If the recorded file is missing, control
            // falls through and the item is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                    notifyAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // Offline requests leave the item's status unchanged and return false.
            if (ConnectivityChecker.isConnected(this)) {
                // The foreground notification starts before FileDownloader does, and each start
                // adds one to activeDownloads. Exactly one DOWNLOADED, CANCELLED or ERROR outcome
                // for this key later removes it.
                startForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build()
                );
                cacheMap.setStatus(fromUri, CacheStatus.QUEUED);

                // Make sure the destination directory exists
                //noinspection ResultOfMethodCallIgnored
                new File(cacheMap.getDirectory()).mkdirs();

                // The new path is stored in the map first and then read back for the intent, so
                // the map and the downloader agree on the destination.
                toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.obvavik.maherzain.extra.FROM_URI", fromUri);
                intent.putExtra("com.obvavik.maherzain.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.obvavik.maherzain.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that was current when it started.
                // FileDownloaderReceiver uses the tag to tell whether the result still belongs to
                // the current file or must go to AudioCacheUpdater.
                intent.putExtra("com.obvavik.maherzain.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.obvavik.maherzain.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.obvavik.maherzain.extra.OVERWRITE", false);

                // Responses typed text/html are listed as unacceptable, so a downloader that
                // honours the list does not store them as audio.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.obvavik.maherzain.extra.UNACCEPTABLE_MIME_TYPES",
                                               unacceptableTypes);
                startService(intent);

                // Recorded only after the service start, so isQueued turns true only for downloads
                // that were actually launched.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() :
                                    "";
    }

    /**
     * If the name equals the current one, nothing happens. With a current file set, that file is
     * saved and the new one is switched to without merging. With no current file yet, the switch
     * merges the items gathered so far into the new file's map. An empty name is ignored.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;

                if (currentFileName != null && currentFileName.length() > 0)
                    saveCurrent();
                else {
                    switchToFile(fileName, true);
                    return;
                }
            }

            switchToFile(fileName, false);
        }
    }

    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setPosition(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void updateItemStatusAndProgress(String key, int progress, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, status);
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    public final boolean queueDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. FileDownloader answers with a
     * CANCELLED broadcast, and FileDownloaderReceiver uses it to mark the item and balance
     * activeDownloads.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheStatus.QUEUED ||
                    status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.obvavik.maherzain.FileDownloader.action.CANCEL",
                                           null,
                                           getApplicationContext(),
                                           FileDownloader.class);
                intent.putExtra("com.obvavik.maherzain.extra.FROM_URI", key);
                intent.putExtra("com.obvavik.maherzain.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obvavik.maherzain.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read another cache file so its items can be merged into the current
     * map, and the file removed afterwards. Names already flagged not-found and the current file
     * itself are skipped.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 &&
                !isNotFound(this, fileName) &&
                !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obvavik.maherzain.extra.FILENAME", fileName);
            intent.putExtra("com.obvavik.maherzain.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns true as soon as the item is known to be downloaded, before the asynchronous delete
     * finishes. The delete result arrives later as a DELETED or ERROR broadcast. If the file is
     * already gone, the item's flags are reset right away and no broadcast is sent.
     */
    public final boolean deleteDownload(final String fromUri) {
        if (cacheMap != null &&
                fromUri != null &&
                fromUri.length() > 0 &&
                cacheMap.isDownloaded(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                // Only a successful delete clears the downloaded flag, so a failed
                                // delete leaves the item marked as on disk.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheStatus.READY);
                                notifyDeleted(fromUri, path);
                            }
                            else {
                                notifyErrorFor(fromUri,getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * These lookups fall back to an empty item, false or "" when there is no map, for example
     * after onDestroy.
     */
    public final CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) :
                                    CacheItem.empty();
    }

    public final boolean contains(String key) {
        return (cacheMap != null) ? cacheMap.contains(key) :
                                    false;
    }

    public final boolean isDownloaded(String key) {
        return (cacheMap != null) ? cacheMap.isDownloaded(key) :
                                    false;
    }

    public final String getFilePath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) :
                                    "";
    }

    public final String getFileName(String key) {
        return (cacheMap != null) ? cacheMap.getFileName(key) :
                                    "";
    }

    /**
     * Each bind returns a new binder wrapping this service. onUnbind returns true, so a later
     * rebind gets onRebind instead of a new onBind call.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheOperations>(this);
    }

    /**
     * Sets up broadcasting, the notification channel and the map's status listener, then registers
     * one receiver for each delegated service's broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and later, a notification needs an existing channel. This creates the
        // "audio_cache" channel the builder uses, with low importance, hidden on the lock screen,
        // and with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                                            getString(R.string.audio_manager_notification_channel),
                                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map made at construction is normally kept. It is only replaced if it is missing or
        // is the shared EMPTY instance, which must not be given this service's listener.
        if (cacheMap == null ||
                cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        cacheMap.statusListener = statusListener;

        // FileDownloader reports start, progress, completion, cancellation and errors.
        // FileDownloaderReceiver turns these into map updates and notification changes.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.maherzain.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obvavik.maherzain.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obvavik.maherzain.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obvavik.maherzain.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obvavik.maherzain.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.maherzain.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obvavik.maherzain.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obvavik.maherzain.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the receivers resets the in-flight guards, so a name left over from
                // earlier cannot block the first save or load.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.maherzain.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obvavik.maherzain.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obvavik.maherzain.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obvavik.maherzain.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.maherzain.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obvavik.maherzain.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obvavik.maherzain.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, and then a final save is started if anything changed since
     * the last save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the save guard before saveIfChanged lets the final save start even if a
            // save of the same file was still running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may stay in the static registry after the service is gone. Detaching the
        // listeners stops it from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Starts a save of the current file only when a status change or merge happened after the last
     * SAVED broadcast.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing here, and START_NOT_STICKY
     * means the system will not restart the service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;
        String action = intent.getAction();

        if (action.equals("com.obvavik.maherzain.AudioCache.action.START")) {
        }
        else if (action.equals("com.obvavik.maherzain.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaving ignores the request.
            String fileName = intent.getStringExtra("com.obvavik.maherzain.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }

            boolean saveOnlyIfChanged =
                    intent.getBooleanExtra("com.obvavik.maherzain.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED turns this into a conditional save, so an unchanged cache is not
            // written again.
            if (!saveOnlyIfChanged || hasUnsavedChanges())
                saveFile(fileName);
        }
        else if (action.equals("com.obvavik.maherzain.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.obvavik.maherzain.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }

            // The current name is set before the load starts. The loader receiver only adopts a
            // loaded map whose name equals currentFileName.
            if (fileName != null)
                currentFileName = fileName;
            loadFile(fileName);
        }
        else if (action.equals("com.obvavik.maherzain.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.obvavik.maherzain.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.obvavik.maherzain.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obvavik.maherzain.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obvavik.maherzain.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obvavik.maherzain.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.obvavik.maherzain.AudioCache.action.DELETE")) {
            deleteDownload(intent.getStringExtra("com.obvavik.maherzain.extra.FROM_URI"));
        }

        return result;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheLoader results. A merge-and-delete load folds the other file into the
     * current map. A normal load is adopted only if it is still the current file and is otherwise
     * ignored.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.maherzain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obvavik.maherzain.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.obvavik.maherzain.extra.MERGE_AND_DELETE", false);
                // Merge path: the loaded file's map absorbs the current items, becomes the current
                // map under the current name, and the source file is deleted, flagged not-found
                // and dropped from the registry.
                if (mergeAndDelete) {
                    if (filename != null &&
                            filename.length() > 0 &&
                            !filename.equals(currentFileName)) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                // The current items are merged into the loaded map, not the other
                                // way round, and the loaded map then takes over as cacheMap.
                                // Skipping the merge when both are the same object avoids merging
                                // a map into itself.
                                if (map != cacheMap) {
                                    if (cacheMap != null)
                                        map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Re-registering under the current name makes later saves and
                                // lookups of the current file find the merged map.
                                registerCacheMap(currentFileName, cacheMap);
                            }

                            String path;
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete result is ignored because the not-found flag
                            // below already stops a repeat merge.
                            File file = getFileStreamPath(filename);
                            path = file.getAbsolutePath();
                            if (file.exists()) {
                                new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                    }
                                }).execute(path);
                            }

                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null &&
                                    filename.length() > 0 &&
                                    cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }

                            // A merge changes the current map without going through
                            // statusListener, so the change time is stamped here to make the next
                            // saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    }
                }
                else {
                    // A load result for a file the user has already switched away from is dropped,
                    // so a stale map is never adopted.
                    if (filename.equals(currentFileName)) {
                        // Merging here carries items collected while the load was running into the
                        // loaded map.
                        switchToFile(filename, true);

                        if (filename.equals(nextFileName))
                            nextFileName = "";

                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);

                        // Clearing the guard lets the same file be loaded again later.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.obvavik.maherzain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported as cancelled. Outcomes for other names are
                // ignored.
                String filename = intent.getStringExtra("com.obvavik.maherzain.extra.FILENAME");

                if (filename != null &&
                        filename.equals(loadingFileName)) {
                    notifyCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.obvavik.maherzain.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obvavik.maherzain.extra.FILENAME");

                // A missing file in a merge request is flagged, so mergeAndDelete will not ask for
                // it again. A missing file in a normal load is reported as an error.
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.obvavik.maherzain.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.obvavik.maherzain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obvavik.maherzain.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.obvavik.maherzain.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete load are not reported. Only a failed load of
                // the file in flight sends an error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results, but only for the name recorded in savingFileName. Each
     * outcome clears the guard and then starts any load queued in nextFileName.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.maherzain.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obvavik.maherzain.extra.FILENAME");

                if (filename != null &&
                        filename.equals(savingFileName)) {
                    // Stamping the save time after the last change makes hasUnsavedChanges false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.obvavik.maherzain.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.obvavik.maherzain.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";

                    // Starting the queued load only after the save outcome means a file is not
                    // read while the previous file's save is still running.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.obvavik.maherzain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obvavik.maherzain.extra.FILENAME");

                if (filename != null &&
                        filename.equals(savingFileName)) {
                    notifyCancelled(filename);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.obvavik.maherzain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obvavik.maherzain.extra.FILENAME");

                if (filename != null &&
                        filename.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under a cache file other than
     * the current one. It fires autoplay, broadcasts the result and balances the pending set and
     * activeDownloads for keys this service queued.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.maherzain.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.maherzain.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.obvavik.maherzain.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.obvavik.maherzain.extra.AUTOPLAY", false);
                // The pending intent travels through the updater's extras. A cancelled pending
                // intent is ignored, and the downloaded broadcast is still sent.
                if (autoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.obvavik.maherzain.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Only keys still pending count against activeDownloads. When the last one
                // settles, the cache is saved if it changed and the foreground notification is
                // removed.
                if (isQueued(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;

                    notifyDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    notifyDownloaded(key, path);
                }
            }
            else if ("com.obvavik.maherzain.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // The cancelled and error outcomes only settle the bookkeeping. They send no
                // broadcast of their own.
                String key = intent.getStringExtra("com.obvavik.maherzain.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.obvavik.maherzain.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.maherzain.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. Results for the current file, or for keys the current map
     * holds, update cacheMap directly. A completed download tagged with another cache file is also
     * sent to AudioCacheUpdater to be recorded in that file.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.obvavik.maherzain.extra.AUDIO_CACHE_FILENAME");

            // Compares the download's tag with the file that is current now. If the user switched
            // files during the download, this is false.
            boolean currentFile = (filename != null && filename.equals(currentFileName));

            if ("com.obvavik.maherzain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.maherzain.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                // Start events for another file's keys that the current map does not hold are
                // ignored, so the item is not created in the wrong map.
                if (!currentFile && !cacheMap.contains(key))
                    return;

                String path = intent.getStringExtra("com.obvavik.maherzain.extra.TO_PATH");

                cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                // Tracking the key here also covers downloads this service did not launch itself,
                // so later outcomes can settle them.
                addPendingDownload(key);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.obvavik.maherzain.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.obvavik.maherzain.extra.FROM_URI", key);
                broadcastIntent.putExtra("com.obvavik.maherzain.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            if ("com.obvavik.maherzain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.maherzain.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                // The current map is updated only when the result belongs to it. A download for
                // another file still passes this check if the current map happens to hold the same
                // key.
                if (currentFile || cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.obvavik.maherzain.extra.TO_PATH");

                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.obvavik.maherzain.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.obvavik.maherzain.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Whether to balance activeDownloads is decided before the key leaves the
                    // pending set, because isQueued stops returning true once it is removed.
                    boolean dequeue = currentFile || isQueued(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    notifyDownloaded(key, path);

                    if (dequeue) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // For a download tagged with another cache file, every original extra is forwarded
                // to AudioCacheUpdater together with the file name, key and path. Its SAVED
                // broadcast later reaches AudioCacheUpdaterReceiver.
                if (!currentFile) {
                    String path = intent.getStringExtra("com.obvavik.maherzain.extra.TO_PATH");

                    if (filename != null && !filename.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            path != null && !path.isEmpty()) {
                        Intent updateIntent = new Intent("com.obvavik.maherzain.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheUpdater.class);

                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());

                        updateIntent.putExtra("com.obvavik.maherzain.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.obvavik.maherzain.extra.KEY", key);
                        updateIntent.putExtra("com.obvavik.maherzain.extra.PATH", path);

                        //noinspection ConstantConditions
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if ("com.obvavik.maherzain.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.maherzain.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                        (!currentFile && !cacheMap.contains(key)))
                    return;

                // Byte counts are cast to int for the progress bar. For example, 2,500,000 of
                // 5,000,000 bytes shows a half-full bar.
                long progress = intent.getLongExtra("com.obvavik.maherzain.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.obvavik.maherzain.extra.TOTAL_BYTES", 0);

                String text = "";
                String path = intent.getStringExtra("com.obvavik.maherzain.extra.TO_PATH");
                // The notification shows only the last path segment of the destination, taken by
                // extractFileName.
                if (path != null)
                    text = extractFileName(path);

                Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int) total, (int) progress, false).build();

                // Posting under the foreground id updates the existing download notification in
                // place.
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
            else if ("com.obvavik.maherzain.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.maherzain.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                        (!currentFile && !cacheMap.contains(key)))
                    return;

                // The item is marked CANCELLED even when it is not pending here. Balancing applies
                // only to the current file's downloads or to keys still pending.
                cacheMap.setStatus(key, CacheStatus.CANCELLED);

                if (currentFile || isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.obvavik.maherzain.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.maherzain.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                        (!currentFile && !cacheMap.contains(key)))
                    return;

                cacheMap.setStatus(key, CacheStatus.ERROR);

                String errorMessage = intent.getStringExtra("com.obvavik.maherzain.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is passed on with the key. Otherwise a
                // general error broadcast is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    notifyErrorFor(key, errorMessage);
                }
                else {
                    notifyError();
                }

                // This mirrors the cancelled case: failing the last active download triggers a
                // save if needed and removes the foreground notification.
                if (currentFile || isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

}

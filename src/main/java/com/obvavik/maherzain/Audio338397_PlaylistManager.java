/*
 * Loads, expands and saves a playlist in the background, one request at a time, driven by intents
 * with the LOAD, EXPAND, SAVE and CANCEL actions. onHandleIntent dispatches each request. Loading
 * and saving go through a Playlist.Storage, and expanding builds a new playlist from string-array
 * resources with a Playlist.Builder. Every step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through the static getStatus helpers.
 * Results leave the service as local broadcasts, while the playlist itself is handed over through
 * the static sharedPlaylist slot and only its id travels in the intent.
 */
package com.obvavik.maherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio338397_PlaylistManager extends IntentService {

    /**
     * Sends result broadcasts inside this app process only; it is set in onCreate, so it is null
     * until then.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the current load or save job in a field so that onStartCommand and onDestroy can
     * cancel it. It is volatile because those callbacks run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.Storage storage;
    private volatile Playlist.Builder expander;
    /**
     * Holds the last status set by setStatus; error and not-loaded broadcasts include it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the worker between steps. It is
     * never reset, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the playlist handed between callers and this service. EXPAND and SAVE read it as their
     * base, and a successful load or expand replaces it.
     */
    private static Playlist sharedPlaylist;

    public Audio338397_PlaylistManager() {
        super("Audio338397_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist so any stored copy is accepted; without this extra the worker defaults to one
     * day.
     */
    static Intent createIntent(Context ctx, String filename) {
        Intent it = new Intent(Audio338397_PlaylistManager.ACTION_LOAD, null, ctx, Audio338397_PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, filename);
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return it;
    }

    /**
     * Writes p to filename through a new Storage, moving status to SAVING and then to SAVED or
     * ERROR_SAVING, and broadcasts the result. A null playlist, or a null or empty filename, fails
     * at once with ERROR_SAVING and an error broadcast that carries only the filename.
     */
    private void         savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null ||
            "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.Storage(p);
        if (storage == null) return;

        try {
            storage.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendSavedBroadcast(filename);
            return;

        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Reads filename through a new Storage and returns the playlist, or null when the read is
     * cancelled or fails, the file is missing, or the copy is too old. On success the status
     * becomes FRESH and AudioService is told about the playlist before it is returned. For a
     * cancelled or failed read the status is left as the caller set it.
     */
    private Playlist     loadPlaylist(String filename, long maxAgeInMs) {
        PlaylistStatus s;
        storage = new Playlist.Storage();
        if (storage == null) return null;

        try {
            Playlist p;
            // The clock is read before loading, so time spent reading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            if (storage.isCancelled() || storage.hasFailed()) return null;

            long age = now - storage.timestamp;
            // A max age of 0 or less skips this check, and a negative age, meaning a timestamp
            // after now, counts as stale. Example: with a max age of 86,400,000 ms, a copy saved
            // 90,000,000 ms ago is older than the limit, so the status becomes STALE and the
            // method returns null.
            if (maxAgeInMs > 0L && (age < 0L || age > maxAgeInMs)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }

            p = storage.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
            return p;

        } catch (FileNotFoundException e) {
            s = PlaylistStatus.NOT_FOUND;

        } catch (IOException e) {
            e.printStackTrace();
            s = PlaylistStatus.ERROR_LOADING;
        }

        this.setStatus(s);
        return null;
    }

    /**
     * Keeps the field and the shared preference in step; the preference lets other components read
     * the status through getStatus.
     */
    private void         setStatus(PlaylistStatus st) {
        this.status = st;
        this.writeStatus(SPREF_STATUS, st);
    }

    /**
     * Returns the status last stored by the service, or UNKNOWN when none is stored. A stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctx.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SPREF_STATUS)) {
            st = PlaylistStatus.valueOf(sp.getString(SPREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return st;
    }

    /**
     * commit writes synchronously, so the new status is in the preferences before the next step or
     * broadcast.
     */
    private void         writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sp == null) return;

        SharedPreferences.Editor e = sp.edit();
        if (e == null) return;
        e.putString(key, value.name());
        e.commit();
    }

    static boolean       isExpanding(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        return st == PlaylistStatus.EXPANDING;
    }

    static boolean       isLoading(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        // EXPANDING also counts as loading.
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean       isSaving(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        // EXPANDING also counts as saving, since an expand may be followed by a save.
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void          onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void          onDestroy() {
        // A running or pending load is cancelled, but not while the status is SAVING, so a save in
        // progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.Storage.State.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int           onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because this method runs on the main thread as soon as the
        // intent arrives, while onHandleIntent would see it only after the current request
        // finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) storage.state = Playlist.Storage.State.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }

        // The intent, CANCEL included, is still queued for onHandleIntent, which does nothing with
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void       onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (Audio338397_PlaylistManager.ACTION_LOAD.equals(action)) {
            // The status is LOADING before the filename is checked, so a missing name moves it
            // straight to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // default: 1 day
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendErrorBroadcast(filename, null);
                return;
            }

            Playlist p = this.loadPlaylist(filename, maxAgeInMs);
            // Cancellation is checked after the load returns. The flag from onStartCommand, a
            // cancelled Storage or a cancelled Builder each end in CANCELLED_LOADING and an error
            // broadcast.
            if (cancelled || (storage != null && storage.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.sendErrorBroadcast(filename, null);
                return;
            }

            // p is null for missing, stale or failed copies; the not-loaded broadcast carries the
            // status so receivers can tell these apart.
            if (p != null) {
                this.sendLoadedBroadcast(filename, p);
            } else {
                this.sendNotLoadedBroadcast(filename);
            }

        } else if (Audio338397_PlaylistManager.ACTION_EXPAND.equals(action)) {
            int filesResId = 0;
            int titlesResId = 0;
            int descsResId = 0;
            int typesResId = 0;
            String filename = "";
            boolean saveAfter = false;
            Playlist p = null;

            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist already in sharedPlaylist, put there by a load, an
            // earlier expand or storePlaylist; without it the request fails with ERROR_EXPANDING.
            Playlist basePlaylist = sharedPlaylist;
            String pid;
            if (basePlaylist != null) {
                pid = basePlaylist.id;
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, null);
                return;
            }

            // All four ids must name string-array resources; the fallback 0 names none.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expanding needs the flag and a filename other than empty. A missing
            // filename also passes this test, and savePlaylist then reports ERROR_SAVING.
            saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(Audio338397_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendErrorBroadcast(null, pid);
                return;
            } else if (basePlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // The builder is kept in the field so that a CANCEL or onDestroy can stop it
                    // while tracks are being added.
                    expander = new Playlist.Builder(basePlaylist.id, basePlaylist.folder);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] types = res.getStringArray(typesResId);

                        // Album-level metadata is copied from the base playlist; only the track
                        // list comes from the resources.
                        expander.description = basePlaylist.description;
                        expander.album = basePlaylist.album;
                        expander.artist = basePlaylist.artist;
                        expander.imageUrl = basePlaylist.imageUrl;
                        p = expander.addTracks(files, titles, descs, types).build();
                    }
                }
            }

            // Cancellation is checked again after building, since a cancel may arrive while tracks
            // are being added.
            if (expander != null && expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendErrorBroadcast(null, pid);
                return;
            }

            // On success the order is: status EXPANDED, AudioService notified, then the broadcast,
            // which also replaces sharedPlaylist. The optional save comes last and moves the
            // status on to SAVING and then to SAVED or ERROR_SAVING.
            if (p != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(p);
                if (p != null) this.sendExpandedBroadcast(p);
                if (saveAfter) this.savePlaylist(p, filename);

            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, pid);
            }

        } else if (Audio338397_PlaylistManager.ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (Audio338397_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private void         sendNotLoadedBroadcast(String filename) {
        Intent it = new Intent();
        it.setAction(ACTION_PLAYLIST_NOT_LOADED);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra(EXTRA_STATUS, this.status.name());
        it.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(it);
    }

    /**
     * The playlist is published through sharedPlaylist before the broadcast, and only its id goes
     * in the intent; receivers fetch the playlist with takePlaylist.
     */
    private void         sendLoadedBroadcast(String filename, Playlist p) {
        if (p == null) return;
        Intent it = new Intent();
        it.setAction(ACTION_PLAYLIST_LOADED);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = p;
        it.putExtra(EXTRA_FILENAME, filename);
        it.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(it);
    }

    private void         sendSavedBroadcast(String filename) {
        Intent it = new Intent();
        it.setAction(ACTION_PLAYLIST_SAVED);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(it);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow for
     * either to be absent; the status extra is always present.
     */
    private void         sendErrorBroadcast(String filename, String pid) {
        Intent it = new Intent();
        it.setAction(ACTION_ERROR);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            it.putExtra(EXTRA_FILENAME, filename);
        }
        if (pid != null) {
            it.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        broadcastManager.sendBroadcast(it);
    }

    /**
     * Like the loaded broadcast, this publishes p through sharedPlaylist and sends only its id.
     */
    private void         sendExpandedBroadcast(Playlist p) {
        if (p == null) return;
        Intent it = new Intent();
        it.setAction(ACTION_PLAYLIST_EXPANDED);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = p;
        it.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(it);
    }

    public static String getPrefix() {
        return "com.obvavik.maherzain.Audio338397.PlaylistManager.";
    }

    /**
     * Returns the shared playlist without clearing it, so repeated calls give the same object.
     */
    static Playlist      takePlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets a caller set the base playlist before sending EXPAND or SAVE.
     */
    static void          storePlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    /**
     * These are the request actions read by onHandleIntent and onStartCommand.
     */
    static final String ACTION_LOAD = "com.obvavik.maherzain.Audio338397.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.obvavik.maherzain.Audio338397.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.obvavik.maherzain.Audio338397.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE = "com.obvavik.maherzain.Audio338397.PlaylistManager.action.SAVE";

    /**
     * These are the actions of the local broadcasts this service sends.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys are shared by requests and broadcasts; their prefix differs from the action
     * prefix.
     */
    static final String EXTRA_FILENAME = "com.obvavik.maherzain.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.obvavik.maherzain.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.obvavik.maherzain.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.obvavik.maherzain.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.obvavik.maherzain.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This preferences file holds the status under SPREF_STATUS, and getStatus reads it from
     * there.
     */
    static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.obvavik.maherzain.Audio338397.PlaylistManager";
    static final String SPREF_STATUS = "STATUS";

}

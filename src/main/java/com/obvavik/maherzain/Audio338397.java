/*
 * An Android screen that shows one audio playlist as a list, with a bar of transport controls
 * (play, pause, previous, next, shuffle, repeat, seek bar and time labels), and drives playback
 * through a bound AudioService. The playlist is either built at once from resource arrays or
 * obtained from the Audio338397_PlaylistManager service. Load and expand requests go to that
 * service as intents, and the results come back as local broadcasts. The Playlist object itself
 * passes both ways through the manager's static storePlaylist/takePlaylist. onStart binds the
 * player service and registers the receivers, AudioServiceReceiver mirrors playback broadcasts
 * into the views, and onStop reverses all of it and saves an expandable playlist. Shuffle and
 * repeat modes are kept in SharedPreferences. Row context menus lead to track info dialogs,
 * sharing, cache actions and a permission chain for setting ringtone, notification or alarm
 * sounds.
 */
package com.obvavik.maherzain;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every transport button and as the AudioListAdapter callback
 * target for row taps and row context-menu creation.
 */
public class Audio338397
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean initialState = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Mirrors AudioService broadcasts into the controls. It is registered on the
     * LocalBroadcastManager in onStart and removed in onStop, so it only runs while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the playlist displayed in the activity is not the current playlist,
            // we ignore the notification
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // STATE_CHANGED carries the new PlaybackState by name. Every handled state ends by
            // rebinding the list rows.
            if ("com.obvavik.maherzain.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.obvavik.maherzain.extra.STATE");
                int playerTypeExtra = intent.getIntExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException when
                // the name is unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Playing:
                        // Re-reads the duration, position and title from the service, then shows
                        // the pause button and makes sure the time label is visible and steady.
                        updateSeekBarAndTitle();
                        updatePlayPauseButtons(true);
                        stopBlinkingTrackTime();
                        break;

                    case Paused:
                        // Pausing swaps back to the play button and starts the blinker, which
                        // flashes the current-time label until a later state stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast that arrives before
                        // updateSeekBarAndTitle runs again has to look the view up afresh.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTrackTime();
                        // The title is blanked only when it is not already the "no track"
                        // placeholder, so the placeholder shown while nothing is loaded stays in
                        // place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // While a track is still preparing, the title comes straight from the
                        // service and the pause button shows at once. Position and time are reset
                        // to zero until POSITION_CHANGED or Playing updates them.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTrackTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are rebound after every state change so the list redraws against the
                // service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.maherzain.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.maherzain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.maherzain.extra.NOW_PLAYING_TEXT");

                // A null or empty text becomes the "no track" string. If the service reports
                // Stopped and a real title is shown, the title is blanked instead, which matches
                // what the Stopped branch does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.obvavik.maherzain.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.maherzain.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the track title; an ERROR broadcast without a
                // message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.obvavik.maherzain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the two SetRingtoneService outcomes that setAsSound can trigger. It is
     * registered and unregistered alongside the other receivers in onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.maherzain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the LOAD and EXPAND requests sent by startPlaylistLoad and
     * expandPlaylist, and the results of saves and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSameAs must compare
                // against the playlist shown until now. No service gives false, a service with no
                // playlist gives true, and a service holding a different playlist gives false.
                boolean shouldApplyNow = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap and copied onto the loaded playlist, so the
                // stored shuffle and repeat choices override whatever the loaded playlist brought
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // takePlaylist hands over the object the manager produced. When it returns null,
                // nothing on screen or in the service changes.
                Playlist loadedPlaylist = Audio338397_PlaylistManager.takePlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the new playlist first, then the list adapter and the
                    // indicators are refreshed from it.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back straight away through storePlaylist and
                    // a SAVE intent.
                    savePlaylist();
                    if (shouldApplyNow) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBarAndTitle();
                    // If this playlist is paused in the service, the time label starts blinking
                    // again, because the earlier Paused broadcast may have been handled before
                    // this playlist was in place.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays through the manager's EXPAND action.
                expandPlaylist();
            } else if ("com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the LOADED branch, but without an explicit save (expandPlaylist asks the
                // manager to save after expanding), and it always hides the refresh spinner, even
                // when no playlist was handed over.
                boolean shouldApplyNow = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio338397_PlaylistManager.takePlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldApplyNow) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect: it stops the refresh spinner that expandPlaylist started.
                    String statusExtra = intent.getStringExtra("com.obvavik.maherzain.PlaylistManager.extra.STATUS");
                    if (statusExtra != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshItem();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A background pass that reconciles the cache service's entries for the displayed playlist
     * with the files on disk, with connectivity and with the live playback state. The owner field
     * must be set before execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio338397 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Connectivity decides whether cached entries are trusted, and whether Wi-Fi
                // caching allows queued downloads to go ahead.
                boolean canStream = ConnectivityChecker.isConnected(owner);
                boolean canDownload = ConnectivityChecker.canCacheWifi(owner);

                if (owner.audioService != null) {
                    // When the displayed playlist is the one the service holds, the service's
                    // current item is the one treated as live. Otherwise AudioItem.empty() stands
                    // in for the isSameAs tests below.
                    boolean isCurrent =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem =
                            isCurrent ? owner.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int size = owner.playlist.getCount();
                    // The loop checks isCancelled on every step, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // An entry flagged as cached stays that way only while the device is
                        // connected and the file exists. An uncached DOWNLOADED entry becomes
                        // cached when both hold, and is reset to NONE when they do not.
                        if (owner.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (!(canStream && owner.isCachedFilePresent(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (canStream && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // QUEUED entries are queued again only while Wi-Fi caching is allowed,
                            // and only for remote items that are not live streams.
                            if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLive()) {
                                    owner.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    (!isCurrent || !isCurrentItem)) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current item gets its status from the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other state it is
                        // skipped without setting changed.
                        if (isCurrent && isCurrentItem) {
                            CacheItem.CacheStatus status;
                            if (owner.audioService.isPlaying()) {
                                status = owner.audioService.isStreaming() ?
                                        CacheItem.CacheStatus.STREAMING :
                                        CacheItem.CacheStatus.PLAYING;
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheStatus.PAUSED;
                            }
                            owner.audioCacheService.setStatus(uri, status);
                            changed = true;
                        }
                    }
                } else {
                    // Reduced version of the loop above, used while AudioService is not bound:
                    // it only checks the cached files.
                    int size = owner.playlist.getCount();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (!owner.audioCacheService.contains(uri)) {
                            continue;
                        }

                        CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (canStream && owner.isCachedFilePresent(cacheItem.fileName)) {
                                continue;
                            }
                            owner.audioCacheService.setItemDownloaded(uri, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            if (canStream && owner.isCachedFilePresent(cacheItem.fileName)) {
                                owner.audioCacheService.setItemDownloaded(uri, true);
                            } else {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // The boolean is returned boxed as the task's Object result, and onPostExecute casts
            // it back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changedValue) {
            Boolean changed = (Boolean) changedValue;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays describe a playlist that has to be expanded by the
     * manager. It then controls the reloads in onRestart and the save in onStop, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only in onCreateOptionsMenu, and only when needRefreshAction holds. Otherwise it stays
     * null, and show/hideRefreshItem then only track progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * When set, the first track starts once the service is connected or the adapter is refreshed.
     * It is cleared after use, and onCreate starts it as false.
     */
    private boolean autoPlayOnConnect;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configChanging;
    /**
     * Stays -1 until onCreate resolves the default label. The label fills the fallback share text.
     */
    int appLabelId = -1;

    /**
     * Starting tints. applyThemeColors replaces primaryColor when a swatch colour arrives or the
     * toolbar theme attribute resolves, and secondaryColor is derived from it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * The last text given to setTrackTitle. It is saved with the instance state, and several
     * checks compare it with the "no track" string before overwriting a title.
     */
    private String statusText;
    private AudioCacheOperations playlistLoader;
    /**
     * Inflated when dialog 2 is created, and filled in by onPrepareDialog each time that dialog is
     * shown.
     */
    private View trackInfoView;
    private Playlist playlist;
    /**
     * Records a spinner request made before refreshMenuItem existed, so that onCreateOptionsMenu
     * can show the spinner once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. onCreate sets it for
     * expandable playlists, and it survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * These fields hold the contents of the track info dialog and its scroll offset. They are
     * saved and restored so that the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so a recreated screen can restart the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the screen
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a URI against this value. When a live item's URI equals it, the online
     * lookup is skipped. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;

    private boolean alarmMenuEnabled = true;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested pairs each bindService
     * with exactly one unbindService in onStop.
     */
    private boolean serviceBound = false;

    private boolean serviceBindRequested = false;

    /**
     * Bridges the bound AudioService into this screen. On connect it takes the service from the
     * binder, refreshes the controls, reconciles the playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarAndTitle();

            // Reconnecting to a paused service resumes the blinking time label, because no Paused
            // broadcast arrives for a state that is already in effect.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist == null || audioService == null) {
            } else {
                // A service without tracks is given the displayed playlist. A service holding the
                // same playlist supplies its own instance, which carries the live cursor, to the
                // screen and the adapter. A different playlist in the service is left alone.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                } else {
                    if (!playlist.isSameAs(newPlaylist)) {
                    } else {
                        playlist = newPlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter == null) {
                        } else {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack index from the launch intent takes precedence over
                // autoPlayOnConnect. Both are cleared, so auto-play fires at most once per
                // request.
                if (autoPlayTrackIndex >= 0) {

                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnConnect = false;

                } else if (autoPlayOnConnect) {

                    playTrackAt(0);
                    autoPlayOnConnect = false;
                }
            }

            // The indicators are redrawn after connecting, since getShuffleMode and getRepeatMode
            // can fall back on the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service connection. On connect it sets the cache file name and then calls
     * mergeAndDelete with the screen-specific file name. On disconnect it drops the bound flag and
     * playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio338397_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            playlistLoader = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private AudioService audioService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;

    /**
     * Requests 1, 2 and 3 mean ringtone, notification and alarm sound. The pair remembers the
     * pending request and its playlist index across the settings screen and the permission dialog,
     * and -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * One Toast is reused by showToast, so quick repeated mode changes replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonVisible = true;
    private boolean blinkState = false;

    /**
     * On each tick the current-time label flips between visible and invisible.
     * stopBlinkingTrackTime and onDestroy stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created while the activity is constructed, so it posts to the main looper. Track info
     * results and fallbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Pushes the service position into the seek bar and the time label, then schedules itself
     * again 1000 ms later while the service is still playing. A position of -1 shows "0:00", and
     * SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int displayRotation = -1;
    /**
     * Comes from the launch intent's AutoPlayTrack extra. -1 means no auto-play, and it is reset
     * once it has been used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * A negative position is ignored; any other position starts that track.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        String eventName = Audio338397.getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Each item's id carries the row position and each group id selects the action, which
     * onContextItemSelected decodes. The ringtone entry appears only on devices where hasTelephony
     * is true, and the info entry appears only when the row has an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles every transport button. Play, pause and stop reach the service through startService
     * intents that use the service's own action names.
     */
    @Override
    public void onClick(View view) {
        String eventName;
        String activityTitle;

        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Pressing play hands the service the displayed playlist, so play always switches
            // playback to this screen's list, starting at its current index, or at 0 when there is
            // no playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            int index = 0;
            if (playlist != null) {
                index = playlist.getCurrentIndex();
            }
            playIntent.putExtra("com.obvavik.maherzain.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            eventName = Audio338397.getEventName();
            activityTitle = getActivityTitleForAnalytics();

        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(pauseIntent);

        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);

        } else if (viewId == R.id.prev) {
            // When this playlist is the one in the service, the service moves tracks. Otherwise
            // only the local cursor moves and the rows redraw, and no playback starts.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            // Each change shows its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no row position, so it goes to the default handling.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Menu.FIRST and the next two groups map to request codes 1, 2 and 3, the same codes
            // used by the permission callbacks. On API 23 and above, the write-settings grant is
            // obtained first, and only then the storage permission.
            case Menu.FIRST:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermissionForSound(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case Menu.FIRST + 1:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermissionForSound(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case Menu.FIRST + 2:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermissionForSound(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case Menu.FIRST + 3:
                // The share text comes from buildNowPlayingText. When that is empty, it falls back
                // to "listening to" with the app label. A missing playlist or item shows an error
                // toast and nothing is shared.
                if (shareMenuEnabled) {
                    String shareText = null;
                    String toastText = null;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            shareText = buildNowPlayingText(audioItem);
                            toastText = null;
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            toastText = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        toastText = getString(R.string.error_no_playlist);
                    }
                    if (toastText != null) {
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case Menu.FIRST + 5: {
                // Remembers the item and opens progress dialog 3. onPrepareDialog then starts the
                // lookup that matches the item's type.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            default:
                switch (groupId) {
                    // Only remote items that are not live streams qualify. A PLAY intent naming
                    // the track index, the playlist id, the manager prefix, the title and a
                    // playlist reload intent is wrapped in a PendingIntent and handed to the cache
                    // service as the autoplay intent of a download.
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioItem.isRemote() && !audioItem.type.isLive()) {
                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator, so the reload intent and the play intent are
                                    // kept apart.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String trackTitle = audioItem.title;
                                    String playlistId = null;

                                    String playAction = "com.obvavik.maherzain.audio.action.PLAY";
                                    Intent startIntent = new Intent(playAction, null,
                                            this, AudioService.class);
                                    startIntent.putExtra("com.obvavik.maherzain.extra.TRACK_INDEX", id);
                                    startIntent.putExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);

                                    if (currentPlaylist != null) {
                                        playlistId = currentPlaylist.id;
                                        startIntent.putExtra("com.obvavik.maherzain.extra.PLAYLIST_ID", playlistId);
                                    }

                                    startIntent.putExtra(
                                            "com.obvavik.maherzain.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio338397_PlaylistManager.getPrefix());

                                    if (trackTitle != null) {
                                        if (!trackTitle.isEmpty()) {
                                            startIntent.putExtra("com.obvavik.maherzain.extra.TITLE", trackTitle);
                                        }
                                    }

                                    String playlistFile = "Audio338397_playlist.json";
                                    Intent loadIntent = Audio338397_PlaylistManager.createIntent(this, playlistFile);
                                    PendingIntent loadPendingIntent = PendingIntent.getService(
                                            this, IdGenerator.next(), loadIntent, 0);
                                    startIntent.putExtra("com.obvavik.maherzain.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    PendingIntent pendingIntent = PendingIntent.getService(
                                            this, requestCode, startIntent, 0);
                                    if (pendingIntent != null) {
                                        // When the cache service is bound it is called directly.
                                        // Otherwise an equivalent DOWNLOAD intent with AUTOPLAY
                                        // set to true starts it.
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent cacheIntent = new Intent(
                                                    "com.obvavik.maherzain.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.obvavik.maherzain.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(cacheIntent);
                                        }
                                        String eventName = Audio338397.getEventName();
                                        String activityTitle = getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case 12: {
                        // Queues a download without autoplay, for remote items that are not live
                        // streams. The service is called directly when bound, and otherwise
                        // receives a DOWNLOAD intent.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioItem.isRemote() && !audioItem.type.isLive()) {
                                    Intent intent;
                                    if (audioCacheService == null) {
                                        intent = new Intent(
                                                "com.obvavik.maherzain.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.obvavik.maherzain.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }

                                }
                            }
                        }
                        break;
                    }

                    case 13: {
                        // Cancelling a download needs a bound cache service; without one, the
                        // selection is ignored.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }

                    case 18: {
                        // Resets a track's saved position to zero. If it is the service's current
                        // track, playback also seeks to 0. Rows redraw only when something was
                        // reset.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setResumePending(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    String uri = playlist.getItemUri(id);
                                    audioCacheService.setPosition(uri, 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                String uri = playlist.getItemUri(id);
                                audioCacheService.setPosition(uri, 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    case 19: {
                        // Deleting a download goes through the bound cache service, or through a
                        // DELETE intent when the service is not bound.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent(
                                            "com.obvavik.maherzain.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obvavik.maherzain.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteDownload(audioItem.uri);
                                }

                            }
                        }
                        break;
                    }

                    case 16: {
                        // Pause and stop act only when the chosen row is the service's current
                        // track in this same playlist. Any other row is ignored.
                        if (audioService != null && playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    }

                    case 17: {
                        if (audioService != null && playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    }

                    case 14:
                    case 15: {
                        // Both groups start playback at the chosen row.
                        playTrackAt(id);
                        String eventName = Audio338397.getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        break;
                    }

                    default:
                        // Any unknown group goes to the superclass. Every group handled here
                        // returns true, even when a disabled flag made it do nothing.
                        return super.onContextItemSelected(item);
                }
                break;
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch colour, and the controls keep their background. The
        // foreground colour is always passed on, and applyThemeColors treats -1 as "use the
        // theme".
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338397_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio338397_activity_title);

        // The controls layout is inflated into the stub before any button is looked up; without
        // that, the findViewById calls below would find nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the next calls use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getDefaultLabelId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState exactly, since any
            // mismatch silently restores null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service reconnects and possibly
                // replaces it.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnConnect = false;

        // When the manager is not already loading, the playlist is either requested from the
        // manager or built here. When it is loading, for example across a rotation, the result
        // arrives through PlaylistManagerReceiver once onStart has registered it.
        if (!Audio338397_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio338397_track_types, R.array.Audio338397_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // A saved playlist up to one day old is accepted. A max age of 0 is passed instead
                // while the track info dialog is showing or pending.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {

                Playlist.Builder builder = new Playlist.Builder(this);
                // The folder value must match the one used by expandPlaylist and by the asset
                // lookup in onPrepareDialog. The four resource arrays are read in parallel.
                builder.folder = "Audio338397/playlist_3";
                Playlist.Builder loaded = builder.addTracks(this,
                        R.array.Audio338397_track_files,
                        R.array.Audio338397_track_titles,
                        R.array.Audio338397_track_descriptions,
                        R.array.Audio338397_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation, the restored flags are kept; only a fresh start recomputes them.
            // The spinner shows when the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio338397_track_types, R.array.Audio338397_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Audio338397_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the progress shown while it loads. Leaving
     * dialog 2 by either OK or cancel clears showingTrackInfo, so it is not shown again after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String gettingMessage = getString(R.string.getting_track_info);

                progressDialog.setMessage(gettingMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // the pending item. removeDialog makes the next showDialog(3) build a
                        // fresh dialog instead of reusing this one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned as an always-visible action with text and icon; when it is disabled, the
        // item is removed.
        if (shareButtonVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable playlists. A spinner requested before the menu existed
        // is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * The lookup task is cancelled and the service reference dropped before teardown, so late
     * callbacks find nothing pending.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // This screen always reports that there is no current track to jump to.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                handled = true;
                // The scroll position is saved before the expand, so refreshPlaylistAdapter can
                // restore it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                String eventName = Audio338397.getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.share: {
                handled = true;
                String shareText;
                // When no track is loaded in the service, the text comes from the displayed
                // playlist's current item, or stays empty when there is no current index.
                // Otherwise it is the service's now-playing text, followed by a space and the item
                // URI when the URI is shareable.
                if (audioService == null || !audioService.isTrackLoaded()) {
                    shareText = "";
                    if (playlist == null || playlist.getCurrentIndex() == -1) {
                        shareText = "";
                    } else {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    shareText = "";
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                }
                // When nothing could be built, the share text falls back to "listening to" with
                // the app label, so the share intent never carries empty text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            // The shuffle entries leave handled false, so after changing the mode they still
            // return the superclass result.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; the mode is not
                // changed otherwise.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll and a playback snapshot each time the screen leaves the
        // foreground.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. Each optional section (artist,
        // album, year, stats, description) hides its heading, rule and text when the value is null
        // or empty.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                title.setText(titleText);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
                // An empty description ends the method here, so the scroll restore below happens
                // only when there is a description to scroll.
                return;
            }

            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (description != null) {
                description.setText(trackInfoDescription);
                description.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted, because the dialog has not laid out its content yet;
                    // scrolling right away would not reach the saved offset.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }

        } else {
            if (id != 3) {
                return;
            }

            // Starts the lookup that matches the pending item. Live streams query online info
            // unless their URI equals lastBadHtml, in which case empty info is shown at once.
            // Assets read a file descriptor. Other items are read by path.
            AudioItem itemInfo = pendingTrackItem;
            if (itemInfo != null) {
                if (itemInfo.type.isLive()) {
                    String itemUri = itemInfo.uri;
                    if (!isNewHtml(itemUri)) {
                        showTrackInfo(itemInfo, TrackInfo.empty());
                    } else {
                        pendingTrackItem = itemInfo;
                        Audio338397OnlineInfoListener callback = new Audio338397OnlineInfoListener(this, itemInfo);
                        OnlineInfoTask task = new OnlineInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{itemUri});
                    }

                } else {
                    pendingTrackItem = itemInfo;
                    Audio338397DetailsListener callback = new Audio338397DetailsListener(this, itemInfo);
                    if (itemInfo.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = itemInfo.uri;
                            // Asset paths are built as folder plus "/" plus the item URI, for
                            // example "Audio338397/playlist_3" and "a.mp3" give
                            // "Audio338397/playlist_3/a.mp3". An empty or null folder leaves the
                            // URI unchanged.
                            String folder = playlist != null ? playlist.folder : "Audio338397/playlist_3";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed. The catch then clears the pending state and posts the
                            // info-without-details fallback.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio338397InfoWithoutDetails(this, itemInfo));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{itemInfo.uri});
                    }

                }
            } else {
                // A recreated progress dialog with no saved pending item cannot resume, so the
                // "unavailable" result is posted instead.
                if (handler != null) {
                    handler.post(new Audio338397InfoUnavailable(this));
                }
            }
        }
    }

    /**
     * Each time the menu opens, the radio entry matching the current shuffle mode and repeat mode
     * is checked. Repeat defaults to the "off" entry for any mode other than ONE_TRACK or
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }

                MenuItem currentItem = subMenu.findItem(itemId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem currentItem = subMenu.findItem(itemId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Codes 1, 2 and 3 come from handleStoragePermissionForSound. When the first result is
        // granted, the sound is set for the remembered row; a denial or an empty result does
        // nothing more.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable playlist re-syncs with the manager: an EXPANDED
        // status triggers another expand, and a SAVED status reloads the file with a one-day max
        // age. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio338397_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while track info is showing; otherwise the
        // last stored value is written unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The flag makes sure the service is bound at most once per start. BIND_AUTO_CREATE
        // creates the service if it is not running, and the START action marks the bind.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent = new Intent(
                    "com.obvavik.maherzain.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);

        }

        // Every receiver is created and registered only when its field is null, so repeated
        // onStart calls never register twice. onStop unregisters them and nulls the fields.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.maherzain.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.maherzain.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.maherzain.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.maherzain.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio338397.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.maherzain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.maherzain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio338397.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.maherzain.Audio338397.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio338397.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until onServiceConnected runs, this shows the idle state: disabled seek bar, zero times
        // and the "no track" title.
        updateSeekBarAndTitle();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving it.
        if (playlistExpandable && !Audio338397_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // unbindService throws for a connection that was never bound, so it runs only when a bind
        // was requested, and the flags are then reset for the next onStart.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so the next updateSeekBarAndTitle and setTrackTitle look
        // them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Points the list at the current playlist: it creates the adapter the first time, with this
     * screen as context and as both listeners, and otherwise swaps the playlist in. It then
     * restores the scroll and runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio338397));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist == null) {
        } else if (audioService != null) {
            // Auto-play never interrupts other playback. It runs only when the service is stopped,
            // or paused on a different playlist. For example, a service playing another list skips
            // the auto-play, but the index is still cleared.
            if (autoPlayTrackIndex >= 0) {

                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no auto-play requested, the method returns here, and autoPlayOnConnect
                // keeps its value.
                if (!autoPlayOnConnect) {
                    return;
                }

                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrackAt(0);
                }
            }

            autoPlayOnConnect = false;

        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Callers assign the new playlist to the field before calling, so here "playlist" and
        // newPlaylist are the same object. A service without a playlist simply receives the new
        // one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service's playlist does not match but is the same playlist, the cursor
                // is carried over. The service's index is kept when its item is still the
                // service's current item; otherwise the current item is searched in the new list,
                // first as an item and then by URI.
                if (!servicePlaylist.matches(playlist)) {
                    // A service that is playing a different playlist is left untouched, and this
                    // method returns without handing it anything.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int idx = servicePlaylist.getCurrentIndex();
                    if (idx == -1 ||
                            !AudioItem.same(
                                    servicePlaylist.getItem(idx),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            idx = newPlaylist.indexOf(currentItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // The found index is applied only when valid. For example, a current item
                    // found at position 5 of the new list moves the cursor there, while -1 leaves
                    // the new list's own cursor.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The new playlist takes on the service's playback state, so rows drawn from it
                // show the same state as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Moves the cursor first. Playback starts only when the adapter has an item at that index and
     * the service reference exists.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obvavik.maherzain.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view forces setTrackTitle to look it up again for the new
            // track.
            trackTitleView = null;
            // If the connection is not bound, the screen binds again with the same play intent and
            // returns; onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarAndTitle();
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // Returns false for a null or empty name or an unbound cache service; otherwise it checks
        // the file at the path the cache service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String getEventName() {
        // Always returns "audio_event".
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    private SharedPreferences getPrefs() {
        // Holds the shuffle and repeat modes in a named file, separate from the per-screen
        // getPreferences file that stores the list scroll.
        return getSharedPreferences("com.obvavik.maherzain.AudioActivity", MODE_PRIVATE);
    }

    private void applyThemeColors(int iconColor) {
        // With -1, the primary tint comes from the toolbar theme; if that attribute does not
        // resolve, the previous primary tint stays. The secondary tint is derived from the theme
        // and the primary tint, and equals the primary when the theme is absent.
        if (iconColor == -1) {
            int iconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (iconTheme != 0) {
                iconColor = ThemeUtils.primaryColor(ThemeUtils.wrapTheme(this, iconTheme));
                primaryColor = iconColor;
            }
        } else {
            primaryColor = iconColor;
        }

        secondaryColor = primaryColor;
        int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            secondaryColor = ThemeUtils.secondaryColor(ThemeUtils.wrapTheme(this, textTheme), primaryColor);
        }

        // Play, pause, previous, next and the time and title text use the primary tint. Shuffle
        // and repeat start with the secondary tint, which their indicators switch to primary when
        // active.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by this screen are accepted; any other value
        // throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            return getString(R.string.alarm_sound);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony present for ringtones. Each failure shows its own toast, and only
     * an item that passes every check is sent to SetRingtoneService with its folder and type.
     */
    private void setAsSound(int itemIndex, int type) {
        AudioItem playlistItem;

        if (!isExternalStorageMounted()) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            playlistItem = playlist.isValidIndex(itemIndex) ?
                    playlist.getItem(itemIndex) : null;
            if (playlistItem != null) {
                if (playlistItem.type.isLive()) {
                    String message = getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent settingIntent = new Intent(
                                this, SetRingtoneService.class);
                        settingIntent.putExtra(
                                "com.obvavik.maherzain.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        settingIntent.putExtra(
                                "com.obvavik.maherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        settingIntent.putExtra(
                                "com.obvavik.maherzain.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(settingIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // On API 23 and above, writing system settings needs a separate grant; below that level
        // this check treats the grant as present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then explains it in a confirm dialog. OK opens the system
     * write-settings page for this package, with request code 50 handled in onActivityResult.
     * Cancel, a back press or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package, or the settings page opens
                        // for another app.
                        Uri packageUri = Uri.parse("package:com.obvavik.maherzain");
                        permissionIntent.setData(packageUri);
                        startActivityForResult(permissionIntent, 50);
                        return;

                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Second step of setting a sound. If storage permission is missing, the user may first see a
     * rationale dialog, and the system then asks for the permission, with the answer arriving in
     * onRequestPermissionsResult. If it is already granted, the sound is set at once and the
     * pending pair cleared.
     */
    private void handleStoragePermissionForSound(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = position;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale path reuses pendingPermissionRequest as the
                                // request code, so the later result maps back to 1, 2 or 3.
                                ActivityCompat.requestPermissions(
                                        Audio338397.this,
                                        new String[]{permission},
                                        pendingPermissionRequest);
                                return;

                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // request permission
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves both buttons and tells them apart by the button value;
        // cancelling the dialog goes through cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int permissionRequest;
        // Code 50 returns from the write-settings page. The grant is read again with
        // canWriteSettings instead of trusting resultCode, and if it is granted the chain
        // continues with the remembered request and row.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                permissionRequest = pendingPermissionRequest;
                if (permissionRequest != -1) {
                    int position = pendingItemIndex;
                    if (position != -1) {
                        handleStoragePermissionForSound(permissionRequest, position);
                    }
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateSeekBarAndTitle() {
        // The view is looked up on every call, because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The live view of the player is shown only when the service holds this same playlist.
        // Otherwise the controls are disabled and reset to the "no track" state, and the rows
        // redraw.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // An existing title is kept unless the view was dropped, no title was recorded, or
                // the title is the placeholder; this keeps texts set by broadcasts, such as
                // errors.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int pos = audioService.getCurrentPosition();
                String timeText;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                // An unknown duration (-1) shows as "0:00".
                int dur = audioService.getDuration();
                if (dur != -1) {
                    timeText = TimeFormatter.format(dur);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {

                seekBar.setProgress(0);
            }

            // A new listener is attached on each refresh. Only changes made by the user seek, and
            // only while this playlist is the service's; the time label follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) {
                            return;
                        }
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinkingTrackTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(String titleText) {
        // The text is recorded in statusText before the view is touched, so the value survives
        // even when the view cannot be found, and it is saved with the instance state.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon with the dim secondary tint. SHUFFLE only
     * recolours the current icon with the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Sets the mode on the displayed playlist and reshuffles it when shuffling. The service's
     * playlist is reshuffled only when it does not already share its order with the displayed one,
     * then the mode is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = playlist != null ?
                        !audioPlaylist.sharesOrderWith(playlist) : true;
                if (different) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before any later
                // getStoredShuffleMode read.
                editor.commit();
            }
        }

        // Menu selections pass a null message, so only the button toggles show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the secondary tint. ONE_TRACK uses the
     * single-track icon and ALL_TRACKS the plain icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * The service is updated first, then the local playlist, the indicator and the stored
     * REPEAT_MODE. Without a service, only the local state and the stored value change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
     * constant makes valueOf throw. It returns null only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultString = Playlist.ShuffleMode.SEQUENTIAL.name();
            String storedMode = prefs.getString("PLAYLIST_MODE", defaultString);
            return Playlist.ShuffleMode.valueOf(storedMode);
        }
        return null;
    }

    /**
     * Defaults to OFF when nothing is stored. An unknown stored name makes valueOf throw, and null
     * comes back only without a preferences object.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultString = Playlist.RepeatMode.OFF.name();
            String storedMode = prefs.getString("REPEAT_MODE", defaultString);
            return Playlist.RepeatMode.valueOf(storedMode);
        }
        return null;
    }

    /**
     * The stored preference wins. Only when it is null does the mode come from the displayed
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The same fallback order as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playback is running and this playlist is the service's; in every
        // case exactly one of the two buttons is visible.
        boolean showPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delivers a finished lookup. The task and pending item are cleared at once, and the dialog
     * work is posted to the main handler, which closes progress dialog 3 and opens info dialog 2.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String headerText;
                    String extraText;
                    removeDialog(3);

                    // Info that is null, or identical to the TrackInfo.empty() instance, shows
                    // only the item title. Real info adds the song title after a blank line, for
                    // example title "Station" and song "Tune" give "Station", a blank line, then
                    // "Tune".
                    if (info == null || info ==
                            TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String stateLabel;
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            headerText =
                                    item.title +
                                            lineSeparator +
                                            lineSeparator +
                                            info.getSongTitle();
                        } else {
                            headerText = item.title;
                        }
                        trackInfoTitle = headerText;

                        // A non-zero status is shown as online, and zero as offline. The stats
                        // lines follow, separated by the platform line separator.
                        if (info.status != 0) {
                            stateLabel = getString(R.string.metadata_status_online);
                        } else {
                            stateLabel = getString(R.string.metadata_status_offline);
                        }
                        extraText = stateLabel +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = extraText;
                    }

                    // Artist, album and year are blanked because this dialog path fills only the
                    // title, the stats and the item's description; the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the "listening to" text for sharing. An empty title falls back to the URI. A title
     * with tags gets them in brackets, for example title "T", artist "A" and year "Y" give "T (A,
     * Y)", and album "B" with year "Y" gives "T (B, Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " ";
                    title = title + "(";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (!hasAlbum) {
                            if (hasYear) {
                                title = title + year;
                            }
                        } else {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                    }
                    title = title + ")";
                }

                nowPlaying = title;
                // A shareable URI is appended after a space. The URI-only fallback above is used
                // whether or not the URI is shareable.
                if (item.hasShareableUri()) {
                    boolean hasTitle = title.length() > 0;
                    if (hasTitle) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }

        // An empty result stays empty, so callers can apply their own fallback text.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * True whenever the service holds the same playlist as the screen, whatever the playback
     * state, including stopped; false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                return playlist.isSameAs(audioPlaylist);
            }
        }
        return false;
    }

    private void stopBlinkingTrackTime() {
        // The blink can leave the label invisible, so stopping it also forces the label visible
        // again. Before the label has been looked up, nothing happens.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The Toast is made once with empty text, then reused by setting new text each
                // time.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.obvavik.maherzain.Audio338397.PlaylistManager.action.SAVE", null,
                this, Audio338397_PlaylistManager.class);
        saveIntent.putExtra(
                "com.obvavik.maherzain.PlaylistManager.extra.FILENAME", "Audio338397_playlist.json");

        // The playlist travels to the manager through storePlaylist, not through the intent, and
        // it is stored before the SAVE service is started.
        Audio338397_PlaylistManager.storePlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        String expandAction = "com.obvavik.maherzain.Audio338397.PlaylistManager.action.EXPAND";
        Intent expandIntent = new Intent(expandAction, null,
                getApplicationContext(), Audio338397_PlaylistManager.class);

        // The stored template carries only the folder, the modes and the owner class. The manager
        // builds the tracks from the resource arrays named below, saves the result, and answers
        // with PLAYLIST_EXPANDED or an ERROR broadcast.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio338397/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio338397_PlaylistManager.storePlaylist(builder.build());

        expandIntent.putExtra(
                "com.obvavik.maherzain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio338397_track_files);
        expandIntent.putExtra(
                "com.obvavik.maherzain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio338397_track_titles);
        expandIntent.putExtra(
                "com.obvavik.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio338397_track_descriptions);
        expandIntent.putExtra(
                "com.obvavik.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio338397_track_types);
        expandIntent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.FILENAME",
                "Audio338397_playlist.json");
        expandIntent.putExtra(
                "com.obvavik.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner stays until the expanded or error broadcast hides it.
        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAge. The answer comes back
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent(
                "com.obvavik.maherzain.Audio338397.PlaylistManager.action.LOAD",
                null, this, Audio338397_PlaylistManager.class);
        loadIntent.putExtra(
                "com.obvavik.maherzain.PlaylistManager.extra.FILENAME", "Audio338397_playlist.json");
        loadIntent.putExtra(
                "com.obvavik.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private boolean isNewHtml(String uri) {
        // A null URI, or one equal to lastBadHtml, is not new; any other URI is.
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE hides the
        // ringtone option and blocks setting ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshItem() {
        // A progress bar becomes the refresh item's action view. Without the menu item, the
        // request is remembered in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible, along with
            // the playback state name and cursor when a playlist exists.
            int viewIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIdx == RecyclerView.NO_POSITION) {
                viewIdx = 0;
            }

            // getPreferences uses a file private to this activity class, which restoreListScroll
            // reads back.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewIdx);
                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        editor.putString("playerState", stateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved row, or to row 0 when nothing was saved.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
}

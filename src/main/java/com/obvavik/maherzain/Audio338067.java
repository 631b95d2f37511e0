/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * sends user actions to a bound AudioService as start-service intents that use the service's own
 * action strings. Playback news comes back as local broadcasts (state, position, now-playing text,
 * errors), which AudioServiceReceiver turns into seekbar, time, title and play/pause updates.
 * PlaylistManagerReceiver swaps in lists produced by the playlist manager service and merges them
 * into the audio service. Binding and receiver registration happen in onStart and are undone in
 * onStop, so those fields are live only between the two calls. Shuffle and repeat modes persist in
 * shared preferences and take precedence over the playlist's and service's own modes. Context-menu
 * actions set sounds after write-settings and storage permission steps, share, download or cache
 * tracks, and show track info through numbered dialogs.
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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for its own player buttons and as the adapter's row-tap and
 * context-menu callback, so one object receives every user action on the screen.
 */
public class Audio338067 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Shared by every instance; its isReachable only checks that getParentClassNamesArray has
     * entries, and ignores the style argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Last text given to setTrackTitle; saved as "StatusText", and compared against the no_track
     * string to decide whether the title should be replaced or cleared.
     */
    private String statusText;

    /**
     * Obtained in onCreate; all three receivers below register with it, so they only get
     * broadcasts sent through the same local manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only between onStart and onStop; the null checks in onStart keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Kept so saveListPosition and restoreListPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than straight
     * from resources; it decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null when the menu has not been built or the item was removed; its
     * action view is swapped for a spinner while the manager is expanding.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu then applies
     * it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; saved across recreation so the menu matches the list
     * source.
     */
    private boolean needRefresh;
    /**
     * Filled only by cacheConnection; every cache action checks it and, when null, falls back to a
     * start-service intent carrying the same data.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheOperations pendingLoad;

    /**
     * Request code of the sound action waiting on a permission step (1 ringtone, 2 notification, 3
     * alarm), or -1 when none; it survives the trip to the settings screen and the permission
     * dialogs.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest, -1 when none.
     */
    private int pendingItemIndex = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so quick repeated mode changes replace the text of one toast instead of
     * queueing many.
     */
    private Toast toast = null;

    // total time text
    private TextView totalTimeView;

    // blinker
    private boolean blinkVisible = false;

    // blinker
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run flips the current-time text between visible and invisible, giving the paused
        // blink; nothing happens until currentTimeView has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Toggled after use, so the next run shows the opposite state.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // current time text
    private TextView currentTimeView;

    // track title view
    private TextView trackTitleView;

    // music controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    // seekbar and the progress updater
    private SeekBar seekBar;
    /**
     * Self-rescheduling seekbar updater: each run reads the service position and posts itself
     * again one second later only while the service reports playing, so the loop ends by itself
     * when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // After onStop seekBar is null, which ends the loop without touching the detached
            // view.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posting on the seekbar ties the next run to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // service connection for connecting to the audio service
    private AudioService audioService;
    /**
     * Set only when audioConnection connects; playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind twice; onStop unbinds only
     * when it is true.
     */
    private boolean bindingRequested = false;

    // service connection for connecting to the cache service
    private boolean cacheBound;

    /**
     * These flags gate both the menu entries added in onCreateTrackContextMenu and the matching
     * cases in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * shareAllowed gates the context-menu share entry; shareVisible decides whether the
     * options-menu share item is pinned to the action bar or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Created with the activity, so runnables posted from info tasks run on the activity's thread
     * and may touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Start playing from track 0 once ready; onCreate always clears it, and it is cleared again
     * after use.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; it is used once, when the service
     * connects or the list view refreshes, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    ///// Playlist UI support /////

    protected RecyclerView recycler;

    // data for the list
    private Playlist playlist;

    // AudioItem being displayed in "download metadata" dialog
    AudioItem pendingItem;
    // task used for getting metadata
    TrackInfoTask infoTask;
    // used to prevent repeatedly showing error for a bad HTML page
    volatile String lastBadHtml;

    // true if currently showing track info
    boolean showingTrackInfo;

    // the following are useful to preserve state during config changes
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog; captured in onSaveInstanceState only while the
     * dialog is showing and reapplied through a post in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    // the view for the track info dialog
    private View trackInfoView;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService: on connect it reconciles the screen's list with the service's,
     * then handles any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; later code checks audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // First refresh that can see the service, since onStart's refresh ran before the bind
            // completed.
            refreshPlayerUi();
            // Restores the paused blink after rebinding, because the blinker is only started by
            // broadcasts and this check.
            if (audioService != null && isCurrentlyPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // List reconciliation: a non-empty service list that isSameAs this one is adopted, so
            // the screen and the service share one object; a null or empty service list is
            // replaced with this screen's list; a non-empty different list is left alone.
            if (playlist != null && audioService != null) {
                // check whether service has a list already
                Playlist current = audioService.getPlaylist();
                if (current != null && current.getCount() != 0) {
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        // The adapter is pointed at the adopted instance so row highlighting
                        // follows the service's current index.
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // update service list
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }
                // A specific requested track wins over autoPlayFirst; both flags are cleared so
                // the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed here because the mode getters can now fall back to the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on disconnect it also drops any pending load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made current before mergeAndDelete is called with the
            // screen-specific file name, so that call runs after the current file has been
            // selected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio338067_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // clear any previous pending load
            pendingLoad = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338067_activity_title);
    }

    @Override
    protected void setContentView() {
        // Called by the base onCreate before this class's onCreate body, so every findViewById
        // there sees this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False, so the base class is told this screen does no custom window colouring.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // True, so the base onPostCreate passes the theme's colorPrimary to onToolbarSwatchReady
        // instead of -1.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // True when the parent class array resource has entries, which makes the base onCreate
        // show the up arrow.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // colors
    int appLabelId = -1;
    /**
     * Mostly opaque white (alpha 0xDF) until applyToolbarTheme reads the toolbar theme.
     */
    private int activeTintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Called from the base onPostCreate with colorPrimary and -1: the control strip takes the
     * toolbar colour, then the controls are tinted; a toolbar colour of -1 leaves the strip's
     * background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int actionbarColor, int indicatorColor) {
        if (actionbarColor != -1) {
            // action bar not disabled
            toolbarColor = actionbarColor;
            LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(indicatorColor);
    }

    /**
     * Tint resolution: an indicator colour of -1 takes the primary colour of the toolbar_theme,
     * when that attribute resolves to a non-zero id; otherwise the previous activeTintColor stays.
     * The inactive colour is the theme's secondary colour derived from the active one. Play,
     * pause, prev, next, title and both times use the active colour; the shuffle and repeat
     * indicators start with the inactive one. It runs at the end of onCreate and again from
     * onPostCreate.
     */
    private void applyToolbarTheme(int indicatorColor) {
        if (indicatorColor == -1) {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                indicatorColor =
                    ThemeUtils.primaryColor
                        (ThemeUtils.wrapTheme(this, toolbarTheme));
                activeTintColor = indicatorColor;
            }
        } else {
            activeTintColor = indicatorColor;
        }
        // Starts equal to the active colour so that, without a toolbar theme, both tints match.
        inactiveTintColor = activeTintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTintColor =
                    ThemeUtils.secondaryColor
                        (ThemeUtils.wrapTheme(this, toolbarTheme),
                            activeTintColor);
        }

        // music controls
        ImageView imageView;
        // Each view is looked up and null-checked on its own, so a layout that lacks one control
        // still gets the others tinted.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // playlist and auxiliary controls
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }
    }

    /**
     * Puts an indeterminate ProgressBar in the refresh item's action slot; if the menu has not
     * been built yet, it only raises progressWhenReady so onCreateOptionsMenu can apply the
     * spinner later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            // apply once the menu item exists
            progressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh icon and clears the deferred request, so a later menu rebuild
     * does not bring the spinner back.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches on the clicked view's id; the transport buttons act only through the service when
     * it is bound, while prev and next can also move the local list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // play button
                if (audioService != null) {
                    // Play first pushes this screen's list to the service, so it always plays this
                    // list even if the service held another, starting at the list's current index
                    // or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                    intent.putExtra("com.obvavik.maherzain.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // pause button
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // stop button
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list the service moves the track; otherwise only the
                // local cursor moves and the list redraws, so the highlighted row changes without
                // starting playback.
                if (isCurrentlyPlayingPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    // update list
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentlyPlayingPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist the advance came from the user rather than from a
                    // track ending.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // update list
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Row tap from the adapter; negative indexes are ignored, otherwise the track plays at once.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu: the group id names the action (6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share) and the item id carries the row index, which onContextItemSelected
     * decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null) {
            // Out-of-range indexes get no entries at all; a null item only loses its title header
            // and the info entry.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone needs a telephony radio, so devices whose phone type is NONE never see
                // that entry.
                if (ringtoneAllowed &&
                        hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes group id as the action and item id as the row index. Groups: 1 to 3 set sounds, 4
     * shares, 6 shows info, 11 downloads then plays, 12 queues a download, 13 cancels one, 14 and
     * 15 play, 16 pauses, 17 stops, 18 resets the position, 19 deletes a download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            // not selected from the non-list menu
            int messageId = 0;
            Intent menuIntent = null;
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Sounds need the system write-settings permission first; without it the
                    // settings screen is requested and onActivityResult resumes the same action
                    // with the saved index.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestSettingsWritePermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestSettingsWritePermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestSettingsWritePermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(index);
                        if (audioItem != null) {
                            // formatNowPlaying returns "" for an item with neither title nor
                            // address; the share text then falls back to "listening to" plus the
                            // app label.
                            String nowPlaying = formatNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying =
                                    getString(R.string.listening_to,
                                    AppLabels.getLabel(Audio338067.this,
                                            appLabelId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            menuIntent = intent;
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (menuIntent != null) {
                        startActivity(menuIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only remote, non-live items can be downloaded; the PLAY intent built here is
                    // handed to the cache service to fire after the download finishes.
                    if (audioItem != null &&
                            audioItem.isRemote() && !audioItem.type.isLive()) {
                        // Distinct request codes from IdGenerator keep this PendingIntent and the
                        // load one below from being matched to an existing PendingIntent, which
                        // the platform compares by request code and intent, not by extras.
                        int playRequestCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.obvavik.maherzain.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.maherzain.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            playIntent.putExtra("com.obvavik.maherzain.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        playIntent.putExtra("com.obvavik.maherzain.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio338067_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obvavik.maherzain.extra.TITLE", title);
                        }
                        // A pending intent that reloads the saved playlist file travels with the
                        // play request, alongside the playlist id and manager prefix.
                        Intent loadIntent = Audio338067_PlaylistManager.createLoadIntent(this,
                                "Audio338067_playlist.json");
                        playIntent.putExtra("com.obvavik.maherzain.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same data goes as a DOWNLOAD start intent, with
                            // AUTOPLAY set so the pending play intent fires.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.obvavik.maherzain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.maherzain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY", true);
                                intent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isRemote() && !audioItem.type.isLive()) {
                        // Queues the download without auto-play.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.obvavik.maherzain.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.obvavik.maherzain.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with none, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // item was selected
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist &&
                            playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist &&
                            playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // reset
                boolean listDirty = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist &&
                            playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(index), 0);
                        }
                        listDirty = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(index), 0);
                        listDirty = true;
                    }
                    if (listDirty) {
                        RecyclerView.Adapter adapter =
                            recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded copy, directly or through a DELETE start intent when the
            // cache is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent =
                                new Intent("com.obvavik.maherzain.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                            intent.putExtra("com.obvavik.maherzain.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Sets pendingItem before showDialog(3), because onPrepareDialog for that id reads it
            // to start the info fetch.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(index);
                    if (null != audioItem) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                // Unknown groups go to super; every handled group returns true.
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request code 50 is the write-settings screen: on return canWriteSettings is checked again
     * and the saved action resumes only if both pending values are set; if still not allowed, they
     * are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission
                        (pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs after the base onCreate has set the layout and up arrow; wires controls, restores saved
     * state, then starts or builds the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio338067_activity_title);

        // The control strip is a ViewStub; View.NO_ID as the inflated id leaves the inflated root
        // with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // inflate failed, hide stub
                stub.setVisibility(View.GONE);
            }
        }

        // initialize play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // initialize pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // initialize prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // initialize next button
        ImageButton nextButton =
            (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // initialize shuffle button
        ImageButton imageButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // initialize repeat button
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // data for list
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Defaults to the application label resource, used by the share fallback text.
        if (appLabelId == -1) {
            appLabelId =
                AppLabels.getDefaultLabelId(Audio338067.this);
        }

        // True when a track-info fetch was in progress when state was saved; together with
        // showingTrackInfo it selects a max age of 0 instead of one day for the playlist load.
        boolean restoreMetadata = false;

        // Keys here mirror onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreMetadata = true;
            }
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back into the view before the service reconnects.
                setTrackTitle(statusText);
            }
            progressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean
                    ("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // always clear auto-play flag for audio
        autoPlayFirst = false;

        // When the manager is not already loading: an expandable list is loaded from
        // "Audio338067_playlist.json" through the manager, with a one-day max age unless a
        // track-info dialog is being restored; otherwise the list is built straight from the track
        // resource arrays.
        if (!Audio338067_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                R.array.Audio338067_track_types, R.array.Audio338067_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = (!showingTrackInfo && !restoreMetadata) ?
                    DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // not expandable, load now
                Playlist.Builder playlistBuilder =
                    new Playlist.Builder(this);
                playlistBuilder.folder = "Audio338067/playlist_2";
                playlistBuilder =
                    playlistBuilder
                        .addTracks(this,
                        R.array.Audio338067_track_files,
                        R.array.Audio338067_track_titles,
                        R.array.Audio338067_track_descriptions,
                        R.array.Audio338067_track_types);
                // Modes are read from getShuffleMode and getRepeatMode while playlist is still
                // null, so the saved preference values apply.
                playlistBuilder
                    .expandMode
                    = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // Builds or updates the adapter and restores the saved scroll position.
                refreshPlaylistView();
            }
        } else {
            // A load was already running, as after a configuration change; only a fresh instance
            // recomputes the flags, since a restored one got them from the bundle.
            if (savedInstanceState == null) {
                // new instance of activity
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio338067_track_types, R.array.Audio338067_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio338067_PlaylistManager.isExpanding(this)) {
                // expansion is in progress
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService
                (Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Tints the controls immediately; onPostCreate later calls onToolbarSwatchReady, which
        // tints again with the resolved indicator colour.
        applyToolbarTheme(-1);
    }

    /**
     * Saves everything onCreate restores; the scroll offset is stored only while the info dialog
     * is showing, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState
            .putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState
            .putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState
            .putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState
            .putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The share item is pinned to the action bar with text and icon, or removed when shareVisible
     * is false; the refresh item is kept only when needRefresh, and a deferred spinner is applied
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    shareItem
                        .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base three-argument version adds nothing and returns the framework's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu; the shuffle entries leave consumed false, so the super call also
     * sees them and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        int id = menuItem.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
            consumed = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                startService(intent);
            }
            consumed = true;
        } else if (id == R.id.share) {
            String nowPlaying = "";
            // While the service has a track loaded, its now-playing text is used unless it equals
            // the no_track string, and a shareable address is appended after a space. With text
            // "T" and address U the result is the listening_to string for "T", then a space, then
            // U.
            if (audioService != null && audioService.isTrackLoaded()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // not playing
                nowPlaying = formatNowPlaying(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying =
                    getString(R.string.listening_to,
                    AppLabels.getLabel(Audio338067.this, appLabelId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            consumed = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before expanding so the refreshed list can scroll back to
            // the same row.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        }

        if (!consumed && super.onOptionsItemSelected(menuItem)) {
            return true;
        }

        return consumed;
    }

    /**
     * Ticks the submenu entries that match the current modes; any repeat mode other than ONE_TRACK
     * or ALL_TRACKS maps to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int subId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                 R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(subId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int subId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                default:
                    subId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    subId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = subMenu.findItem(subId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds to the audio service with the START action and BIND_AUTO_CREATE, registers the three
     * local receivers, then refreshes the player; until the connection callback arrives that
     * refresh uses whatever audioService reference is already held.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start so preference changes made elsewhere apply.
        playerType =
            PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent serviceIntent = new Intent
                ("com.obvavik.maherzain.audio.action.START",
                null, this, AudioService.class);
            serviceIntent
                .putExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receiver for audio states
        if (audioServiceReceiver == null) {
            // Playback broadcasts that AudioServiceReceiver handles; it ignores them unless the
            // service is on this screen's list.
            IntentFilter intentFilter =
                new IntentFilter("com.obvavik.maherzain.broadcast.STATE_CHANGED");
            intentFilter
                .addAction("com.obvavik.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                .addAction("com.obvavik.maherzain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.maherzain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.maherzain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // register broadcast receiver for set ringtone
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.obvavik.maherzain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.maherzain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // register broadcast receiver for playlist manager
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter =
                new IntentFilter("com.obvavik.maherzain.Audio338067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.maherzain.Audio338067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.maherzain.Audio338067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.maherzain.Audio338067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.maherzain.Audio338067.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                    .registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // initialize player ui
        refreshPlayerUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable list, cancels the cache pass, unbinds and
     * unregisters; audioService itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file do not
        // overlap.
        if (playlistExpandable &&
                !Audio338067_PlaylistManager.isSaving(this)) {
            // save current list
            savePlaylist();
        }

        // cancel cache synchronizer
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // disconnect from the audio service
        if (bindingRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // unregister broadcast receiver for playback states
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister broadcast receiver for set ringtone
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister broadcast receiver for playlist manager
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views stops the progress updater and position broadcasts from touching
        // views while stopped; the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress dialog; dialog 2 is the
     * track-info view, whose OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 3:
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops a running fetch and forgets the item;
                    // with no task, cancelling only closes the dialog.
                    if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                    }
                }
            });
            dialog = pDialog;
            break;
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its fields and scroll view.
            trackInfoView = inflater
                .inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
            dialog =
                dialogBuilder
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
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Dialog 3 starts a fetch each time it is shown; dialog 2 fills the info view from the
     * trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 3:
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams go to the online info task unless their address equals lastBadHtml,
                // in which case empty info is shown at once instead of retrying a known failure.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio338067OnlineInfoListener onlineListener = new Audio338067OnlineInfoListener(this, item);
                        OnlineInfoTask onlineTask = new OnlineInfoTask(onlineListener);
                        infoTask = onlineTask;
                        onlineTask.execute(new String[]{item.uri});
                    } else {
                        // this page already failed once
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio338067DetailsListener trackInfoListener = new Audio338067DetailsListener(this, item);
                    // Asset tracks are opened as file descriptors under the playlist folder; other
                    // tracks are read by path through FileInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        infoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio338067/playlist_2";
                            // Example: folder "Audio338067/playlist_2" and uri "a.mp3" give
                            // "Audio338067/playlist_2/a.mp3"; a null or empty folder leaves the
                            // uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio338067InfoWithoutDetails(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, as after the fetch was cancelled, posts a runnable that reports
                // info as unavailable.
                if (handler != null) {
                    handler.post(new Audio338067InfoUnavailable(this));
                }
            }
            break;
        case 2:
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its field is non-empty and hides all three otherwise; an
            // empty title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView contentView = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out the
                                // description text, otherwise the offset could exceed the content
                                // height and be clamped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo
                                            (0, trackInfoScrollY);
                                    }
                                });
                            }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }

    /**
     * Cancels any info fetch and stops the blinker so neither touches the activity after
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so a later refresh or recreation can scroll
        // back.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is in progress; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable lists a restart refreshes ads and checks the manager's saved status: EXPANDED
     * triggers a new expansion, SAVED a reload with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                Audio338067_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // refresh list if it has not been saved recently
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Late ad load into the same banner container that onCreate used.
        LinearLayout adLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Result path of the info tasks: fetch state is cleared at once, and the dialog work is posted
     * to the handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackInfo.empty() is compared by identity, so only that shared empty object
                    // counts as no info.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newline =
                            System.getProperty("line.separator");
                        String trackTitle = trackInfo.getSongTitle();
                        if (trackTitle.length() > 0) {
                            // Example: item title "A" and song title "B" give "A", two line
                            // breaks, then "B".
                            trackInfoTitle = item.title + newline + newline + trackTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream status block: online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                            getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline +
                                getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so dialog 2 hides those
                    // sections for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // set audio list adapter
    private void refreshPlaylistView() {
        // The adapter is created once and later only given the new playlist, which keeps existing
        // rows and scroll state.
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this, Audio338067.this, this,
                        playlist, R.layout.audio_list_row_audio338067);
                recycler.setAdapter(adapter);
            } else {
                AudioListAdapter adapter =
                    (AudioListAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            // Auto-play runs only if the service is stopped, or paused on a different list, so a
            // track that is already playing is not interrupted.
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = false;
                if (autoPlayTrack >= 0) {
                    isCurrentPlaylist = playlist.isSameAs
                        (audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    isCurrentPlaylist = playlist.isSameAs
                        (audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Neither auto-play request is pending, so nothing else changes.
                    return;
                }
                autoPlayFirst = false;
            }
        }
    }

    // start loading list
    private void startPlaylistLoad(long maxAgeMillis) {
        // invoke the playlist loader
        Intent intent = new Intent(
                "com.obvavik.maherzain.Audio338067.PlaylistManager.action.LOAD",
                null, this, Audio338067_PlaylistManager.class);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.FILENAME", "Audio338067_playlist.json");
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list to save is handed over through the manager's static setLastPlaylist rather than as
     * an intent extra, then the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.obvavik.maherzain.Audio338067.PlaylistManager.action.SAVE",
            null, this, Audio338067_PlaylistManager.class);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.FILENAME", "Audio338067_playlist.json");
        Audio338067_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty builder-made list that carries folder, modes and owner, and
     * passes the resource ids of files, titles, descriptions and types so the manager can fill it;
     * SAVE_AFTER_EXPANDING asks for the result to be written to the same file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obvavik.maherzain.Audio338067.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio338067_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.folder = "Audio338067/playlist_2";
        playlistBuilder.expandMode =
            Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio338067_PlaylistManager.setLastPlaylist
            (playlistBuilder.build());
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio338067_track_files);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio338067_track_titles);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio338067_track_descriptions);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio338067_track_types);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.FILENAME", "Audio338067_playlist.json");
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // invoke the playlist loader
        startService(intent);

        // The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR with status
        // ERROR_EXPANDING, hides it.
        showRefreshItem();
    }

    // hand the loaded playlist to the service, keeping the current track
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareMerge();
                // When the service list matches the screen's previous list, no index search is
                // done. Otherwise the merge goes ahead only if the service list is the same list
                // as the new one.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // If the service list's index is -1 or points at a different item than the
                    // service is playing, the playing item is looked up in the new list, first as
                    // an item and then by address. Example: found at position 4, index becomes 4;
                    // found nowhere, index stays -1 and the new list keeps its own index.
                    if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list so rows render the
                // right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Builds share text: the title plus any of performer, conductor and arranger in brackets,
     * separated by ", ", then a space and the address when it is shareable. Example: title "Song",
     * performer "P", arranger "A" gives "Song (P, A)". With no title the address alone is used;
     * with neither, "" is returned.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // create text to share with item title
                String performer = item.performer;
                String conductor = item.conductor;
                String arranger = item.arranger;
                boolean hasPerformer =
                    (performer != null && performer.length() > 0);
                boolean hasConductor =
                    (conductor != null && conductor.length() > 0);
                boolean hasArranger =
                    (arranger != null && arranger.length() > 0);
                if (hasPerformer || hasConductor || hasArranger) {
                    trackTitle += " (";
                    String separator;
                    if (hasPerformer) {
                        trackTitle += performer;
                        if (hasConductor) {
                            separator = ", ";
                            trackTitle += separator + conductor;
                            if (hasArranger) {
                                trackTitle += separator + arranger;
                            }
                        } else {
                            if (hasArranger) {
                                separator = ", ";
                                trackTitle += separator + arranger;
                            }
                        }
                    } else {
                        if (hasConductor) {
                            separator = ", ";
                            trackTitle += conductor;
                            if (hasArranger) {
                                trackTitle += separator + arranger;
                            }
                        } else {
                            if (hasArranger) {
                                trackTitle += arranger;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                // add the track's address
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; empty text stays "", which callers
        // treat as needing the app-label fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * One click listener receives both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog
        (String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, clickListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        alertBuilder.setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    /**
     * The stored preference, defaulting to SEQUENTIAL, is returned whenever getPrefs gives a
     * preferences object; the playlist and service values are used only when it gives none.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // check settings first, then playlist, then service
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        // check settings first, then playlist, then service
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    /**
     * Applies the mode to the local list, where SHUFFLE reorders it, and to the service list; the
     * service list is shuffled again only when it does not already share its order with the local
     * list, so one list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu calls pass null to change the mode silently; button clicks pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the service first so the player itself changes mode, then the local list, then the
     * preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // switch underlying player to proper mode as well
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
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
     * Enum valueOf throws for a stored name that matches no constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString
                  ("PLAYLIST_MODE", defaultShuffleMode);
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString
                  ("REPEAT_MODE", defaultRepeatMode);
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    /**
     * SEQUENTIAL restores the shuffle drawable with the inactive tint; SHUFFLE keeps the drawable
     * and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
            case SEQUENTIAL:
            default:
                imageView
                    .setImageDrawable
                        (getResources()
                                .getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView
                    .setColorFilter(inactiveTintColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageView
                    .setColorFilter(activeTintColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable like OFF
     * and is told apart from it only by the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
            default:
                imageView
                    .setImageDrawable
                        (getResources()
                                .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView
                    .setColorFilter(inactiveTintColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView
                    .setImageDrawable
                        (getResources()
                                .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView
                    .setColorFilter(activeTintColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView
                    .setImageDrawable
                        (getResources()
                                .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView
                    .setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView
                    .setColorFilter(activeTintColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the check returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending action, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, and decline or cancel clears the pending
     * action.
     */
    private void requestSettingsWritePermission(
            final int requestCode, final int track) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = track;

        showConfirmDialog
            (getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent
                            (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse
                                ("package:com.obvavik.maherzain"));
                        startActivityForResult
                            (intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            }
            );
    }

    /**
     * Defaults to true when there is no TelephonyManager; a phone type of NONE, as on devices
     * without a cellular radio, gives false.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneService =
                telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Storage permission step before setting a sound. The pending values are recorded first so the
     * asynchronous permission result can find the track. The request code (1, 2 or 3) doubles as
     * the permission request code, so onRequestPermissionsResult can map it back to a sound type.
     */
    private void setRingtoneWithPermission(final int requestCode, final int track) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = track;

        if (ContextCompat.checkSelfPermission
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the permission is requested only after the user confirms
            // the dialog, using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show dialog first, then try again after user responds
                showConfirmDialog
                    (getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions
                                    (Audio338067.this,
                                    new String []
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                        }
                    }
                    );
                // return and wait for user response
                return;
            } else {
                ActivityCompat.requestPermissions
                    (this,
                    new String []
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                // return and wait for user response
                return;
            }
        }

        // Permission already held: maps the code to its RingtoneManager type, sets the sound and
        // clears the pending values.
        switch (requestCode) {
        case 1:
            setAsSound(track, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(track, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * On a grant the sound is set for pendingItemIndex; the pending values are cleared for every
     * code, including denials and codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Used only for the three RingtoneManager types; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int name;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            name = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(name);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals
            (Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and a
     * phone radio when the type is ringtone; each failure shows its own toast, and only full
     * success starts SetRingtoneService with the item, folder and type.
     */
    private void setAsSound(int track, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasPhoneService() ||
                                soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvavik.maherzain.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obvavik.maherzain.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.obvavik.maherzain.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            String message = getString
                                (R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText
                                (this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString
                            (R.string.unable_to_set_live_stream,
                             getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String messageText = getString
                        (R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                }
            } else {
                String messageText =
                    getString(R.string.error_no_playlist);
                Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // start playing the given track
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item != null) {
            if (audioService != null) {
                // The list is pushed before the play intent so the service resolves the track
                // index against this list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.obvavik.maherzain.extra.TRACK_INDEX", track);
                startService(intent);
                // look up the track title view again
                trackTitleView = null;
                // Not bound yet: binds with the play intent, and onServiceConnected refreshes the
                // UI; when bound, the refresh happens here.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    // update seekbar, times and buttons from the service state
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentlyPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet or the status is
                    // empty or no_track, so error text from broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only when it is playing this list;
                        // programmatic setProgress calls arrive with fromUser false and are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isCurrentlyPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // show either the play or the pause button
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentlyPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // stop any currently blinking "current time" element
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // set the current play time
    private void setCurrentTimeText(String time) {
        // Views are looked up lazily and cached; a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // set the total play time
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // set the track title
    private void setTrackTitle(String title) {
        // statusText is recorded even if the view is missing, so onSaveInstanceState still has it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // determine whether current playlist is playing
    private boolean isCurrentlyPlayingPlaylist() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            isCurrent =
                playlist.isSameAs(audioService.getPlaylist());
        }
        return isCurrent;
    }

    /**
     * Resolves the cache file name through the cache service; an empty or null name, or no cache
     * service, counts as absent.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A fixed preferences file name, separate from the per-activity getPreferences file used for
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.maherzain.AudioActivity", Context.MODE_PRIVATE);
    }

    // save list position and mode preferences
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompleteVisibleItemIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteVisibleItemIndex == -1) {
                firstCompleteVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompleteVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // get list position and mode preferences
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * False for null and for the address stored in lastBadHtml.
     */
    private boolean isNewHtml(String urlString) {
        return (urlString != null && (!urlString.equals(lastBadHtml)));
    }

    /**
     * Empty text shows nothing; the single toast is created on first use with empty text and then
     * given each message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback; activity
     * must be set before execute, and onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio338067 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... args) {
            boolean anySynced = false;
            // Needs both a playlist and a bound cache service, otherwise it reports no change.
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                boolean connected = ConnectivityChecker.isConnected(activity);
                boolean canCacheWifi = ConnectivityChecker.canCacheWifi(activity);

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs
                            (activity.audioService.getPlaylist());
                    // Off this list, an empty item is used so that isSameAs finds no current row.
                    AudioItem currentItem = isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            CacheItem cacheItem;
                            if (activity.cacheService.contains(itemUri)) {
                                cacheItem =
                                    activity.cacheService.getItem(itemUri);
                                // A cached item counts as usable only when the device is connected
                                // and its file exists; otherwise it is marked not downloaded.
                                // Example: offline with the file present still gives false.
                                if (cacheItem.cached) {
                                    boolean fileUsable = connected
                                        && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileUsable) {
                                        activity.cacheService.setItemDownloaded(itemUri, false);
                                        anySynced = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileUsable = connected
                                        && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileUsable) {
                                        activity.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    anySynced = true;
                                }

                                // The status is read from the record fetched at the top of this
                                // iteration.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are requeued only when caching over Wi-Fi is
                                // allowed.
                                if (canCacheWifi && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() &&
                                            !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(itemUri,
                                            CacheItem.CacheStatus.STOPPED);
                                    anySynced = true;
                                }
                            }
                            // The current row's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus
                                            (itemUri,
                                            CacheItem.CacheStatus
                                                    .STREAMING);
                                    } else {
                                        activity.cacheService.setStatus
                                          (itemUri,
                                            CacheItem.CacheStatus.PLAYING);
                                    }
                                    anySynced = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus
                                        (itemUri, CacheItem.CacheStatus.PAUSED);
                                    anySynced = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service, only check the cached files
                    int count = activity.playlist.getCount();
                    AudioItem item;
                    // Without the audio service only the file checks run; continue skips rows
                    // whose records need no change, so anySynced stays false for them.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            CacheItem cacheItem;
                            if (activity.cacheService.contains(itemUri)) {
                                cacheItem =
                                    activity.cacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean fileUsable = connected
                                        && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileUsable) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(itemUri, false);
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileUsable = connected
                                        && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileUsable) {
                                        activity.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                anySynced = true;
                            }
                        }
                    }
                }
            }
            return anySynced;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && ((Boolean) result)) {
                // refresh list
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter =
                        activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the player UI from service broadcasts, but only while the service is on this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentlyPlayingPlaylist()) { // is current playlist
                if ("com.obvavik.maherzain.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText =
                        intent.getStringExtra("com.obvavik.maherzain.extra.STATE");
                    intent.getIntExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
                    // The state extra holds a PlaybackState constant name.
                    AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(stateText);
                    switch (newState) {
                    case Stopped:
                        // Stopped: seekbar and time reset to zero, Play shown, blink stopped, and
                        // a real title cleared to "" while the no_track text is left as is.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows Pause before audio starts and resets the position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing rereads everything through refreshPlayerUi, which also restarts the
                    // progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows Play and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // Redraws rows so the current row's state indicator follows the new state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvavik.maherzain.broadcast.POSITION_CHANGED".equals(action)) {
                    // Skipped while the seekbar is null, as after onStop or before the first
                    // refresh.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra(
                                "com.obvavik.maherzain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.obvavik.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle =
                        intent.getStringExtra("com.obvavik.maherzain.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the service is stopped and a real title
                    // is shown, the text is cleared to "" instead.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // stopped: clear the text
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.obvavik.maherzain.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.obvavik.maherzain.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String messageText =
                        intent.getStringExtra("com.obvavik.maherzain.extra.ERROR_MESSAGE");
                    if (messageText != null) {
                        setTrackTitle(messageText);
                    }
                }
            }
        }
    }

    /**
     * Registered for the two ringtone-service result actions between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // does nothing now
            } else if ("com.obvavik.maherzain.SetRingtoneService.ERROR".equals(action)) {
                // does nothing now
            }
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded lists replace the screen's list, a
     * missing saved file starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.maherzain.Audio338067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // && binds tighter than ||, so the service is updated only when it exists and its
                // list is null or the same as the screen's previous list; this is decided before
                // the swap below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap, so the new list keeps the current preference
                // values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList =
                    Audio338067_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's current track and state over into the
                    // new list.
                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // refresh player after restoring playlist
                    refreshPlayerUi();

                    if (audioService != null && isCurrentlyPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obvavik.maherzain.Audio338067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start expanding files if available
                expandPlaylist();
            } else if ("com.obvavik.maherzain.Audio338067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // apply the expanded list
                boolean updateService = true;
                // Same service-update rule as the loaded case, checked before the swap.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList =
                    Audio338067_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // remove refresh item
                hideRefreshItem();
            } else if ("com.obvavik.maherzain.Audio338067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.obvavik.maherzain.Audio338067.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; only ERROR_EXPANDING has
                // an effect here.
                String statusName =
                    intent.getStringExtra("com.obvavik.maherzain.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}

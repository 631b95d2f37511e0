/*
 * Drives a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, skip, seek, shuffle and repeat commands to a bound
 * AudioService, mostly by starting that service with action intents. State comes back through
 * local broadcasts: AudioServiceReceiver updates the player bar from playback events, and
 * PlaylistManagerReceiver swaps in playlists that the playlist manager service has loaded or
 * expanded, merging each one with the service's copy through syncServicePlaylist. Shuffle and
 * repeat modes are stored in shared preferences and read back through the getEffective*Mode
 * methods. Per-track context actions open a track info dialog, set a ringtone, notification or
 * alarm sound after permission checks, share text, or drive the audio cache. The service is bound
 * and the receivers are registered in onStart, and both are undone in onStop.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio338065 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them
     * to build either the indeterminate progress dialog shown while track details are fetched, or
     * the dialog that displays those details.
     */
    final static private int TRACK_INFO_DIALOG = 2;
    final static private int GET_INFO_DIALOG = 3;

    /**
     * Permission request codes. requestRingtonePermission and onRequestPermissionsResult each map
     * them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so the three values
     * must stay distinct from one another.
     */
    final static private int RINGTONE_REQUEST_ID = 1;
    final static private int NOTIFICATION_REQUEST_ID = 2;
    final static private int ALARM_REQUEST_ID = 3;
    /**
     * Request code for the system write-settings screen; its result returns through
     * onActivityResult, which then continues into the storage permission step.
     */
    final static private int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onCreateTrackContextMenu uses the track position as each entry's
     * item id, so onContextItemSelected switches on the group and reads the position back from the
     * item id.
     */
    final static private int RINGTONE_MENU_ID = 1;
    final static private int NOTIFICATION_MENU_ID = 2;
    final static private int ALARM_MENU_ID = 3;
    final static private int SHARE_MENU_ID = 4;
    final static private int INFO_MENU_ID = 6;

    /**
     * Further group ids handled in onContextItemSelected for cache and playback commands; as with
     * the other groups, the menu item id carries the track position.
     */
    final static private int PLAY_COMMAND_MENU_ID = 11;
    final static private int CACHE_COMMAND_MENU_ID = 12;
    final static private int STOP_CACHING_COMMAND_MENU_ID = 13;
    final static private int START_PLAYBACK_COMMAND_MENU_ID = 14;
    final static private int CONTINUE_PLAYBACK_COMMAND_MENU_ID = 15;

    // Audio Service playback commands
    final static private int PAUSE_PLAYBACK_COMMAND_MENU_ID = 16;
    final static private int STOP_PLAYBACK_COMMAND_MENU_ID = 17;
    final static private int RESET_POSITION_COMMAND_MENU_ID = 18;
    final static private int DELETE_COMMAND_MENU_ID = 19;

    /**
     * File name passed to the cache service when it connects, just before the older per-activity
     * cache file is merged into it.
     */
    final static private String FILENAME_CACHE = "audio_cache.dat";

    /**
     * Static, so it is shared by every instance of this activity class.
     */
    static private boolean isSupported = true;

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Local broadcast manager used to register and unregister the three receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Obtained from the binder in audioConnection.onServiceConnected and cleared in onDestroy.
     * Most methods check it for null, because UI callbacks can arrive before the binding
     * completes.
     */
    private AudioService audioService;

    private AudioCacheService cacheService;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private AudioCacheOperations playlistTask;

    /**
     * serviceBinding becomes true as soon as bindService is called, while serviceBound becomes
     * true only when the connection callback arrives. onStart checks both flags so a second bind
     * is not issued while one is pending, and onStop unbinds whenever serviceBinding is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches, checked both when the track context menu is built and again when a
     * selection is handled. shareActionVisible decides whether the toolbar share action is kept or
     * removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Filled from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;   // unknown

    // Actionbar
    private MenuItem refreshItem;

    // Playlist data
    private Playlist playlist;

    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler; the
     * adapter is attached later by refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * Request code and track position waiting on a permission or write-settings grant, with -1
     * meaning none. Each path that finishes or abandons the request resets both fields to -1.
     */
    private int pendingItemIndex = -1;

    /**
     * needRefreshAction keeps the refresh item in the options menu for expandable playlists.
     * startProgressWhenReady records a spinner request made before that menu item existed, so
     * onCreateOptionsMenu can start the spinner later. Both flags are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    // Player controls
    private ImageButton playButton;
    /**
     * Looked up lazily; onCreate and updatePlayPauseButtons both fill them in if they are still
     * null.
     */
    private ImageButton pauseButton;

    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created during construction, so it posts to the thread that creates the activity. Track info
     * callbacks use it to touch dialogs and fields from that thread.
     */
    private final Handler handler = new Handler();

    /**
     * True when the track resource arrays need expanding by the playlist manager instead of being
     * built directly; saved across recreation.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {

        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338065_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Refreshed from preferences in onStart; the field value here is only the starting default.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Last text written to the title view. It is saved across recreation and compared with the
     * no-track string to decide whether a service update may overwrite it.
     */
    private String statusText;

    // Song info dialog
    private View trackInfoView;
    /**
     * State for the track info dialog, kept in fields so onPrepareDialog can fill the view from
     * them and onSaveInstanceState and onCreate can carry them across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Uri of the last live stream whose info fetch failed. isNewHtml compares against it so the
     * info dialog skips the network for a stream that just failed, and a successful fetch clears
     * it again.
     */
    volatile String lastBadHtml;
    /**
     * Track whose details are being fetched, non-null while the progress dialog is in use. It is
     * saved as a Parcelable so onPrepareDialog can pick it up again when the managed dialog is
     * restored.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Tints for the player controls. activeColor is used for enabled controls and for shuffle or
     * repeat when on; inactiveColor is used for shuffle or repeat when off. applyThemeColors
     * overwrites both from the theme or the palette.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Track to auto-play when the activity is launched with one
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Polls the service once a second while a track plays. It writes the position into the seek
     * bar and the time text, then reposts itself only if the service is still playing, so the loop
     * stops by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        progressBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set from the muted palette colour in onToolbarSwatchReady and used as the control bar
     * background.
     */
    private int toolbarColor;

    /**
     * Each tick toggles the current-time text between visible and invisible. The timer starts when
     * playback pauses, and stopBlinking stops it and forces the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the time text and the second tick shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Resolved once in onCreate, with -1 meaning not resolved yet; used as the fallback share
     * text.
     */
    int appLabelId = -1;

    /**
     * Builds share text for an item. Title T with artist A and year Y, but no album, gives "T (A,
     * Y)". A remote item also gets a space and its uri appended. With no title, the uri alone is
     * used. A non-empty result is wrapped in the listening_to string, and an empty one comes back
     * as "" so callers can substitute the app label.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveInfo = haveArtist || haveAlbum || haveYear;
                // Empty parts are dropped along with their commas, and the parentheses are added
                // only if at least one of artist, album or year is present.
                if (haveInfo) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Turns playback broadcasts into player bar updates. Every event is ignored unless the service
     * is playing this activity's playlist, so playback of another playlist never drives these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.obvavik.maherzain.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.maherzain.extra.STATE");
                intent.getIntExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // A new track is loading: show its text, show the pause button, stop blinking and
                // reset the position to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // The seek bar is looked up again because onStop sets the field to null. Any title
                // other than the no-track text is cleared.
                case Stopped:
                    if (progressBar == null) {
                        progressBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // refreshPlaybackUi reloads the duration and title and restarts the
                    // once-a-second progress polling.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // While paused, the current time blinks until a Preparing, Stopped or Playing
                // state calls stopBlinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so each row's playing or paused
                // indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.maherzain.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.obvavik.maherzain.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.obvavik.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvavik.maherzain.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.obvavik.maherzain.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.maherzain.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.maherzain.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.maherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.obvavik.maherzain.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Applies playlist manager results. LOADED and EXPANDED both replace the playlist while
     * keeping the current shuffle and repeat modes, merge it with the service, and redraw the list
     * and icons. LOADED also saves the playlist and refreshes the player bar, while EXPANDED stops
     * the spinner. NOT_LOADED starts an expand instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.maherzain.Audio338065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before the field is replaced: the service is
                // pointed at the new playlist only if it had none or was playing this one.
                boolean updatePlayer = false;
                if (audioService != null) {
                    updatePlayer = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                // Modes are captured before the swap because the fallbacks in getEffective*Mode
                // read the current playlist field.
                Playlist.RepeatMode savedRepeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode savedShuffle = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio338065_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    savePlaylist();
                    if (updatePlayer) {
                        // Update currently playing playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // Resumes blinking if the merged playlist is the one paused in the service.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.maherzain.Audio338065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved playlist is rebuilt by expanding the resource track
                // lists.
                expandPlaylist();
            } else if ("com.obvavik.maherzain.Audio338065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = false;
                if (audioService != null) {
                    updatePlayer = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode savedRepeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode savedShuffle = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio338065_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (updatePlayer) {
                        // Update currently playing playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.obvavik.maherzain.Audio338065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.obvavik.maherzain.Audio338065.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has a
                // handler, and it stops the refresh spinner.
                String statusName = intent.getStringExtra("com.obvavik.maherzain.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusName);

                    switch (statusCode) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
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

    /**
     * Hands newPlaylist to the service while keeping its place. If the service copy no longer
     * matches this.playlist but is the same collection as newPlaylist, the current index is
     * carried over. If it is a different collection, the method returns without touching the
     * service. If the service has no playlist, newPlaylist is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item. Otherwise that item is looked up in newPlaylist, first by
                    // identity and then by uri; a null item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for newPlaylist, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state so row indicators and the saved playerState
                // preference reflect it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio338065_activity_title);

        // Toolbar with Player Controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons route to onClick, which switches on the view id.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Recycler view configuration
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout of the container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true after recreation if the info dialog was up or a fetch was in progress; it
        // makes the stale check below reload at once.
        boolean savedShowingTrackInfo = false;
        if (appLabelId == -1) {
            appLabelId = AppLabels.getDefaultLabelId(this);
        }

        // Restores the dialog fields, title text and menu flags saved by onSaveInstanceState,
        // using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            savedShowingTrackInfo = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            // Shows the saved title right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_STATE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // This activity can be launched to try and autoplay a selected track
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the saved file, and
        // the receiver handles the reply. Any other playlist is built at once from the parallel
        // resource arrays. When the manager is busy, the code waits for its broadcast and only
        // restores flags and the spinner.
        if (!Audio338065_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio338065_track_types, R.array.Audio338065_track_files);
            if (playlistExpandable) {
                // Playlist must be loaded or expanded
                needRefreshAction = true;

                // Fetch and expand playlist if it hasn't loaded in about a day.
                loadPlaylistIfStale(savedShowingTrackInfo || showingTrackInfo ? 0 : 24 * 3600 * 1000); // 24 hours
            } else {
                // Files, titles, descriptions and types come from parallel resource arrays, so
                // matching indexes describe the same track. Shuffle and repeat modes come from
                // preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio338065/playlist_1";
                builder = builder.addTracks(this, R.array.Audio338065_track_files, R.array.Audio338065_track_titles, R.array.Audio338065_track_descriptions, R.array.Audio338065_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Flags are only recomputed on a fresh start; after recreation they were restored from
            // the Bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio338065_track_types, R.array.Audio338065_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio338065_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);

        // Get current rotation at start
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial tint from the toolbar theme, since no palette colour is known yet.
        applyThemeColors(-1);

    }

    /**
     * A vibrantColor of -1 takes the active colour from the toolbar theme's primary colour; if
     * there is no toolbar theme, activeColor keeps its current value. inactiveColor is the theme's
     * secondary colour derived from the active one, or equal to it without a theme. Shuffle and
     * repeat start with the inactive tint, and updateShuffleIcon and updateRepeatIcon recolour
     * them later.
     */
    private void applyThemeColors(int vibrantColor) {

        if (vibrantColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.primaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            activeColor = vibrantColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.secondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request was
     * pending, the flow continues into the storage permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_REQUEST_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_REQUEST_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_REQUEST_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);
    }

    /**
     * Cancels an in-flight info fetch so its callback cannot post dialog work after destruction,
     * then drops the service reference and stops the blink timer.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinkTimer.stop();
        super.onDestroy();

    }


    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The binding intent carries the START action and player type 0.
            Intent intent = new Intent("com.obvavik.maherzain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.maherzain.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.maherzain.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.maherzain.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.maherzain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.maherzain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.maherzain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.maherzain.Audio338065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.maherzain.Audio338065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.maherzain.Audio338065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.maherzain.Audio338065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.maherzain.Audio338065.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the player bar once at start, before any broadcast arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are checked. A manager status of EXPANDED triggers another
        // expand and returns. A status of SAVED reloads from file if the copy is older than 24
        // hours.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio338065_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 3600 * 1000); // 24 hours
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_STATE, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio338065_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding stays true from the bind call until here, so it marks a binding that
        // still needs unbinding even before the connection callback.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views forces later lookups; refreshPlaybackUi also rewrites the
        // title when titleView is null.
        titleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    // Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            // Prefers the service's now-playing text, ignoring the no-track placeholder, and adds
            // the uri for a remote item. Without a loaded track it uses this playlist's current
            // item, and as a last resort it uses "listening to" followed by the app label.
            String nowPlayingText = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String serviceText = audioService.getNowPlayingText();
                if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, serviceText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so the rebuilt list can return to it
            // through restoreListPosition.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Always returns "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            Intent intent;
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.obvavik.maherzain.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
                default:
                  break;
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist is handed to the manager through its static setter, not the intent; only the
     * target file name travels as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.maherzain.Audio338065.PlaylistManager.action.SAVE", null, this, Audio338065_PlaylistManager.class);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.FILENAME", FILENAME_COLLECTION);
        Audio338065_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist that has no tracks but carries the folder, modes and
     * owner. It then passes the resource ids of the four parallel track arrays and the file name,
     * and asks for a save after expanding. The spinner runs until an EXPANDED or ERROR_EXPANDING
     * broadcast arrives, or until onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.maherzain.Audio338065.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio338065_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio338065/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio338065_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338065_track_files);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338065_track_titles);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338065_track_descriptions);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338065_track_types);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.FILENAME", FILENAME_COLLECTION);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist if it is younger than maxAge milliseconds; the
     * reply arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.obvavik.maherzain.Audio338065.PlaylistManager.action.LOAD", null, this, Audio338065_PlaylistManager.class);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.FILENAME", FILENAME_COLLECTION);
        intent.putExtra("com.obvavik.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * False whenever the service is unbound or either playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no write-settings permission, so writing always counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then checks storage permission. If a rationale is due, a dialog asks
     * first. If permission is missing, the system prompt is shown and onRequestPermissionsResult
     * continues. If it is granted, the sound is set at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reuses pendingRequestCode, so the result returns with the same code
                            // and maps to the same sound type.
                            ActivityCompat.requestPermissions(Audio338065.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
        case RINGTONE_REQUEST_ID:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case NOTIFICATION_REQUEST_ID:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case ALARM_REQUEST_ID:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains why the write-settings permission is needed and, on OK, opens the system screen for
     * this app; the outcome arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.obvavik.maherzain"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, playlist present, position valid, item not a live
     * stream, and telephony present for ringtones. The first check that fails shows a toast and
     * stops. Otherwise it passes the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds can still be set on
        // devices without a phone.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.obvavik.maherzain.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.obvavik.maherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.obvavik.maherzain.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Clears the fetch state, then on the handler thread removes the progress dialog and fills the
     * dialog fields. Artist, album and year are blanked, and stream statistics are added only when
     * real metadata is given. Then the info dialog is shown.
     */
    private void showTrackInfo(AudioItem item, TrackInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GET_INFO_DIALOG);
                    String shoutcastText;
                    // TrackInfo.empty() is compared by reference, so it acts as a sentinel for "no
                    // metadata".
                    if (shoutcastInfo == null || shoutcastInfo == TrackInfo.empty()) {
                        shoutcastText = "";
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // With song title S the dialog title becomes the item title, two line
                        // separators, then S; an empty song title leaves the item title alone.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
                        shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title falls back to the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, rule line and text) is shown only when its field is
                    // non-empty and hidden as a group otherwise; the same pattern repeats below
                    // for album, year, stream statistics and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextField != null) {
                            shoutcastTextField.setText(trackInfoShoutcast);
                            shoutcastTextField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextField != null) {
                            shoutcastTextField.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; it only runs when a description exists.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        // Live streams that are not the last failed uri get an online fetch, and a last-failed
        // stream opens the dialog without statistics. Asset tracks read details from the asset
        // file and other tracks from their uri. A missing item just removes the progress dialog.
        case GET_INFO_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoFetcher.TrackCallback listener = new TrackInfoFetcher.TrackCallback() {

                                // Records the stream uri as failed, so the next request for it
                                // skips the network.
                                public void onError(String url, int errorCode) {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(GET_INFO_DIALOG);
                                                if (item.type.isLive()) {
                                                    lastBadHtml = item.uri;
                                                }
                                            }
                                        });
                                    }
                                }

                                public void onTrackInfo(final TrackInfo shoutcastInfo) {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(GET_INFO_DIALOG);
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                if (shoutcastInfo == null || shoutcastInfo == TrackInfo.empty()) {
                                                    // Don't show column if couldn't load
                                                    trackInfoTitle = item.title;
                                                    trackInfoShoutcast = "";
                                                } else {
                                                    String newline = System.getProperty("line.separator");
                                                    trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
                                                    // Show either online or offline status, and current listeners
                                                    trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                                            + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
                                                            + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                                                            + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                                                            + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                                                }
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;

                                                showDialog(TRACK_INFO_DIALOG);
                                                // A successful fetch clears the failed-uri record,
                                                // so later requests for any stream try the network
                                                // again.
                                                lastBadHtml = null;
                                            }
                                        });
                                    }
                                }
                            };
                            OnlineInfoTask task = new OnlineInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        DetailsCallback listener = new DetailsCallback() {

                            @SuppressWarnings("hiding")
                            public void onDetails(final TrackDetails details) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(GET_INFO_DIALOG);
                                            trackInfoTitle = item.title;
                                            // Artist and album become "" when the details or the
                                            // field are null.
                                            String string = details != null ? details.artist : "";
                                            String artist = string == null ? "" : string;
                                            string = details != null ? details.album : "";
                                            String album = string == null ? "" : string;
                                            String year = details != null ? details.year : "";
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are prefixed with the playlist folder, or with the default
                        // folder if there is no playlist. For example, uri "a.mp3" in folder F
                        // opens "F/a.mp3". If opening fails, the dialog still appears with no
                        // extra details.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio338065/playlist_1";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(GET_INFO_DIALOG);
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(GET_INFO_DIALOG);
                            }
                        });
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case GET_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_INFO_DIALOG);
                        }
                    }
                });
            }
            break;

        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }

            }).create();
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }


    /**
     * Background pass that reconciles cache records with the files on disk for each playlist
     * track. It also moves play and stream status onto the item the service is playing. It returns
     * whether any record changed, and onPostExecute then redraws the rows unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio338065 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean uiUpdateRequired = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isOnline = ConnectivityChecker.isConnected(activity);
                boolean downloadsEnabled = ConnectivityChecker.canCacheWifi(activity);
                if (activity.audioService != null) {
                    boolean isPlayingCollection = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isPlayingCollection ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    // The loop checks isCancelled on every item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                CacheItem.CacheStatus cacheStatus;
                                // A record marked cached whose file check fails becomes not
                                // downloaded. A record in DOWNLOADED status but not marked cached
                                // is either marked downloaded or reset to NONE, depending on the
                                // same file check.
                                if (cacheItem.cached) {
                                    boolean fileExists = isOnline && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        uiUpdateRequired = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = isOnline && activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        uiUpdateRequired = true;
                                    }
                                }
                                cacheStatus = cacheItem.status;
                                // Queued downloads are restarted only when caching is allowed and
                                // the track is remote and not live. PLAYING or STREAMING on any
                                // track other than the service's current one becomes STOPPED.
                                if (downloadsEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!(isPlayingCollection && isServiceItem)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        uiUpdateRequired = true;
                                    }
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; any other service state leaves it as it is.
                            if (isPlayingCollection && isServiceItem) {
                                CacheItem.CacheStatus cacheStatus;
                                if (activity.audioService.isPlaying()) {
                                    cacheStatus = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                    activity.cacheService.setStatus(uri, cacheStatus);
                                    uiUpdateRequired = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                        uiUpdateRequired = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file reconciliation runs, without any
                    // play-status updates.
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = isOnline && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        uiUpdateRequired = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = isOnline && activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        uiUpdateRequired = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return uiUpdateRequired;
        }

        @Override
        protected final void onPostExecute(Boolean uiUpdateRequired) {
            if (!isCancelled()) {
                if (uiUpdateRequired) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }



    /**
     * Scrolls to the saved first visible row, or to row 0 if none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore scroll position
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, with -1 for none becoming 0. It also stores the
     * playlist's playback state name and current index. commit writes synchronously before
     * returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;
                // Save scroll position
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
    }


    /**
     * The stored preference wins, and since getSavedRepeatMode defaults to OFF, the playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    /**
     * Same rule as getEffectiveRepeatMode: the stored value, defaulting to SEQUENTIAL, wins over
     * the playlist and the service.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string must name a RepeatMode constant; valueOf throws on an unknown name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }


    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Takes the service from the binder's reference. It adopts the service's playlist object when
     * that is the same non-empty collection, so both share one instance, and gives the service
     * this playlist when the service has none or an empty one. It then plays any pending auto-play
     * track and syncs the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's instance means index and state changes made
                            // by the service show up directly in the adapter.
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                    }

                    // An explicit auto-play index takes priority over autoPlayPending, which would
                    // start from track 0.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Records the cache service, points it at FILENAME_CACHE and merges the per-activity cache
     * file into it; a disconnect clears the bound flag and the playlist task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile(FILENAME_CACHE);
            cacheService.mergeAndDelete("Audio338065_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistTask = null;
        }
    };


    // Player UI methods

    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The timer is stopped only once the time view exists, because forcing the view visible needs
     * it.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, resets the drawable and uses the inactive tint; SHUFFLE
     * keeps the current drawable and uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = inactiveColor;
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
      }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and the other modes use the plain repeat
     * drawable. Active or inactive tint is applied last by the final setColorFilter call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color = inactiveColor;
            switch (mode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reshuffles this playlist when shuffle turns on. The service's copy is reshuffled only if it
     * does not already share its order with this one, so a shared instance is not shuffled twice.
     * The mode is stored in preferences and an optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.sharesOrderWith(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon, stores the mode
     * under REPEAT_MODE and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast instance and only changes its text, rather than creating a new Toast per
     * message; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }


    // Playlist Adapter methods

    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent serviceIntent = null;
            boolean sendEvent = false;
            switch (item.getGroupId()) {
            // Without write-settings access, the system screen is opened first; otherwise the flow
            // goes straight to the storage permission check.
            case RINGTONE_MENU_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_REQUEST_ID, id);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_ID, id);
                    }
                }
                break;
            case NOTIFICATION_MENU_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_REQUEST_ID, id);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_ID, id);
                    }
                }
                break;

            case ALARM_MENU_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_REQUEST_ID, id);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_ID, id);
                    }
                }
                break;
            case SHARE_MENU_ID:
                if (shareEnabled) {

                    Intent sendIntent = null;
                    AudioItem itemToShare;
                    String errorText;
                    // Shares the same text that buildNowPlayingText gives, or "listening to" plus
                    // the app label when that is empty.
                    if (playlist != null) {
                        itemToShare = playlist.getItem(id);
                        if (itemToShare != null) {
                            String text = buildNowPlayingText(itemToShare);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorText = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case INFO_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Setting pendingItem before showDialog matters, because onPrepareDialog
                        // reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(GET_INFO_DIALOG);
                    }
                }
                break;

            // For a remote, non-live track, builds a PLAY intent for the service with index,
            // playlist id, manager prefix, title and a pending intent that reloads the playlist
            // file. It wraps that intent in a PendingIntent handed to the cache download so
            // playback can start when the download ends. Fresh request codes from IdGenerator keep
            // the two PendingIntents from being merged with existing ones.
            case PLAY_COMMAND_MENU_ID:
                if (playlist != null) {
                    // Download and play track
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                        int requestCode = IdGenerator.next();

                        Playlist playOnlyPlaylist = playlist;
                        String title = audioItem.title;

                        Intent audioIntent = new Intent("com.obvavik.maherzain.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.obvavik.maherzain.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
                        // Provide playlist ID
                        if (playOnlyPlaylist != null) {
                            audioIntent.putExtra("com.obvavik.maherzain.extra.PLAYLIST_ID", playOnlyPlaylist.id);
                        }
                        audioIntent.putExtra("com.obvavik.maherzain.extra.PLAYLIST_MANAGER_PREFIX", Audio338065_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.obvavik.maherzain.extra.TITLE", title);
                        }
                        // Build PendingIntent for loading a playlist from file.
                        Intent loadIntent = Audio338065_PlaylistManager.loadIntent(this, FILENAME_COLLECTION);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        audioIntent.putExtra("com.obvavik.maherzain.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Creating intent that contains another intent
                        PendingIntent wrappedIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (wrappedIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, wrappedIntent);
                            } else {
                                // Without a bound cache service, the same download is requested by
                                // starting the service with the URI, the autoplay flag and the
                                // wrapped play intent as extras.
                                serviceIntent = new Intent("com.obvavik.maherzain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obvavik.maherzain.extra.FROM_URI", audioItem.uri);

                                serviceIntent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY_INTENT", wrappedIntent);
                                startService(serviceIntent);
                            }
                            sendEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CACHE_COMMAND_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Only remote, non-live tracks can be cached; the request goes to the bound
                    // service if present, and otherwise the service is started with autoplay off.
                    if (audioItem != null && (audioItem.isRemote() && !audioItem.type.isLive())) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.obvavik.maherzain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.obvavik.maherzain.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.obvavik.maherzain.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case STOP_CACHING_COMMAND_MENU_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case START_PLAYBACK_COMMAND_MENU_ID:
            case CONTINUE_PLAYBACK_COMMAND_MENU_ID:
                playTrackAt(id);
                sendEvent = true;
                break;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case PAUSE_PLAYBACK_COMMAND_MENU_ID:
                if (audioService != null && playlist != null) {
                    boolean isPlayingCollection = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingCollection && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case STOP_PLAYBACK_COMMAND_MENU_ID:
                if (audioService != null && playlist != null) {
                    boolean isPlayingCollection = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingCollection && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track, the service seeks to 0 and the stored position is cleared.
            // For other tracks, only the cache's stored position is reset. Rows are redrawn when
            // either happened.
            case RESET_POSITION_COMMAND_MENU_ID:
                if (audioService != null && playlist != null) {
                    boolean itemStateChanged = false;
                    boolean isPlayingCollection = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingCollection && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(id), 0);
                        }
                        itemStateChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(id), 0);
                        itemStateChanged = true;
                    }
                    if (itemStateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_COMMAND_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.obvavik.maherzain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.obvavik.maherzain.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            if (sendEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
    }

    /**
     * Returns false for a null url and true for any url other than the last failed stream.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }


    // Playlist display methods

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio338065));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
                        playTrackAt(0);
                    }
                } else {
                    // Nothing is pending, so the method returns here without touching
                    // autoPlayPending.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }


    /**
     * Sets the index first so the playlist the service receives already points at the track. The
     * item comes from the adapter, so an out-of-range position plays nothing. If the service was
     * never bound, the play intent is also used to bind; otherwise the bar is refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumePending(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obvavik.maherzain.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null; // Force the screen to update after new track starts
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }


    // Progress indicator methods

    private void startRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later will not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    // Methods that need to be run whenever audioService has started up and progress bar is ready

    private void refreshPlaybackUi() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                progressBar.setEnabled(true);
                if (!audioService.isTrackLoaded()) {
                    progressBar.setProgress(0);
                } else {
                    progressBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String progressString = "0:00";
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        progressString = TimeFormatter.format(progress);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText(progressString);

                    // A duration of -1 shows 0:00.
                    int total = audioService.getDuration();
                    String totalString = "0:00";
                    if (total != -1) {
                        totalString = TimeFormatter.format(total);
                    }
                    setTotalTimeText(totalString);

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);

                    }
                }
                // Only user drags seek, and only when this playlist is playing; the time text
                // follows the thumb whenever the service is bound.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isPlayingCollection = isPlayingThisPlaylist();
                                if (isPlayingCollection) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            }
        }
    }


    /**
     * Bundle keys used by onSaveInstanceState and onCreate; changing a value loses that state on
     * the next recreation.
     */
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_READY_STATE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_STATE = "StatusText";

    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in the activity's private preferences, written by saveListPosition and read by
     * restoreListPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Shared preferences file and keys for the repeat and shuffle modes, shared through
     * getAudioPrefs.
     */
    private static final String AUDIO_PREFS = "com.obvavik.maherzain.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Playlist file used by save, expand and load, and by the pending load intent attached to the
     * download-and-play command.
     */
    private static final String FILENAME_COLLECTION = "Audio338065_playlist.json";

}

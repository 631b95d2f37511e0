/*
 * Plays a Playlist one track at a time, building a fresh MediaPlayer for each track and preparing
 * it asynchronously. Commands arrive as intents in onStartCommand, while bound screens call the
 * public methods through the binder; a playlist must be handed over with setPlaylist before the
 * commands that use one. Every state change is copied into the playlist and broadcast locally,
 * along with track-change, now-playing text, seek and error broadcasts. Player callbacks decide
 * what comes next: preparation starts or pauses the track, completion moves the playlist on, and
 * an error retries once before stopping.
 */
package com.obvavik.maherzain;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the playlist a screen hands it with MediaPlayer, and reports what it does through
// LocalBroadcastManager.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "com.obvavik.maherzain.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obvavik.maherzain.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obvavik.maherzain.audio.action.STOP";
    private static final String ACTION_NEXT = "com.obvavik.maherzain.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.obvavik.maherzain.audio.action.PREVIOUS";

    // failed starts of the current track, retried once
    int retryCount;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem loadedItem;
    private PlaybackState state = PlaybackState.Stopped;
    // start playing once the track is prepared
    private boolean resumePending;

    // the managers report each playlist they load or expand; the screens hand it over with
    // setPlaylist, keeping the track that plays
    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.obvavik.maherzain.extra.TRACK_INDEX", -1);
            // A paused player that already holds the requested track is resumed in place, without
            // being prepared again.
            if (state == PlaybackState.Paused && AudioItem.same(loadedItem, playlist.getItem(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                // An index outside the playlist, such as the default -1 when the extra is missing,
                // moves to the next track instead.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                playCurrent();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Clearing this makes a track that is still preparing come up paused in onPrepared
            // instead of playing.
            resumePending = false;
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void playCurrent() {
        // The previous player is released first, so at most one MediaPlayer is held.
        release();
        loadedItem = playlist.getCurrentItem();
        // With no current item, playback stops and listeners get the empty now-playing text.
        if (loadedItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (loadedItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, loadedItem.uri));
                try {
                    // Assets are read through their file descriptor with offset and length; the
                    // descriptor may be closed as soon as setDataSource returns.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(loadedItem.uri);
            }
            // This is set before preparing so that onPrepared starts the track, unless a pause
            // command arrives in between.
            resumePending = true;
            setState(PlaybackState.Preparing);
            broadcast(new Intent("com.obvavik.maherzain.broadcast.TRACK_CHANGED"));
            broadcastNowPlayingText();
            // Preparation is asynchronous, so onPrepared or onError carries on from here.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened takes the same path as a player error, so it is
            // retried once as well.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        release();
        loadedItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A successful preparation resets the counter, so a later failure gets a retry again.
        retryCount = 0;
        if (resumePending) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false, playback stops instead.
        if (playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The counter is read before it is incremented: the first failure sees 0 and reloads the
        // track, and the second sees 1, so the error is reported and playback stops.
        if (retryCount++ < 1) {
            playCurrent();
        } else {
            // The message is built before stop clears loadedItem, since it needs the title;
            // listeners receive the Stopped state before the error.
            Intent intent = new Intent("com.obvavik.maherzain.broadcast.ERROR");
            intent.putExtra("com.obvavik.maherzain.extra.ERROR_MESSAGE",
                    "Unable to play " + loadedItem.title);
            stop();
            broadcast(intent);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so code that holds only the playlist can
            // read it.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.obvavik.maherzain.broadcast.STATE_CHANGED");
        intent.putExtra("com.obvavik.maherzain.extra.STATE", newState.name());
        intent.putExtra("com.obvavik.maherzain.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.obvavik.maherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.obvavik.maherzain.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Because the intent carries a category, only receivers whose IntentFilter lists
        // CATEGORY_DEFAULT match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // Seeking is ignored unless a track is prepared.
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = new Intent("com.obvavik.maherzain.broadcast.POSITION_CHANGED");
            intent.putExtra("com.obvavik.maherzain.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // a track is prepared, so position and duration are known
    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // True for remote files as well as live streams, since only assets are excluded.
        return loadedItem != null && !loadedItem.isAsset();
    }

    public int getCurrentPosition() {
        // -1 means no track is prepared, as in getDuration.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return loadedItem;
    }

    public String getNowPlayingText() {
        if (loadedItem == null) {
            return "";
        }
        // Falls back to the uri when the title is null or empty, and gives "" when nothing is
        // loaded.
        return loadedItem.title != null && loadedItem.title.length() > 0 ? loadedItem.title : loadedItem.uri;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only the reference is replaced; the loaded track keeps playing until the next command
        // picks from the new playlist.
        this.playlist = playlist;
    }

    public void setResumePending(boolean resumePending) {
        // Decides whether a track that is still preparing starts playing or comes up paused.
        this.resumePending = resumePending;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are reported: sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}

/*
 * Playlists come from two paths. Builder expands a screen's resource arrays, inlining M3U playlist
 * files read from the app assets, and Storage saves and restores the expanded track list as JSON.
 * A built Playlist keeps its tracks fixed; only the current index and the shuffle permutation
 * change afterwards. next and previous walk positions, which map to track indexes directly when
 * sequential and through the order array when shuffled.
 */
package com.obvavik.maherzain;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The tracks of one screen, the current track, and the order that shuffle and repeat give them.
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    // the application's assets, for expanding a playlist file that ships with the app
    private static AssetManager assets;

    public String id;
    public String folder;
    public String description;
    public String album;
    public String artist;
    public String imageUrl;
    public String language;
    // the arrays the tracks were built from
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // when the tracks were expanded from the screen's arrays
    long expandedTime;

    private final List<AudioItem> items;
    // order[position] is the index of the track played at that position
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex maps any invalid index to it.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity, so SEQUENTIAL and an unshuffled order give the same sequence.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    // true when the screen's arrays name a playlist file whose tracks must be expanded
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Walks only as far as the shorter array, and one playlist entry is enough.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    // the path among the assets of a track or playlist file of the playlist in this folder
    static String assetPath(String folder, String file) {
        // For example, folder songs and file a.mp3 give songs/a.mp3; a null or empty folder leaves
        // the file as is.
        return folder != null && !"".equals(folder) ? folder + "/" + file : file;
    }

    // nothing to prepare: the callers merge the playlists themselves
    public static void prepareMerge() {
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard keeps -1 from matching when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.same(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // the same screen's playlist
    public boolean isSameAs(Playlist other) {
        // Two playlists without ids are never the same, even when a playlist is compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    // the same tracks in the same order
    public boolean matches(Object other) {
        // Takes Object, so any value can be passed; a different size ends the comparison early.
        if (!(other instanceof Playlist) || ((Playlist) other).items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.same(items.get(i), ((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // the same tracks, played in the same order
    public boolean sharesOrderWith(Playlist other) {
        // The order arrays are compared whatever the shuffle mode.
        return this == other || (matches(other) && Arrays.equals(order, other.order));
    }

    /**
     * Rebuilds order as a random permutation of all indexes; it does not switch shuffleMode or
     * move the current track.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Position of a track in playing order; -1 when not found, which includes the current index
     * -1.
     */
    private int position(int index) {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
    }

    // move to the track that follows; false when the playlist has ended
    public boolean next(AdvanceReason reason) {
        // An empty playlist never advances.
        if (items.isEmpty()) {
            return false;
        }
        // With ONE_TRACK only the end of a track repeats it: currentIndex stays put and true is
        // returned, while a manual next still advances.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return true;
        }
        // Shuffled example: order [2, 0, 1] with current track 0 gives position 1, so the next
        // position 2 plays track 1. With no current track, position(-1) is -1, so playback starts
        // at position 0.
        int position = position(currentIndex) + 1;
        if (position >= items.size()) {
            // At the end, a track ending without ALL_TRACKS stops the playlist and leaves
            // currentIndex unchanged; a manual next wraps to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason == AdvanceReason.END_OF_TRACK) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // move to the track before, wrapping to the last one
    public void previous() {
        if (!items.isEmpty()) {
            // From no current track, -1 - 1 is negative, so previous jumps to the last position.
            int position = position(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        }
    }

    // Builds a playlist from the screen's arrays; an entry of type "playlist" is a playlist file
    // among the assets, expanded into the tracks it lists.
    public static class Builder {
        public String id;
        public String folder;
        public String description;
        public String album;
        public String artist;
        public String imageUrl;
        public String language;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Tracks accumulate over addTracks calls, while the array fields keep only the arrays of
         * the last call.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private long expandedTime;
        /**
         * Volatile, so cancel() from another thread is seen by the loop in addTracks.
         */
        private volatile Storage.State state = Storage.State.PENDING;

        public Builder(Context context) {
            assets = context.getApplicationContext().getAssets();
        }

        public Builder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public Builder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Marks the expansion as under way for isRunning callers.
            state = Storage.State.RUNNING;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            // files sets the length, so titles, descriptions and types must be at least as long;
            // cancellation is checked before each entry.
            for (int i = 0; i < files.length && state != Storage.State.CANCELLED; i++) {
                if ("playlist".equals(types[i])) {
                    addPlaylistFile(files[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.Type.fromName(types[i])));
                }
            }
            // Stamped even after a cancel or a failure.
            expandedTime = System.currentTimeMillis();
            // Only RUNNING becomes FINISHED, so FAILED or CANCELLED survive to build(); a
            // cancelled builder still builds the tracks it has so far.
            if (state == Storage.State.RUNNING) {
                state = Storage.State.FINISHED;
            }
            return this;
        }

        // an M3U file: "#EXTINF:<seconds>,<title>" lines, each before the file it names
        private void addPlaylistFile(String file) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        assets.open(assetPath(folder, file)), "UTF-8"));
                try {
                    String title = "";
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // #EXTINF:213,Intro gives the title Intro; without a comma, indexOf is
                            // -1 and the whole line becomes the title.
                            title = line.substring(line.indexOf(',') + 1);
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            boolean remote = line.contains("://");
                            items.add(new AudioItem(line, title, "",
                                    remote ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET));
                            // Reset so a file line without its own #EXTINF gets an empty title.
                            title = "";
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Remaining entries are still processed, but build() then returns null.
                state = Storage.State.FAILED;
            }
        }

        public boolean isPending() {
            return state == Storage.State.PENDING;
        }

        public boolean isRunning() {
            return state == Storage.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == Storage.State.CANCELLED;
        }

        public void cancel() {
            state = Storage.State.CANCELLED;
        }

        public Playlist build() {
            if (state == Storage.State.FAILED) {
                return null;
            }
            // A copy, so later addTracks calls do not change a playlist already built.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // Falls back to the owner class name when no id was set.
            playlist.id = id != null ? id : ownerClassName;
            playlist.folder = folder;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.language = language;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandedTime = expandedTime;
            return playlist;
        }
    }

    // The saved copy of a playlist: its tracks and the time they were expanded, as JSON in a
    // private file. A missing file is a FileNotFoundException.
    public static class Storage {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile: setting CANCELLED from another thread stops load between reads.
         */
        public volatile State state = State.PENDING;
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check runs once per 8192-byte chunk.
                for (int n = in.read(buffer); n != -1 && state != State.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                if (state == State.CANCELLED) {
                    // A cancelled load returns without parsing, leaving json and timestamp as they
                    // were.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // The expanded time is required; a file without it fails the load.
                timestamp = json.getLong("expanded");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                // Parse errors become IOException, so callers handle one exception type; the state
                // is set to FAILED first.
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * Reads the json of a finished load. Each track needs uri, title, description and a type
         * named by an AudioItem.Type constant, as save writes them. Shuffle and repeat are not
         * stored, so the result has SEQUENTIAL and OFF.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.getString("id");
                // When save puts a null folder, the key is left out, since JSONObject.put with a
                // null value removes the name, so a missing folder reads back as null.
                loaded.folder = json.optString("folder", null);
                loaded.expandMode = ExpandMode.AUTOMATIC;
                loaded.expandedTime = timestamp;
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Needs the Storage(Playlist) constructor; MODE_PRIVATE replaces any earlier file of that
         * name.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                JSONObject out = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                        .put("expanded", playlist.expandedTime).put("tracks", tracks);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // UTF-8 bytes, matching what load decodes.
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}

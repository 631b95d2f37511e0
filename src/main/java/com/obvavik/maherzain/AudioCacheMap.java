/*
 * Keeps an index from track uri to CacheItem as a least-recently-used map capped at maxSize, and
 * builds the paths of cached files in a fixed folder of the public Music directory. Each setter
 * creates the entry if it is missing, changes it under the map's lock and reports the item's
 * status to statusListener. When an insertion pushes the size past the cap, the least recently
 * used entry is dropped, its cached file is deleted and deleteListener gets the outcome. merge and
 * read add entries without telling the status listener.
 */
package com.obvavik.maherzain;

import android.net.Uri;
import android.os.Environment;

import com.obvavik.maherzain.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

// The audio cache index: uri key -> CacheItem, holding at most maxSize items (the least recently
// used one goes first, and its cached file is deleted). Every change is told to the status listener.
public class AudioCacheMap {

    /**
     * With a cap of 0, each entry is evicted right after it is put, so this map never keeps what
     * its setters create.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    AudioCacheOperations.StatusListener statusListener = null;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true flag turns on access order, so every get, including those behind the status
        // getters, moves the entry to the most recent end, and eviction picks the entry used
        // longest ago.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each insertion, so size already counts the new entry; with
                // maxSize 3, the fourth distinct key removes the eldest.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // An empty fileName means no file was recorded, so nothing is deleted; the entry
                // is dropped even when deleting fails, and success carries that result.
                if (item.cached && item.fileName.length() > 0) {
                    String path = new File(getDirectory(), item.fileName).getPath();
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    public final String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "maherzain").getPath();
    }

    // a file name in the cache directory of its own for the uri
    public final String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // The hex hash of the whole uri is put in front so that equal last segments of different
        // uris get different names. Characters other than ASCII letters, digits, underscore, dot
        // and hyphen become underscores, so "a b.mp3" gives "<hash>_a_b.mp3", and a uri with no
        // segment gives "<hash>_".
        name = Integer.toHexString(key.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Creating an entry here may evict another entry and delete its file.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    public final synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields a fresh empty item that is not stored, so changes made to it are
        // lost.
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public final synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public final synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public final synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public final synchronized void setPath(String key, String path) {
        CacheItem item = itemFor(key);
        // Only the name is kept: setPath(k, "/x/abc.mp3") stores "abc.mp3", and getPath(k) then
        // returns that name inside getDirectory().
        item.fileName = new File(path).getName();
        changed(key, item);
    }

    public final synchronized void setStatus(String key, CacheStatus status) {
        CacheItem item = itemFor(key);
        item.status = status;
        changed(key, item);
    }

    public final synchronized void setProgress(String key, int progress) {
        CacheItem item = itemFor(key);
        item.progress = progress;
        changed(key, item);
    }

    public final synchronized void setProgressAndStatus(String key, int progress, CacheStatus status) {
        CacheItem item = itemFor(key);
        item.progress = progress;
        item.status = status;
        changed(key, item);
    }

    public final synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = itemFor(key);
        item.cached = downloaded;
        changed(key, item);
    }

    // takes in the items of the other map (they replace its own under the same key)
    public final void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // The other map is copied under its own lock and this map is filled under this lock,
            // so the two locks are never held together; the insertions may still evict entries and
            // delete their files.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    public final synchronized void write(OutputStream out) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        // A plain LinkedHashMap copy is written so the stream holds only the entries and not the
        // anonymous subclass, which refers to this non-serializable map.
        stream.writeObject(new LinkedHashMap<>(items));
        stream.flush();
    }

    @SuppressWarnings("unchecked")
    public final void read(InputStream in) throws IOException, ClassNotFoundException {
        // Deserializes outside the lock; entries are put in stream order, least to most recent as
        // write left them, so overflow evicts the earliest ones.
        Map<String, CacheItem> readItems = (Map<String, CacheItem>) new ObjectInputStream(in).readObject();
        synchronized (this) {
            items.putAll(readItems);
        }
    }
}

package com.quavebex.gusazmi;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per key (a track's URI), kept in least-recently-used order. Past
 * its capacity the eldest entry is dropped and its file deleted. Every change of an entry's status
 * or downloaded flag goes to statusListener. The entries are read from and written to a cache file
 * in app storage; the downloaded files themselves live in getDirectory(). Its methods are
 * synchronized, because the loader, saver and sync task use a map from their own threads.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    AudioCacheApi.StatusListener statusListener;
    DeleteResultListener deleteListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                boolean full = size() > capacity;
                if (full) {
                    dropFile(eldest.getKey(), eldest.getValue().filePath);
                }
                return full;
            }
        };
    }

    /**
     * Deletes the file of an evicted entry, if it has one, and reports the result.
     */
    private void dropFile(String key, String path) {
        if (path != null && path.length() > 0 && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onResult(key, path, deleted);
            }
        }
    }

    /**
     * The entry for key, created on first use.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized void setCached(String key, boolean cached) {
        CacheItem item = item(key);
        if (item.downloaded != cached) {
            item.downloaded = cached;
            changed(key, item.status);
        }
    }

    /**
     * Returns "" for a key with no path.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    synchronized void setPath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * The file for key in the cache directory: the hash of the key, then the key's last segment.
     * For example "http://a.com/music/song.mp3" gives ".../1f2e3d4c_song.mp3".
     */
    String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * The key whose entry has path, or "" when none has.
     */
    synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path != null && path.equals(entry.getValue().filePath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The app's folder on external storage, so no Context is needed to find it.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quavebex.gusazmi/cache/audio").getAbsolutePath();
    }

    /**
     * The live entry for key, or null when the map has none.
     */
    synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            changed(key, status);
        }
    }

    synchronized void setBytes(String key, int bytes) {
        item(key).bytes = bytes;
    }

    synchronized void setBytesAndStatus(String key, int bytes, CacheItem.CacheStatus status) {
        setBytes(key, bytes);
        setStatus(key, status);
    }

    /**
     * Stores where playback of key resumes, in milliseconds.
     */
    synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    /**
     * True while key is queued or downloading.
     */
    synchronized boolean isDownloading(String key) {
        CacheItem.CacheStatus status = getStatus(key);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Copies other's entries into this map; where both hold a key, other's entry wins.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Adds the entries written to fileName in app storage. FileNotFoundException when there is
     * no such file.
     */
    synchronized void readFrom(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            @SuppressWarnings("unchecked")
            Map<String, CacheItem> read = (Map<String, CacheItem>) new ObjectInputStream(in).readObject();
            items.putAll(read);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e.toString());
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries to fileName in app storage, replacing what it held.
     */
    synchronized void writeTo(Context context, String fileName) throws IOException {
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            ObjectOutputStream objects = new ObjectOutputStream(out);
            objects.writeObject(new LinkedHashMap<>(items));
            objects.flush();
        } finally {
            out.close();
        }
    }
}

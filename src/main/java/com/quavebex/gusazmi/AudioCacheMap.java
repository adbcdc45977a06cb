package com.quavebex.gusazmi;

// SKELETON: to be written (issue 5)
public class AudioCacheMap {
    public interface DeleteResultListener { void onResult(String key, String path, boolean deleted); }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    AudioCacheApi.StatusListener statusListener;
    DeleteResultListener deleteListener;

    AudioCacheMap(int capacity, DeleteResultListener deleteListener) { this.deleteListener = deleteListener; }
    boolean isCached(String key) { throw new UnsupportedOperationException(); }
    void setCached(String key, boolean cached) { throw new UnsupportedOperationException(); }
    String getPath(String key) { throw new UnsupportedOperationException(); }
    void setPath(String key, String path) { throw new UnsupportedOperationException(); }
    String createPath(String key) { throw new UnsupportedOperationException(); }
    String getKey(String path) { throw new UnsupportedOperationException(); }
    String getDirectory() { throw new UnsupportedOperationException(); }
    CacheItem getItem(String key) { throw new UnsupportedOperationException(); }
    CacheItem.CacheStatus getStatus(String key) { throw new UnsupportedOperationException(); }
    void setStatus(String key, CacheItem.CacheStatus status) { throw new UnsupportedOperationException(); }
    void setBytes(String key, int bytes) { throw new UnsupportedOperationException(); }
    void setBytesAndStatus(String key, int bytes, CacheItem.CacheStatus status) { throw new UnsupportedOperationException(); }
    boolean isDownloading(String key) { throw new UnsupportedOperationException(); }
    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}

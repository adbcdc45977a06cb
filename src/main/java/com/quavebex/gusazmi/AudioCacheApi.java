package com.quavebex.gusazmi;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: the state of each cached key and the downloads that
 * fill it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean isDownloading(String key);

    CacheItem getItem(String key);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean markCached);

    void setItemBytes(String key, int bytes);

    void setItemBytesWithStatus(String key, int bytes, CacheItem.CacheStatus status);

    boolean downloadItem(String key);

    boolean deleteItem(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    String getCacheDirectory();

    boolean isCached(String key);

    String getCachePath(String key);

    String getCacheKey(String path);
}

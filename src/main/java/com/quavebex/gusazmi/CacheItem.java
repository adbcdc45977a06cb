package com.quavebex.gusazmi;

import java.io.Serializable;

/**
 * One entry of the audio cache: where the track's file goes, whether it is there, and what is
 * happening to it. Serializable, so AudioCacheMap can write its entries to the cache file.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    boolean downloaded;
    CacheStatus status = CacheStatus.NONE;
    String filePath;
    int bytes;
    int position;

    static CacheItem empty() {
        return new CacheItem();
    }
}

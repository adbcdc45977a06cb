package com.quavebex.gusazmi;

/**
 * One entry of the audio cache: where the track's file goes, whether it is there, and what is
 * happening to it.
 */
public class CacheItem {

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

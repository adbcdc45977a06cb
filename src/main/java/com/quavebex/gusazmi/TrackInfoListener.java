package com.quavebex.gusazmi;

/** Receives a track's details; null when none were found. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

package com.quavebex.gusazmi;

/** A track's artist, album and year, as a TrackInfoListener receives them. */
public class TrackInfo {
    String artist, album, year;
}

package com.quavebex.gusazmi;

// SKELETON: to be written (issue 6)
public class TrackInfo {
    String artist, album, year;
}

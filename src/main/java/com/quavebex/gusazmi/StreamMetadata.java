package com.quavebex.gusazmi;

// SKELETON: to be written (issue 6)
public class StreamMetadata {
    int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String getTitle() { throw new UnsupportedOperationException(); }
    static StreamMetadata none() { throw new UnsupportedOperationException(); }
}

package com.quavebex.gusazmi;

/**
 * What a stream server's status page tells about a live stream: whether it is on the air, its
 * listener counts, its bitrate in kbps and the song playing.
 */
public class StreamMetadata {
    private static final StreamMetadata NONE = new StreamMetadata();

    int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String title = "";

    /** The song playing, "" when the page names none. */
    String getTitle() {
        return title;
    }

    /** Stands for "no metadata"; callers tell it apart by identity. */
    static StreamMetadata none() {
        return NONE;
    }
}

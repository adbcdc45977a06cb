package com.quavebex.gusazmi;

// SKELETON: to be written (issue 6)
public class StreamMetadataReader {
    public interface OnStreamMetadataListener {
        void onStreamMetadata(StreamMetadata metadata);
        void onResponse(String html, int response);
    }
}

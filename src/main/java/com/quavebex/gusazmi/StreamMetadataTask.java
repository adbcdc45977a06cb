package com.quavebex.gusazmi;

// SKELETON: to be written (issue 6)
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    public interface Listener { void onMetadataLoaded(StreamMetadata metadata); }
    StreamMetadataTask(Listener listener) { }
    @Override protected StreamMetadata doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}

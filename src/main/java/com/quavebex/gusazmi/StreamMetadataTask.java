package com.quavebex.gusazmi;

/**
 * Reads a live stream's status page on a worker thread through StreamMetadataReader and hands the
 * metadata, or StreamMetadata.none() when there is none, to the listener on the main thread.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata>
        implements StreamMetadataReader.OnStreamMetadataListener {

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;
    /** Also told of the server's answer, on the worker thread; may be null. */
    StreamMetadataReader.OnStreamMetadataListener responseListener;
    private StreamMetadata metadata = StreamMetadata.none();

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        new StreamMetadataReader(this).read(uris[0]);
        return metadata;
    }

    @Override
    public void onStreamMetadata(StreamMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public void onResponse(String html, int response) {
        if (responseListener != null) {
            responseListener.onResponse(html, response);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}

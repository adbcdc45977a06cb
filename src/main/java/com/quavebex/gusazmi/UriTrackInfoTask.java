package com.quavebex.gusazmi;

// SKELETON: to be written (issue 6)
public class UriTrackInfoTask extends TrackInfoTask<String, Void> {
    UriTrackInfoTask(Callback callback) { }
    @Override protected Void doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}

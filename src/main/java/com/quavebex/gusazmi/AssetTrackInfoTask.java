package com.quavebex.gusazmi;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written (issue 6)
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, Void> {
    AssetTrackInfoTask(Callback callback) { }
    @Override protected Void doInBackground(AssetFileDescriptor... fds) { throw new UnsupportedOperationException(); }
}

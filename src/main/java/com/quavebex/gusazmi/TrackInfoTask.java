package com.quavebex.gusazmi;

import android.os.AsyncTask;

// SKELETON: to be written (issue 6)
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Callback {
        void onTrackInfoDone(String file, String artist, String title);
        void onTrackInfoFailed();
    }
}

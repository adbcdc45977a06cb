package com.quavebex.gusazmi;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's details for the info dialog. The activity keeps the
 * running one in trackInfoTask, so it can cancel it whatever its kind.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Told on the main thread what the track's tags say, or that they could not be read. */
    public interface Callback {
        void onTrackInfoDone(String file, String artist, String title);

        void onTrackInfoFailed();
    }
}

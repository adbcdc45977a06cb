package com.quavebex.gusazmi;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist and title tags of a track at a URI, such as a file on the web. The callback
 * gets the URI's last path segment as the file name.
 */
public class UriTrackInfoTask extends TrackInfoTask<String, Void> {
    private final Callback callback;
    private String file;
    private String artist;
    private String title;
    private boolean failed;

    UriTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            file = Uri.parse(uris[0]).getLastPathSegment();
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            // setDataSource throws when the URI cannot be reached or is not media it can read.
            failed = true;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (failed) {
            callback.onTrackInfoFailed();
        } else {
            callback.onTrackInfoDone(file, artist, title);
        }
    }
}

package com.quavebex.gusazmi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist and title tags of an asset, given as an open file descriptor, which it closes
 * when done. An asset has no file name to hand to the callback, so that is null.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, Void> {
    private final Callback callback;
    private String artist;
    private String title;
    private boolean failed;

    AssetTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(),
                    fds[0].getLength());
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            // setDataSource throws when the asset is not media it can read.
            failed = true;
        } finally {
            try {
                retriever.release();
                fds[0].close();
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
            callback.onTrackInfoDone(null, artist, title);
        }
    }
}

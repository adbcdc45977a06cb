/*
 * Answers which player type to use: always PlayerType.STREAM, whatever the context.
 */
package com.quavebex.gusazmi;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

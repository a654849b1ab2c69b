package com.mivorio.dev640283.app691518;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has only the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        // Always STREAM, whatever the context.
        return PlayerType.STREAM;
    }
}

package com.brametix.ringtonesmotorola;

import android.content.Context;

/**
 * The player settings.
 */
public class PodcastPreferences {

    /**
     * STREAM, the only player type.
     */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, so every caller gets STREAM.
        return PlayerType.STREAM;
    }
}

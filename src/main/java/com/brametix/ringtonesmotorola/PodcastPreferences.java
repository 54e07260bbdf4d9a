package com.brametix.ringtonesmotorola;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the player settings.
 */
public class PodcastPreferences {

    private static final String PREFS_NAME = "com.brametix.ringtonesmotorola.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}

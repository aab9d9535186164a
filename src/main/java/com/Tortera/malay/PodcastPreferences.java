/*
 * Reads the stored player type from the app's private preferences file; any screen can call it
 * with its own context.
 */
package com.Tortera.malay;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings the screens read in onStart.
 */
public class PodcastPreferences {

    // The player type stored under PLAYER_TYPE, STREAM when none is stored.
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.Tortera.malay.PodcastPreferences", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored string is not a PlayerType
        // constant's name, so whatever writes PLAYER_TYPE must store name().
        return PlayerType.valueOf(preferences.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}

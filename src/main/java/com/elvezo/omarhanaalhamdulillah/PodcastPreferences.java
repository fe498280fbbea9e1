package com.elvezo.omarhanaalhamdulillah;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, from the app's default preferences.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}

package com.evriren.bestapp;

import android.content.Context;

/**
 * The screens' playback preferences. The app streams every track and keeps no other choice.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

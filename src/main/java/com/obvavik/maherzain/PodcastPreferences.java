package com.obvavik.maherzain;

import android.content.Context;

// The player settings of the app.
public class PodcastPreferences {

    // the screens play every track with the streaming player
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

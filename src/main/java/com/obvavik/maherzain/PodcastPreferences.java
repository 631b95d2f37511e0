package com.obvavik.maherzain;

import android.content.Context;

// The player settings of the app.
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.obvavik.maherzain.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}

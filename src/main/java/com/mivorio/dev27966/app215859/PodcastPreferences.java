package com.mivorio.dev27966.app215859;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Player settings kept in the default shared preferences. */
class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The stored player type, STREAM when none (or an unknown name) is stored. */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}

package com.mivorio.dev27966.app215859;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Player settings kept in the default shared preferences. */
class PodcastPreferences {
    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}

package com.callanix.widget.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.callanix.widget.parsers.SettingsParser;

/**
 * Counts the app's starts and decides whether this start fires the start interstitial.
 */
public class FireInterstitalOnStartHelper {
    private static FireInterstitalOnStartHelper instance;
    private boolean fireOnStart;

    public static FireInterstitalOnStartHelper getInstance() {
        if (instance == null) {
            instance = new FireInterstitalOnStartHelper();
        }
        return instance;
    }

    /** The first start fires it, and then every SettingsParser.startInterstitialEvery starts. */
    public void onActivityCreate(Context context, SharedPreferences preferences) {
        int starts = preferences.getInt("appstarts", 0) + 1;
        preferences.edit().putInt("appstarts", starts).commit();
        fireOnStart = (starts - 1) % SettingsParser.startInterstitialEvery == 0;
    }

    public boolean isFireOnStart() {
        return fireOnStart;
    }
}

package com.callanix.widget.parsers;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads assets/settings.json into the fields that AdHelper and FireInterstitalOnStartHelper read.
 */
public class SettingsParser {
    /** The action names that show an interstitial. */
    public static List<String> interstitialActions = new ArrayList<>();
    /** The start interstitial shows on the first start and then every this many starts. */
    public static int startInterstitialEvery = 1;

    private final Context context;

    public SettingsParser(Context context) {
        this.context = context;
    }

    public void loadSettings() throws Exception {
        InputStream in = context.getAssets().open("settings.json");
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();
        JSONObject settings = new JSONObject(new String(data, "UTF-8"));
        JSONArray actions = settings.getJSONArray("interstitialActions");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < actions.length(); i++) {
            names.add(actions.getString(i));
        }
        interstitialActions = names;
        startInterstitialEvery = settings.getInt("startInterstitialEvery");
    }
}

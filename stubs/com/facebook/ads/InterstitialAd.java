// Stand-in for the Facebook Audience Network SDK (no network here): a load is answered on the main
// thread with a plain ad; show() reports the ad displayed, then dismissed. Each writes a log line.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(() -> {
            loaded = true;
            Log.i("FacebookAds", "interstitial " + placementId + " loaded");
            listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        Log.i("FacebookAds", "interstitial " + placementId + " shown");
        listener.onInterstitialDisplayed(this);
        main.post(() -> listener.onInterstitialDismissed(this));
        return true;
    }
}

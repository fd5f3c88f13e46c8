// Stand-in for the Facebook Audience Network SDK (no network here): a load is answered on the main
// thread with a plain ad that has no icon; each load and click writes a log line.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("FacebookAds", "native " + placementId + " loaded");
            listener.onAdLoaded(this);
        });
    }

    public Image getAdIcon() {
        return new Image();
    }

    public String getAdTitle() {
        return "Stand-in native ad";
    }

    public String getAdSocialContext() {
        return "Served without a network";
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> Log.i("FacebookAds", "native " + placementId + " clicked"));
        }
    }

    public static class Image {
        public String getUrl() {
            return null;
        }
    }
}

// Stand-in for the Facebook Audience Network SDK (no network here): only what the app calls.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);
}

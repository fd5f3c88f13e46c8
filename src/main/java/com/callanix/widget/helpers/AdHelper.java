/*
 * Holds one shared set of ads for the app: three interstitials made at construction, native ads
 * made on request, and a banner added to a given layout. Each interstitial passes through show(),
 * which needs MainActivity.IN_MAIN_ACTIVITY and a loaded ad. Shown interstitials are remembered so
 * onReload() can load them again. The exit interstitial ends the current activity when it is
 * dismissed, or at once when it cannot show. Native ad results go to one listener, and loaded
 * native ads collect in the list that getNativeAds() hands out.
 */
package com.callanix.widget.helpers;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.callanix.widget.MainActivity;
import com.callanix.widget.parsers.SettingsParser;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads and shows the app's ads: the start, action and exit interstitials, the native ads and the
 * banner. Interstitials show only while MainActivity.IN_MAIN_ACTIVITY is true.
 */
public class AdHelper {
    public static final int LOAD_ALL = 0;

    /**
     * Receives one call for each native load result; the listener in place when a result arrives
     * is the one called.
     */
    public interface AdsListener {
        void nativeLoaded();

        void nativeFailed();
    }

    private static AdHelper instance;
    /**
     * Replaced on every getInstance() call; callbacks read it when they fire, so they act on the
     * latest activity.
     */
    private Activity activity;
    private final InterstitialAd startInterstitial, actionInterstitial, exitInterstitial;
    /**
     * Interstitials displayed since the last onReload(); the display callback fills it.
     */
    private final List<InterstitialAd> shownInterstitials = new ArrayList<>();
    private final ArrayList<NativeAd> nativeAds = new ArrayList<>();
    /**
     * Count and listener are kept so onReload() can request the same number of native ads for the
     * same listener.
     */
    private int nativeAdsCount;
    private AdsListener nativeAdsListener;

    private AdHelper(Activity activity) {
        this.activity = activity;
        startInterstitial = newInterstitial("start_interstitial");
        actionInterstitial = newInterstitial("action_interstitial");
        exitInterstitial = newInterstitial("exit_interstitial");
        // The start interstitial is not loaded here; loadStartInterstitial() requests it.
        actionInterstitial.loadAd();
        exitInterstitial.loadAd();
    }

    /** Keeps the latest activity: the exit interstitial finishes it and the banner lives in it. */
    public static AdHelper getInstance(Context context) {
        if (instance == null) {
            // Every caller must pass an Activity, since the context is cast to one.
            instance = new AdHelper((Activity) context);
        }
        instance.activity = (Activity) context;
        return instance;
    }

    private InterstitialAd newInterstitial(String placementId) {
        final InterstitialAd ad = new InterstitialAd(activity.getApplicationContext(), placementId);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad shown) {
                shownInterstitials.add(ad);
            }

            @Override
            public void onInterstitialDismissed(Ad dismissed) {
                // Reads the field when the callback fires, and the constructor has assigned
                // exitInterstitial by then.
                if (ad == exitInterstitial) {
                    activity.finish();
                }
            }

            @Override
            public void onError(Ad failed, AdError error) {
            }

            @Override
            public void onAdLoaded(Ad loaded) {
            }
        });
        return ad;
    }

    private boolean show(InterstitialAd ad) {
        // Short-circuits: outside MainActivity, or before the ad has loaded, nothing shows and
        // false comes back, which showAppExitInterstitial() treats as nothing to wait for.
        return MainActivity.IN_MAIN_ACTIVITY && ad.isAdLoaded() && ad.show();
    }

    public void loadStartInterstitial() {
        // Skips the request while a loaded ad is waiting, so repeated calls do not load again.
        if (!startInterstitial.isAdLoaded()) {
            startInterstitial.loadAd();
        }
    }

    public void showStartInterstitial() {
        // The decision is made per start by FireInterstitalOnStartHelper.onActivityCreate(), which
        // must run first.
        if (FireInterstitalOnStartHelper.getInstance().isFireOnStart()) {
            show(startInterstitial);
        }
    }

    public void showInterstitalForActionName(String actionName) {
        // Only names listed in settings.json trigger it; the empty list held before loadSettings()
        // triggers none.
        if (SettingsParser.interstitialActions.contains(actionName)) {
            show(actionInterstitial);
        }
    }

    /** The activity finishes once the exit interstitial is dismissed, or at once when none shows. */
    public void showAppExitInterstitial() {
        if (!show(exitInterstitial)) {
            activity.finish();
        }
    }

    public void initializeNativeAds(int count, AdsListener listener) {
        nativeAdsCount = count;
        nativeAdsListener = listener;
        // Clears the earlier ads and then makes count new ones; a count of 0 requests nothing and
        // leaves the list empty.
        nativeAds.clear();
        for (int i = 0; i < count; i++) {
            final NativeAd ad = new NativeAd(activity.getApplicationContext(), "native");
            ad.setAdListener(new AdListener() {
                @Override
                public void onError(Ad failed, AdError error) {
                    nativeAdsListener.nativeFailed();
                }

                @Override
                public void onAdLoaded(Ad loaded) {
                    // Ads join the list in the order they finish loading, not the order in which
                    // they were requested.
                    nativeAds.add(ad);
                    nativeAdsListener.nativeLoaded();
                }
            });
            ad.loadAd();
        }
    }

    public ArrayList<NativeAd> getNativeAds() {
        return nativeAds;
    }

    public void addAdMobBanner(RelativeLayout container) {
        // Built on the current activity and attached to the container before its request is sent.
        AdView banner = new AdView(activity);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdUnitId("banner");
        container.addView(banner);
        banner.loadAd(new AdRequest.Builder().build());
    }

    /** Loads again each interstitial that was shown, and the native ads once they were asked for. */
    public void onReload(int adTypes) {
        for (InterstitialAd ad : shownInterstitials) {
            ad.loadAd();
        }
        // Cleared after the loop, so each shown ad is loaded once per reload.
        shownInterstitials.clear();
        // No native ads are requested until initializeNativeAds() has been called at least once.
        if (nativeAdsListener != null) {
            initializeNativeAds(nativeAdsCount, nativeAdsListener);
        }
    }
}

// Stand-in for Google Mobile Ads, which no registry serves and no ad network answers here.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never loads: each load reports failure to the listener. */
public class InterstitialAd {

    private final AdListener[] listener = new AdListener[1];
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        listener[0] = adListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.fail(listener);
    }

    /** Whether an ad is loaded and may be shown: never. */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing, whereas the SDK shows the loaded ad full screen.
     */
    public void show() {
    }
}

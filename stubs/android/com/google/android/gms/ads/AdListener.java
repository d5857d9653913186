// Stand-in for Google Mobile Ads, which no registry serves and no ad network answers here.
package com.google.android.gms.ads;

/**
 * Hears an ad's events. Here only onAdFailedToLoad is ever called: no ad loads, so the other
 * events (under the names the app overrides) never come.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

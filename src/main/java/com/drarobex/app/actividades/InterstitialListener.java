/*
 * Starts the launcher's player intent when the interstitial loads or fails to load, then calls
 * showInterstitial, which shows the ad only if it has loaded.
 */
package com.drarobex.app.actividades;

import com.google.android.gms.ads.AdListener;

class InterstitialListener extends AdListener {
    final InterstitialLauncher launcher;

    InterstitialListener(InterstitialLauncher launcher) {
        this.launcher = launcher;
    }


    @Override
    public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
        // After a failed load, showInterstitial finds no loaded ad, so only the player starts.
        this.launcher.activity.startActivity(this.launcher.intent);
        this.launcher.activity.showInterstitial();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdLoaded() {
        this.launcher.activity.startActivity(this.launcher.intent);
        this.launcher.activity.showInterstitial();
    }
}

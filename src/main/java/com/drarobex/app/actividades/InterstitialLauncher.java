/*
 * Builds and loads an interstitial ad for the player activity and stores it on the activity, so
 * that showInterstitial can reach it. The prepared player intent goes to InterstitialListener,
 * which starts it once loading ends, whether the ad loaded or not. launchPlayer posts this
 * runnable to the UI thread. Running it clears showAds, so later launches skip the ad.
 */
package com.drarobex.app.actividades;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.drarobex.app.modelos.Constantes;

class InterstitialLauncher implements Runnable {
    final VideoWebPlayerActivity activity;
    final Context context;
    final Intent intent;

    InterstitialLauncher(VideoWebPlayerActivity activity, Context context, Intent intent) {
        this.activity = activity;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        this.activity.interstitialAd = interstitialAd;

        interstitialAd.setAdUnitId(Constantes.getPUB05());
        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        // The listener is attached after loadAd is called. It keeps this launcher so it can reach
        // the activity and the intent.
        interstitialAd.setAdListener(new InterstitialListener(this));

        this.activity.showAds = false;
    }
}

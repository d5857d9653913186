// Stand-in for Google Mobile Ads, which no registry serves and no ad network answers here.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner that stays empty: each load reports failure to the listener. */
public class AdView extends FrameLayout {

    private final AdListener[] listener = new AdListener[1];
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        listener[0] = adListener;
    }

    /**
     * Checks neither ad size nor unit id, whereas the SDK throws when either is unset before
     * loading.
     */
    public void loadAd(AdRequest request) {
        MobileAds.fail(listener);
    }
}

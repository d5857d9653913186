// Stand-in for Google Mobile Ads, which no registry serves and no ad network answers here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/** Entry point of the ads SDK; no ad network is reachable, so every load fails. */
public class MobileAds {

    /** The code a failed load reports: the network could not be reached. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    /**
     * Ignores both arguments; the SDK initialises with them.
     */
    public static void initialize(Context context, String appId) {
    }

    /** The rewarded video ad of this context. */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new object each call; the SDK's is a singleton.
        return new RewardedVideoAd();
    }

    /** Reports the failed load on the main thread, after the caller has set its listener. */
    static void fail(final AdListener[] listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener[0] != null) {
                    listener[0].onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }
}

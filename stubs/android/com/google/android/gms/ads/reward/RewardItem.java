// Stand-in for Google Mobile Ads, which no registry serves and no ad network answers here.
package com.google.android.gms.ads.reward;

/** The reward of a watched video; only a test's own call hands one to the app. */
public interface RewardItem {
}

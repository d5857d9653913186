// Stand-in for Google Mobile Ads, which no registry serves and no ad network answers here.
package com.google.android.gms.ads;

/** A banner size; the app asks for the smart banner. */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}

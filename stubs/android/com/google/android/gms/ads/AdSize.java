// Stand-in for Google Mobile Ads, which no registry serves and no ad network answers here.
package com.google.android.gms.ads;

/** A banner size; j is the one the app asks for. */
public class AdSize {
    public static final AdSize j = new AdSize();

    private AdSize() {
    }
}

// Stand-in for Google Mobile Ads, which no registry serves and no ad network answers here.
package com.google.android.gms.ads;

/** An ad request; it carries nothing, since no ad is ever loaded. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

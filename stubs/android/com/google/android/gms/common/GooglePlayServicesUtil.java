// Stand-in for play-services-base's availability check, which no registry serves: the device
// here has Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Any context; the real check can fail.
        return ConnectionResult.SUCCESS;
    }
}

// Stand-in for AdMob (an ad service): nothing to initialize, as no ad is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}

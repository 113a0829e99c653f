// Stand-in for AdMob (an ad service): a request for an ad, which is never served.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

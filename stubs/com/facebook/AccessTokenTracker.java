// Stand-in for Facebook Login (a sign-in service): once started, hears each change of token.
package com.facebook;

public abstract class AccessTokenTracker {
    public void startTracking() {
        AccessToken.trackers.add(this);
    }

    public void stopTracking() {
        AccessToken.trackers.remove(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}

// Stand-in for Facebook Login (a sign-in service): once started, hears each change of profile.
package com.facebook;

public abstract class ProfileTracker {
    public void startTracking() {
        Profile.trackers.add(this);
    }

    public void stopTracking() {
        Profile.trackers.remove(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}

// Stand-in for Facebook Login (a sign-in service): the logged-in Facebook user's profile. It is
// fetched for the current token later on the main thread, as Facebook's request answers later.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    private static Profile currentProfile;
    static final List<ProfileTracker> trackers = new ArrayList<>();
    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = currentProfile;
        if (old == profile) {
            return;
        }
        currentProfile = profile;
        for (ProfileTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }

    public static void fetchProfileForCurrentAccessToken() {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setCurrentProfile(new Profile(token.getUserId()));
            }
        });
    }
}

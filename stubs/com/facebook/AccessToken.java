// Stand-in for Facebook Login (a sign-in service): the token of a logged-in Facebook user.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class AccessToken {
    private static AccessToken currentAccessToken;
    static final List<AccessTokenTracker> trackers = new ArrayList<>();
    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Package-private here, while Facebook's setCurrentAccessToken and getCurrentAccessToken are
     * public.
     */
    static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = currentAccessToken;
        currentAccessToken = token;
        for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentAccessTokenChanged(old, token);
        }
    }

    static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }
}

// Stand-in for Facebook Login (a sign-in service): no SDK to set up.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}

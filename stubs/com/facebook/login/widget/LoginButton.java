// Stand-in for Facebook Login (a sign-in service): the login button. No Facebook service is
// here, so a click reports an error to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(callback);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onError(new FacebookException("Facebook is not reachable"));
            }
        });
    }
}

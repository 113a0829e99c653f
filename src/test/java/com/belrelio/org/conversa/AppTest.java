package com.belrelio.org.conversa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: fresh stand-ins, the stored theme, accounts as sign-up makes them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshServices() {
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        prefs().edit().putString("Current_Theme", "Retro").commit();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** A verified account with its Users record, signed out again. */
    static void account(String email, String password, String firstName, String lastName, String language) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        FirebaseDatabase.getInstance().getReference().child("Users").child(email.replace('.', ','))
                .setValue(new Users(email, null, firstName, lastName, "device", language));
        FirebaseAuth.getInstance().signOut();
    }

    /** Starts the activity that the given one started last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }
}

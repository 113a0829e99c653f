/*
 * Checks account creation from the login screen. A complete form creates the sign-in account and
 * its user record and finishes, and the same email can then log in. A reused email is refused with
 * a toast, and a missing field creates nothing.
 */
package com.belrelio.org.conversa;

import android.app.Activity;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignUpTest extends AppTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The sign-up screen as the login screen's Sign Up button opens it. */
    private SignUpActivity signUp(LoginActivity login, String email, String password) {
        // The email and password are typed on the login screen, which hands them to the sign-up
        // screen; only the names are typed there.
        type(login, R.id.userNameText, email);
        type(login, R.id.passwordText, password);
        login.findViewById(R.id.signUpButton).performClick();
        SignUpActivity signUp = next(login, SignUpActivity.class);
        type(signUp, R.id.signUpFirstNameText, "Cid");
        type(signUp, R.id.signUpLastNameText, "Moss");
        return signUp;
    }

    @Test
    public void signUpCreatesTheAccountAndItsRecord() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SignUpActivity signUp = signUp(login, "cid@example.com", "secret3");
        // The native language field arrives already filled with English.
        assertEquals("English", ((EditText) signUp.findViewById(R.id.signUpNativeLanguageText)).getText().toString());
        signUp.findViewById(R.id.createAccountButton).performClick();
        idle();
        assertTrue(signUp.isFinishing());
        Users user = read("Users/cid@example.com", Users.class);
        assertEquals("cid@example.com", user.getUserName());
        assertEquals("Moss", user.getLastName());
        assertEquals("English", user.getNativeLanguage());

        FirebaseAuth.getInstance().signOut();
        // The login fields still hold the new email and password, so a plain press must reach the
        // messages screen.
        login.findViewById(R.id.loginButton).performClick();
        idle();
        next(login, MessagesActivity.class);

        // Signing up again with the same email must fail with the sign-in service's message and
        // leave the screen open.
        signUp = signUp(login, "cid@example.com", "other4");
        signUp.findViewById(R.id.createAccountButton).performClick();
        idle();
        assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void aMissingFieldCreatesNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The empty password is the missing field here; neither a user record nor a working
        // sign-in may result.
        SignUpActivity signUp = signUp(login, "dee@example.com", "");
        signUp.findViewById(R.id.createAccountButton).performClick();
        idle();
        assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
        assertNull(read("Users/dee@example.com", Users.class));
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("dee@example.com", "").isSuccessful());
    }
}

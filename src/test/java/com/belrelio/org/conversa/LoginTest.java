/*
 * Drives the login screen to the messages screen by four routes: a typed email and password, a
 * pair read from preferences at start, a second press after the email-verification prompt, and a
 * Facebook activity result. It also checks the failure toasts and the forgotten-password dialog.
 * It checks that the remember-me checkbox writes the pair into preferences. Each test builds the
 * screen through login(), which idles so that work started during setup finishes before anything
 * is typed.
 */
package com.belrelio.org.conversa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    private LoginActivity login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idling after setup lets start-up work, such as the sign-in with stored credentials,
        // complete before the test acts.
        idle();
        return login;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void logInWithEmailAndPassword() {
        account("ann@example.com", "secret1", "Ann", "Lee", "English");
        LoginActivity login = login();
        type(login, R.id.userNameText, "ann@example.com");
        type(login, R.id.passwordText, "secret1");
        // Ticking the checkbox before logging in is what puts the pair under Conversa_Username and
        // Conversa_Password.
        login.findViewById(R.id.saveUserNameCheckBox).performClick();
        login.findViewById(R.id.loginButton).performClick();
        idle();
        next(login, MessagesActivity.class);
        assertEquals("ann@example.com", prefs().getString("Conversa_Username", null));
        assertEquals("secret1", prefs().getString("Conversa_Password", null));
    }

    @Test
    public void logInErrors() {
        account("ann@example.com", "secret1", "Ann", "Lee", "English");
        LoginActivity login = login();
        type(login, R.id.userNameText, "ann@example.com");
        // The password field is still empty, so the press must stop before any sign-in and show
        // the missing-field toast.
        login.findViewById(R.id.loginButton).performClick();
        idle();
        assertEquals("Username or Password missing", ShadowToast.getTextOfLatestToast());

        type(login, R.id.passwordText, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        idle();
        assertEquals("The password is invalid or the user does not have a password.", ShadowToast.getTextOfLatestToast());
        // Neither failure may start an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anUnverifiedAccountIsAskedToVerifyThenLogsIn() {
        // Creating the account without verifying it and then signing out leaves login() with no
        // current user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.com", "secret2");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = login();
        type(login, R.id.userNameText, "bob@example.com");
        type(login, R.id.passwordText, "secret2");
        login.findViewById(R.id.loginButton).performClick();
        idle();
        // The first press only shows the verification prompt and starts nothing; the second press
        // must go through to the messages screen.
        assertTrue(shows(login, "Please verify your email"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        login.findViewById(R.id.loginButton).performClick();
        idle();
        next(login, MessagesActivity.class);
    }

    @Test
    public void storedCredentialsLogInAtStart() {
        account("ann@example.com", "secret1", "Ann", "Lee", "English");
        // With a pair already stored, building the screen alone must sign in and move on, with no
        // click.
        prefs().edit().putString("Conversa_Username", "ann@example.com").putString("Conversa_Password", "secret1").commit();
        LoginActivity login = login();
        next(login, MessagesActivity.class);
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void forgotPassword() {
        account("ann@example.com", "secret1", "Ann", "Lee", "English");
        LoginActivity login = login();
        login.findViewById(R.id.forgotPasswordLogin).performClick();
        // The dialog's view is the email field itself. A known address gives the sent toast, and
        // an unknown one gives the not-found toast.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("ann@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Email sent", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.forgotPasswordLogin).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("nobody@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Username not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInWithFacebook() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("4711@facebook.com", "Facebook");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = login();
        login.findViewById(R.id.connectWithFbButton).performClick();
        // The press alone must only show the failure toast. The sign-in below comes from handing
        // onActivityResult a result that carries the id.
        assertEquals("Facebook Login Unsuccessful", ShadowToast.getTextOfLatestToast());

        // The account created above has the email the test expects from that id, so the screen
        // signs into it and stores it as the username.
        login.onActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("id", "4711"));
        idle();
        next(login, MessagesActivity.class);
        assertEquals("4711@facebook.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("4711@facebook.com", prefs().getString("Conversa_Username", null));
    }
}

/*
 * Registers a new account. Typed credentials arrive as username and password extras and prefill
 * the form. The button checks that all five fields are filled and asks Firebase Authentication to
 * create the user. On success it writes a Users record keyed by the email with commas for dots,
 * sends a verification email and closes. A failure shows the service's message and leaves the form
 * as typed.
 */
package com.belrelio.org.conversa;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Creates an account and its Users record from the email and password typed on the login screen.
 */
public class SignUpActivity extends AppCompatActivity {

    private EditText emailText, passwordText, firstNameText, lastNameText, nativeLanguageText;
    private Button signUpButton;
    private LinearLayout root;
    private FirebaseAuth mAuth;
    private SharedPreferences sharedPreferences;
    private String currentTheme;
    /**
     * Users root; each record sits under its email with '.' replaced by ','.
     */
    DatabaseReference userReference = FirebaseDatabase.getInstance().getReference().child("Users");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        getSupportActionBar().setTitle("Sign Up");
        root = (LinearLayout) findViewById(R.id.activity_sign_up);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        currentTheme = sharedPreferences.getString("Current_Theme", null);
        // The same theme chain as the other screens, except that Retro uses the sign-in background
        // here.
        if (currentTheme.equals("Navy Blue")) {
            root.setBackgroundResource(R.color.colorPrimary);
        } else if (currentTheme.equals("Retro")) {
            root.setBackgroundResource(R.drawable.signinbackground);
        } else if (currentTheme.equals("Light Blue")) {
            root.setBackgroundResource(android.R.color.holo_blue_light);
        } else if (currentTheme.equals("Blue")) {
            root.setBackgroundResource(R.drawable.blue_bck);
        } else if (currentTheme.equals("Slate")) {
            root.setBackgroundResource(R.drawable.slate_bck);
        }

        mAuth = FirebaseAuth.getInstance();
        emailText = (EditText) findViewById(R.id.signUpEmailText);
        passwordText = (EditText) findViewById(R.id.signUpPasswordText);
        firstNameText = (EditText) findViewById(R.id.signUpFirstNameText);
        lastNameText = (EditText) findViewById(R.id.signUpLastNameText);
        nativeLanguageText = (EditText) findViewById(R.id.signUpNativeLanguageText);
        signUpButton = (Button) findViewById(R.id.createAccountButton);
        // When an extra is absent, setText(null) leaves the box empty.
        emailText.setText(getIntent().getStringExtra("username"));
        passwordText.setText(getIntent().getStringExtra("password"));

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is captured at click time, while the other fields are read again when
                // the account call completes.
                final String email = emailText.getText().toString();
                // A blank check only: any one empty field stops here with a toast and no account
                // call.
                if (email.length() == 0 || passwordText.getText().length() == 0 || firstNameText.getText().length() == 0
                        || lastNameText.getText().length() == 0 || nativeLanguageText.getText().length() == 0) {
                    Toast.makeText(SignUpActivity.this, "Please fill in every field", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Asynchronous; the listener is scoped to this activity, so it is dropped once the
                // activity stops.
                mAuth.createUserWithEmailAndPassword(email, passwordText.getText().toString())
                        .addOnCompleteListener(SignUpActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // ANDROID_ID identifies the device for this app and is stored
                                    // in the record alongside the names.
                                    String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                    // Names and language are read from the boxes at completion, so
                                    // edits made while the request ran are what get stored.
                                    Users user = new Users(email, null, firstNameText.getText().toString(),
                                            lastNameText.getText().toString(), deviceID, nativeLanguageText.getText().toString());
                                    userReference.child(email.replace('.', ',')).setValue(user);
                                    // Creating the account signs the new user in, so
                                    // getCurrentUser here returns that user.
                                    mAuth.getCurrentUser().sendEmailVerification();
                                    Toast.makeText(SignUpActivity.this, "Verification email sent to " + email, Toast.LENGTH_SHORT).show();
                                    // Closes without waiting for the record write or the email to
                                    // complete.
                                    finish();
                                } else {
                                    // The message comes from the service, e.g. for an email
                                    // already in use; the form stays filled.
                                    Toast.makeText(SignUpActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }
}

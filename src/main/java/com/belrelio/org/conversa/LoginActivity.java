/*
 * Signs a user in to Firebase Authentication by typed email and password, by saved credentials, or
 * through a Facebook login mapped onto a Firebase email account, then opens MessagesActivity.
 * onCreate does all setup: it styles the action bar and background from the "Current_Theme"
 * preference, tries an automatic sign-in when a saved username and password exist, and wires the
 * Facebook, login, forgot-password and sign-up buttons. The email paths go on only when the task
 * succeeds and the email is verified; the Facebook path needs only a successful task. A successful
 * login may write the credentials to default shared preferences for the next launch. Facebook
 * results reach the registered callback only because onActivityResult forwards them to the
 * CallbackManager.
 */
package com.belrelio.org.conversa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class LoginActivity extends AppCompatActivity {


    /**
     * Log tag shared by the sign-in failure warnings.
     */
    private static final String TAG = "EmailPassword";
    private LoginButton fbLoginButton;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    /**
     * One-element array so the anonymous ProfileTracker can replace the profile from inside its
     * callback, which a captured local variable could not allow.
     */
    private Profile[] profile;
    private ProfileTracker profileTracker;
    private Button loginButton;
    private Button signUpButton;
    private EditText emailText;
    private EditText passwordText;
    private ProgressDialog progressDialog;
    private FirebaseAuth mAuth;
    private String currentTheme;
    private LinearLayout root;
    private Button forgotPassword;
    private EditText userNameFind;
    private AlertDialog.Builder builder;
    private CheckBox saveUser;
    /**
     * Loaded from preferences in onCreate; a null pair means no saved login, and the values also
     * prefill the form.
     */
    private String userName = null;
    private String password = null;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onStart() {
        super.onStart();

        // mAuth is assigned in onCreate, which Android always runs before onStart.
        mAuth.getCurrentUser();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            // The action bar's up arrow, enabled in onCreate, closes this screen.
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both trackers are created only after a successful Facebook login, so either may still be
        // null here; stopping them ends their listening once the activity is gone.
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding the result is what delivers the Facebook login outcome to the callback
        // registered on fbLoginButton; without it onSuccess, onCancel and onError never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Method called when activity is first created
     * @param savedInstanceState
     * Previously saved instance state, if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // The inflated custom view, centered by these params, is what the action bar finally
        // shows; the title is hidden so only this view appears.
        View viewActionBar = getLayoutInflater().inflate(R.layout.abs_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        actionBar.setCustomView(R.layout.abs_layout);
        actionBar.setCustomView(viewActionBar, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.MatchingBlue)));
        actionBar.setHomeButtonEnabled(true);
        // The SDK is initialized and the callback manager created before setContentView inflates
        // the layout holding the Facebook LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_login);
        root = (LinearLayout) findViewById(R.id.activity_main);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme name is stored with spaces, such as "Navy Blue", matching the names the theme
        // list writes; a name matching no branch keeps the layout's own background.
        currentTheme = sharedPreferences.getString("Current_Theme", null);
        userName = sharedPreferences.getString("Conversa_Username", null);
        password = sharedPreferences.getString("Conversa_Password" , null);

        if (currentTheme.equals("Navy Blue")) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
            root.setBackground(getResources().getDrawable(R.color.colorPrimary));
        } else if (currentTheme.equals("Retro")) {
            root.setBackground(getResources().getDrawable(R.drawable.signinbackground));
        } else if (currentTheme.equals("Light Blue")) {
            root.setBackgroundResource(android.R.color.holo_blue_light);
        } else if (currentTheme.equals("Blue")) {
            root.setBackgroundResource(R.drawable.blue_bck);
        }else if (currentTheme.equals("Slate")) {
            root.setBackgroundResource(R.drawable.slate_bck);
        }


        // Assigned before the auto sign-in below and before any click handler can run, since all
        // of them use it.
        mAuth = FirebaseAuth.getInstance();

        // Auto sign-in runs only when both a username and a password are saved; the buttons are
        // still wired below so manual login works if it fails.
        if (userName != null && password != null){
            mAuth.signInWithEmailAndPassword(userName, password)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // The && short-circuits, so the email check runs only on success; a
                            // successful but unverified sign-in falls through to the last branch,
                            // which sends a new verification email.
                            if (task.isSuccessful() && checkIfEmailVerified()) {
                                Toast.makeText(LoginActivity.this, "Logged in as " + mAuth.getCurrentUser().getEmail(),
                                        Toast.LENGTH_SHORT).show();

                                Intent messagesIntent = new Intent(LoginActivity.this, MessagesActivity.class);
                                // The new-task flag is needed because the activity is started from
                                // the application context, not from this activity.
                                messagesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplication().startActivity(messagesIntent);
                                finish();

                            } else if (!task.isSuccessful()) {
                                Log.w(TAG, "signInWithEmail:failure", task.getException());
                                Toast.makeText(LoginActivity.this, "Your existing password has changed",
                                        Toast.LENGTH_SHORT).show();
                            }
                            else if (!checkIfEmailVerified()) {
                                Log.w(TAG, "signInWithEmail:failure--Email not verified.", task.getException());
                                mAuth.getCurrentUser().sendEmailVerification();
                                Snackbar.make(findViewById(R.id.activity_main), "Please verify your email", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
        }
        progressDialog = new ProgressDialog(LoginActivity.this);
        saveUser = (CheckBox)findViewById(R.id.saveUserNameCheckBox);
        fbLoginButton = (LoginButton) findViewById(R.id.connectWithFbButton);
        loginButton = (Button) findViewById(R.id.loginButton);
        signUpButton = (Button) findViewById(R.id.signUpButton);
        emailText = (EditText) findViewById(R.id.userNameText);
        passwordText = (EditText) findViewById(R.id.passwordText);
        forgotPassword = (Button)findViewById(R.id.forgotPasswordLogin);

        // Prefills the form from the saved login so the user can retry by hand after a failed auto
        // sign-in.
        if (userName != null){
            emailText.setText(userName);
            passwordText.setText(password);
        }
        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Toast.makeText(getApplicationContext(), "Facebook Login Successful", Toast.LENGTH_SHORT).show();
                loginResult.getAccessToken();
                accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                    }
                };
                accessTokenTracker.startTracking();
                // The profile fetch completes later, so Profile.getCurrentProfile may still return
                // null here; the ProfileTracker below receives the loaded profile.
                Profile.fetchProfileForCurrentAccessToken();
                profile = new Profile[]{Profile.getCurrentProfile()};
                profileTracker = new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                        Profile.setCurrentProfile(currentProfile);
                        profile[0] = currentProfile;
                        // A null profile skips the Firebase step entirely.
                        if (profile[0] != null) {

                            mAuth.signInWithEmailAndPassword(profile[0].getId().concat("@facebook.com"), "Facebook")
                                    .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (task.isSuccessful()) {

                                                // Saving these credentials lets the next launch sign
                                                // in automatically through the saved-login path near
                                                // the start of onCreate.
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("Conversa_Username",profile[0].getId().concat("@facebook.com"));
                                                editor.putString("Conversa_Password", "Facebook");
                                                editor.apply();

                                                Toast.makeText(LoginActivity.this, "Login Successful",
                                                        Toast.LENGTH_SHORT).show();

                                                Intent messagesIntent = new Intent(LoginActivity.this, MessagesActivity.class);
                                                messagesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(messagesIntent);
                                                finish();

                                            } else {
                                                // Failure shows the Firebase error message; this
                                                // path makes no email verification check.
                                                Toast.makeText(LoginActivity.this, task.getException().getMessage(),
                                                        Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    e.printStackTrace();
                                }
                            });

                        }
                    }
                };
                // onCurrentProfileChanged fires only once tracking has started.
                profileTracker.startTracking();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), "Operation Cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getApplicationContext(), "Facebook Login Unsuccessful", Toast.LENGTH_SHORT).show();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressDialog.setMessage("Authenticating User..");
                // Both fields must be non-empty; otherwise no request is made and a toast reports
                // the gap.
                if(emailText.getText().toString().length()>0 && passwordText.getText().toString().length() > 0) {
                    progressDialog.show();
                    mAuth.signInWithEmailAndPassword(emailText.getText().toString(), passwordText.getText().toString())
                            .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    // The progress dialog is dismissed before branching so every
                                    // outcome clears it.
                                    progressDialog.dismiss();
                                    if (task.isSuccessful() && checkIfEmailVerified()) {
                                        Toast.makeText(LoginActivity.this, "Login Successful", Toast.LENGTH_SHORT).show();
                                        // Credentials are stored only when the box is checked,
                                        // which is what enables auto sign-in on the next launch.
                                        if (saveUser.isChecked()){
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putString("Conversa_Username",emailText.getText().toString());
                                            editor.putString("Conversa_Password", passwordText.getText().toString());
                                            editor.apply();
                                        }
                                        Intent messagesIntent = new Intent(LoginActivity.this, MessagesActivity.class);
                                        messagesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplication().startActivity(messagesIntent);
                                        finish();
                                    } else if (!task.isSuccessful()) {
                                        // If sign in fails, display a message to the user.
                                        Log.w(TAG, "signInWithEmail:failure", task.getException());
                                        Toast.makeText(LoginActivity.this, task.getException().getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    } else if (!checkIfEmailVerified()) {
                                        Log.w(TAG, "signInWithEmail:failure--Email Not Verified.", task.getException());
                                        // The current user exists here because this branch is
                                        // reached only after a successful sign-in task.
                                        mAuth.getCurrentUser().sendEmailVerification();
                                        Snackbar.make(findViewById(R.id.activity_main), "Please verify your email", Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
                else{
                    Toast.makeText(LoginActivity.this, "Username or Password missing",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new EditText is made for each dialog and kept in a field so the Reset handler
                // can read what was typed.
                userNameFind = new EditText(LoginActivity.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                userNameFind.setLayoutParams(layoutParams);
                userNameFind.setHint("Enter your username");
                builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setCancelable(true).setTitle("Forgot Password")
                        .setView(userNameFind).setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // An empty username sends nothing; otherwise the dialog is dismissed once
                        // the reset request completes, after a toast for either outcome.
                        if (userNameFind.getText().toString().length()>0){
                            FirebaseAuth auth = FirebaseAuth.getInstance();
                            auth.sendPasswordResetEmail(userNameFind.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()){
                                        Toast.makeText(LoginActivity.this, "Email sent",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    else{
                                        Toast.makeText(LoginActivity.this, "Username not found",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signUpIntent = new Intent(LoginActivity.this, SignUpActivity.class);
                signUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Whatever is typed is handed to the sign-up screen under the "username" and
                // "password" extras, possibly as empty strings.
                signUpIntent.putExtra("username", emailText.getText().toString());
                signUpIntent.putExtra("password", passwordText.getText().toString());
                getApplication().startActivity(signUpIntent);
            }
        });

    }

    /**
     * Reads the verified flag of the user FirebaseAuth currently holds; in the shown code it is
     * called only after a successful sign-in task, so a current user exists.
     */
    private boolean checkIfEmailVerified()
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        return user.isEmailVerified();
    }
}

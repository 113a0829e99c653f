/*
 * Edits the signed-in user's Users record. onCreate applies the stored theme, then listens to the
 * record keyed by the email with dots turned to commas. Each arriving version is copied into the
 * users field and the three boxes. Save writes that object back with the edited names and
 * language, so its other fields keep the values last loaded. Save and cancel both close the
 * screen, and onDestroy removes the listener with an equal query.
 */
package com.belrelio.org.conversa;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Shows the signed-in user's own Users record and saves the changed names and native language.
 */
public class ProfileActivity extends AppCompatActivity {

    private EditText firstName, lastName, nativeLanguage;
    private Button save, cancel;
    private RelativeLayout root;
    private SharedPreferences sharedPreferences;
    private String currentTheme;
    private String email;
    private ValueEventListener userListener;
    /**
     * Replaced by each loaded record; until one arrives it is an empty Users, and save writes that
     * instead.
     */
    Users users = new Users();
    DatabaseReference userReference = FirebaseDatabase.getInstance().getReference().child("Users");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setTitle("Profile");
        root = (RelativeLayout) findViewById(R.id.activity_profile);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        currentTheme = sharedPreferences.getString("Current_Theme", null);
        // Only the background follows the stored theme here; other names leave the layout default.
        if (currentTheme.equals("Navy Blue")) {
            root.setBackgroundResource(R.color.colorPrimary);
        } else if (currentTheme.equals("Retro")) {
            root.setBackgroundResource(R.drawable.message_background);
        } else if (currentTheme.equals("Light Blue")) {
            root.setBackgroundResource(android.R.color.holo_blue_light);
        } else if (currentTheme.equals("Blue")) {
            root.setBackgroundResource(R.drawable.blue_bck);
        } else if (currentTheme.equals("Slate")) {
            root.setBackgroundResource(R.drawable.slate_bck);
        }

        firstName = (EditText) findViewById(R.id.profileFirstNameText);
        lastName = (EditText) findViewById(R.id.profileLastNameText);
        nativeLanguage = (EditText) findViewById(R.id.profileNativeLanguageText);
        save = (Button) findViewById(R.id.saveProfile);
        cancel = (Button) findViewById(R.id.cancelProfile);
        email = FirebaseAuth.getInstance().getCurrentUser().getEmail();

        // orderByKey().equalTo(key) matches at most one child, the record for this email, e.g.
        // ann@example,com.
        userListener = userReference.orderByKey().equalTo(email.replace('.', ',')).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A snapshot with no child, as when no record exists, leaves the boxes empty and
                // users unchanged.
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    users = data.getValue(Users.class);
                    firstName.setText(users.getFirstName());
                    lastName.setText(users.getLastName());
                    nativeLanguage.setText(users.getNativeLanguage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is set again so the record carries it even when nothing was loaded.
                users.setUserName(email);
                users.setFirstName(firstName.getText().toString());
                users.setLastName(lastName.getText().toString());
                users.setNativeLanguage(nativeLanguage.getText().toString());
                // setValue replaces the whole node with the object, so any child that Users does
                // not hold is dropped.
                userReference.child(email.replace('.', ',')).setValue(users);
                // Closes at once; the result of setValue is not awaited.
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must equal the registration query so that the same listener is removed.
        userReference.orderByKey().equalTo(email.replace('.', ',')).removeEventListener(userListener);
    }
}

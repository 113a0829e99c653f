package com.belrelio.org.conversa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;

public class PeopleActivity extends AppCompatActivity {
    //Authentication of the application
    private FirebaseAuth auth;
    //Database setup for the conversa application
    private DatabaseReference userReference;
    //Query for the userReference
    private Query userRequest;
    private ValueEventListener userListener;
    //Storage method for the application
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    //Storage used to store objects within the FireBase database
    StorageReference storageRef;
    StorageReference imageRef;
    //String to store the photo of the user within the database
    String photo = "";
    //String to store the user email
    String email = "";
    //Object representing the user
    Users users;
    //Themeing objects
    private SharedPreferences sharedPreferences;
    private RelativeLayout root;
    private String currentTheme;
    //UI variables
    private TextView status;
    private TextView firstName;
    private TextView lastName;
    private TextView nativeLanguage;
    private CircleImageView profilePicture;
    Button back;
    ImageView photoViewer;
    ByteArrayOutputStream outputStream;
    //progress dialog
    private ProgressDialog progressDialog;

    AlertDialog.Builder builder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people);
        //Initialize the user object
        users = new Users();
        //Array used to capture the user profile
        final Users [] tempUsers = new Users[1];
        tempUsers[0] = new Users();
        //Get the database instances for authentication
        auth = FirebaseAuth.getInstance();
        //Details passed from the calling activity
        if(getIntent().hasExtra("userID")){
            email = getIntent().getStringExtra("userID");
        }
        //Gets the reference to the root of the database then to the Users node
        userReference = FirebaseDatabase.getInstance().getReference().child("Users");
        storageRef = storage.getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com");
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        outputStream = new ByteArrayOutputStream();
        root = (RelativeLayout) findViewById(R.id.activity_people);
        currentTheme = sharedPreferences.getString("Current_Theme", null);
        if(currentTheme.equals("Navy Blue")){
            root.setBackground(getResources().getDrawable(R.color.colorPrimary));
        }
        else if(currentTheme.equals("Retro")){
            root.setBackground(getResources().getDrawable(R.drawable.message_background));
        }
        else if(currentTheme.equals("Light Blue")){
            root.setBackgroundResource(android.R.color.holo_blue_light);
        }
        else if(currentTheme.equals("Blue")){
            root.setBackgroundResource(R.drawable.blue_bck);
        }
        else if(currentTheme.equals("Slate")){
            root.setBackgroundResource(R.drawable.slate_bck);
        }
        nativeLanguage = (TextView) findViewById(R.id.peopleNativeLanguageText);
        MobileAds.initialize(this,"YOUR_ADMOB_APP_ID");
        AdView mAdView = (AdView) findViewById(R.id.ads_people);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        status = (TextView) findViewById(R.id.peopleDescriptionText);
        progressDialog = new ProgressDialog(this);
        imageRef = storageRef.child(email.replace('.',',')).child("profile");
        firstName = (TextView) findViewById(R.id.peopleActivityFirstNameText);
        lastName = (TextView) findViewById(R.id.peopleActivityLastNameText);
        back = (Button) findViewById(R.id.cancelPeopleActivity);
        profilePicture = (CircleImageView) findViewById(R.id.profilePicturePeople);
        storage = FirebaseStorage.getInstance();
        //Starts a query on the Users database to get the user profile of FROM user.
        userRequest = userReference.orderByKey().equalTo(email.replace(".",","));
        //Listener to check if there is a change in the database object.
        userListener = userRequest.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot data : dataSnapshot.getChildren()){
                    users = data.getValue(Users.class);
                    tempUsers[0] = users;
                    firstName.setText(users.getFirstName());
                    lastName.setText(users.getLastName());
                    photo = users.getPhoto();
                    nativeLanguage.setText(users.getNativeLanguage());
                    status.setText(users.getUserName());
                    if(users.getPhoto() == null){
                        profilePicture.setImageDrawable(getResources().getDrawable(R.drawable.com_facebook_profile_picture_blank_square));
                    }
                    else{
                        Picasso.with(PeopleActivity.this).load(users.getPhoto()).into(profilePicture);
                    }

                }
            }
            //Called when the listener is cancelled.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(users != null && users.getPhoto() != null) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setDataAndType(Uri.parse(users.getPhoto()),"image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }
        });
        //Listens for the back button to be pressed then navigates back to the previous activity
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        userRequest.removeEventListener(userListener);
    }
}

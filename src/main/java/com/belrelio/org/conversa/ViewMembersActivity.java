package com.belrelio.org.conversa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the members of a conversation, decoded from its ID, and lets a group of two or more be
 * renamed.
 */
public class ViewMembersActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    String convID="",conv_name="";
    CustomPeopleAdapter peopleAdapter;
    private RelativeLayout root,groupFeatures;
    private String currentTheme;
    //DB Connection
    private DatabaseReference mRootRef=FirebaseDatabase.getInstance().getReference();
    DatabaseReference messageReference=mRootRef.child("Messages");
    private Button save;
    private SharedPreferences sharedPreferences;
    private EditText groupName;
    private AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_members);

        //Getting current theme
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //Getting root layout to maintain theme of layout
        root=(RelativeLayout)findViewById(R.id.activity_view_members);

        groupFeatures=(RelativeLayout)findViewById(R.id.changeGroupLayout);
        groupName=(EditText)findViewById(R.id.groupNameText);

        getSupportActionBar().setTitle("Members");
        recyclerView=(RecyclerView)findViewById(R.id.membersRecycler);
        currentTheme=sharedPreferences.getString("Current_Theme",null);
        save=(Button)findViewById(R.id.saveGroupName);

        //Getting height and width of current display
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ViewMembersActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Multiplying before dividing keeps integer precision. For example, 1920 px gives
        // 1920*40/72 = 1066, whereas 40/72 alone would be 0.
        int deviceheight = (displaymetrics.heightPixels)*40/72 ;
        //setting height recyclerview to appropriate place on display
        recyclerView.getLayoutParams().height=deviceheight;

        // Expects Current_Theme to be stored. Other names leave the default bar and background.
        if(currentTheme.equals("Navy Blue")) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
            root.setBackground(getResources().getDrawable(R.color.colorPrimary));
        }
        else if( currentTheme.equals("Retro")){
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.custom_purple));
            root.setBackground(getResources().getDrawable(android.R.color.background_light));
        }
        else if(currentTheme.equals("Light Blue")) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.holo_blue_light));
            root.setBackground(getResources().getDrawable(android.R.color.background_light));
        }
        else if(currentTheme.equals("Blue")){
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_bck));
            root.setBackground(getResources().getDrawable(android.R.color.background_light));
        }
        else if(currentTheme.equals("Slate")){
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.darker_gray));
            root.setBackground(getResources().getDrawable(R.drawable.slate_bck));
        }
         // Without this extra, convID stays empty, and splitting "" gives one empty string, so
         // people has one entry.
         if(getIntent().hasExtra("convID")){
            convID=getIntent().getStringExtra("convID");

        }
        if(getIntent().hasExtra("conv_name")){
            conv_name=getIntent().getStringExtra("conv_name");
            groupName.setText(conv_name);
        }

        LinearLayoutManager mLayoutManager=new LinearLayoutManager(this);
        //Getting list of people from the conversation id
        ArrayList<String> people=new ArrayList<>(Arrays.asList(convID.split("___")));
        //If more than 2 user in conversation but the group name not set then remove name from list; a group name is no member either
        if(people.size()>0 && (people.get(0).contains("and "+(people.size()-2)+" others") || people.get(0).contains("GroupName:"))){
            people.remove(0);
        }
        //Set customize layout for recycler layout and set it to the recyclerview
        recyclerView.setLayoutManager(mLayoutManager);
        peopleAdapter=new CustomPeopleAdapter(ViewMembersActivity.this,people,"");

        recyclerView.setAdapter(peopleAdapter);
        //If number of members in conversation are more than 2 then enable option to get edit control to name the group
        if(people.size()>=2)
            groupFeatures.setVisibility(View.VISIBLE);

        //If any name set to group then save it back to the list in original form
        if(convID.contains("GroupName:")){
            ArrayList<String> users=new ArrayList<>(Arrays.asList(convID.split("___")));
            users.remove(0);
            convID="";
            for(String str:users){
                convID+=str+"___";
            }
            // Removes the trailing three-character "___" added by the loop.
            convID=convID.substring(0,convID.length()-3);
        }

        //If someone clicks on the name option then do the following on the group conversation
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Give an alert dialog on update
                builder=new AlertDialog.Builder(ViewMembersActivity.this);
                builder.setCancelable(true);
                builder.setTitle("Group Name")
                        .setMessage("Are you sure you want to change the name of the group?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Adding name to the id of group name
                                String newConvID = "GroupName:" + groupName.getText().toString() + "___" + convID;
                                //Setting new id back to DB
                                messageReference.child(convID.replace('.',',')).child("conversationID").setValue(newConvID);
                                // setValue is asynchronous, so this shows before the write is
                                // confirmed.
                                Toast.makeText(ViewMembersActivity.this, "Group name updated", Toast.LENGTH_SHORT).show();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

    }
}

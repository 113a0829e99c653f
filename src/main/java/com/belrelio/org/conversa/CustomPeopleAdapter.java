/*
 * Shows a list of people, identified by email, with each person's name and photo loaded from the
 * Firebase "Users" node. The constructor removes the signed-in user's email from the list,
 * onCreateViewHolder prepares the database reference that binding needs, and each bind issues one
 * asynchronous single-value lookup that fills the row when it returns. Tapping a row opens
 * PeopleActivity with that person's email under "userID".
 */
package com.belrelio.org.conversa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomPeopleAdapter extends RecyclerView.Adapter<CustomPeopleAdapter.ViewHolder> implements Serializable {

    Context context;
    /**
     * Replaced by the caller's list in the constructor, so the removal below also changes the
     * caller's list.
     */
    ArrayList<String> peopleList = new ArrayList<String>();
    private FirebaseAuth auth;
    private DatabaseReference userReference;
    static String nativeLanguage ="";
    private SharedPreferences sharedPreferences;
    private String currentTheme;

    public CustomPeopleAdapter(Context context, ArrayList<String> peopleList, String nativeLanguage){

        auth = FirebaseAuth.getInstance();
        this.context=context;
        this.peopleList = peopleList;
        // ArrayList.remove(Object) removes only the first match, so a duplicated email for the
        // signed-in user would still appear once.
        if (peopleList.contains(auth.getCurrentUser().getEmail())) {
            peopleList.remove(auth.getCurrentUser().getEmail());
        }

        this.nativeLanguage = nativeLanguage;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        currentTheme= sharedPreferences.getString("Current_Theme", null);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemRowView = layoutInflater.inflate(R.layout.people_layout, parent, false);
        // Must be set before onBindViewHolder runs, which RecyclerView ensures by creating a
        // holder before binding it.
        userReference= FirebaseDatabase.getInstance().getReference().child("Users");


        return new ViewHolder(itemRowView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final String[] peopleText = new String[1];
        // Emails are stored as keys with ',' in place of '.', so the email is converted the same
        // way before the exact-key query.
        Query userLookup= userReference.orderByKey().equalTo(peopleList.get(position).replace('.',','));
        userLookup.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {

                // The name and photo are applied only inside the callback, so a recycled row shows
                // its previous person until the lookup returns.
                for(DataSnapshot data: dataSnapshot.getChildren()) {
                    Users user = data.getValue(Users.class);
                    peopleText[0] = user.getFirstName() + " " + user.getLastName();

                    if (user.getPhoto() != null) {
                        Picasso.with(context).load(user.getPhoto()).into(holder.profilePic);
                    } else {
                        holder.profilePic.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
                    }
                }
                holder.person.setText(peopleText[0]);
            }

            @Override
            public void onCancelled (DatabaseError databaseError){

            }
        });
    }

    @Override
    public int getItemCount() {
        return peopleList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public View messageView;
        CircleImageView profilePic;
        TextView person;
        LinearLayout messageLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            messageView = itemView;

            profilePic = (CircleImageView)messageView.findViewById(R.id.profilePeopleView);
            person =(TextView)messageView.findViewById(R.id.peopleNameText);
            messageLayout=(LinearLayout)messageView.findViewById(R.id.peopleLayout);

            // Only the exact theme value "Navy Blue" switches the name to light text; any other
            // value, including none, gives black.
            if ("Navy Blue".equals(currentTheme)) {
                person.setTextColor(context.getResources().getColor(android.R.color.background_light));
            } else {
                person.setTextColor(context.getResources().getColor(android.R.color.black));
            }

            // The position is resolved when the row is tapped, so the email passed on matches the
            // row's current place in peopleList.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent people = new Intent(context, PeopleActivity.class);
                    people.putExtra("userID", peopleList.get(getAdapterPosition()));
                    context.startActivity(people);
                }
            });
        }
    }
}

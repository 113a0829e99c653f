/*
 * Renders one list row per conversation, showing who it is with, a preview of the newest message,
 * when it was sent and whether it is unread. The constructor saves every conversation ID to
 * default SharedPreferences under "Conversations". Creating a row view also starts the Notifier
 * service and prepares the Firebase "Users" reference that binding depends on. Binding parses
 * participant emails out of the conversation ID and fills in the name and photo later, when an
 * asynchronous single-value lookup returns. Previews marked with "!=" are Base64-decoded and
 * AES-decrypted, and tapping a row opens MessageConversationsActivity for that conversation.
 */
package com.belrelio.org.conversa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CustomMessagesAdapter extends RecyclerView.Adapter<CustomMessagesAdapter.ViewHolder> implements Serializable {

    /**
     * Backing list for the rows. The constructor points this at the caller's list, so later
     * changes the caller makes to that list show up in getItemCount and onBindViewHolder.
     */
    ArrayList<MessageConversation> messageConversation = new ArrayList<MessageConversation>();
    Context context;
    MessagesActivity messagesActivity;
    SimpleDateFormat currentTime;
    /**
     * Every conversation ID in the list at construction time; the set collapses duplicates before
     * it is saved.
     */
    private Set<String> conversations;
    private FirebaseAuth auth;
    private DatabaseReference userReference;
    /**
     * Static, yet assigned through the constructor, so every instance shares the value from the
     * most recent construction. It selects which translation of a message is previewed and is
     * passed on to the opened conversation.
     */
    static String nativeLanguage ="";
    private Intent service;
    private SharedPreferences sharedPreferences;
    /**
     * Read once at construction; only the exact value "Navy Blue" switches rows to light text.
     */
    private String currentTheme;


    /**
     * Collects the IDs into the set and writes them with apply(), which persists in the background
     * without blocking the caller.
     */
    public CustomMessagesAdapter(Context context, ArrayList<MessageConversation> messageConversation, String nativeLanguage){

        this.context=context;
        this.messageConversation = messageConversation;
        this.nativeLanguage = nativeLanguage;
        conversations = new HashSet<>();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        currentTheme= sharedPreferences.getString("Current_Theme", null);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int i =0; i < messageConversation.size(); i++){
            conversations.add(messageConversation.get(i).getConversationID());
        }
        editor.putStringSet("Conversations", conversations);
        editor.apply();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemRowView = layoutInflater.inflate(R.layout.message_layout, parent, false);
        auth= FirebaseAuth.getInstance();
        userReference= FirebaseDatabase.getInstance().getReference().child("Users");
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                service = new Intent(context, Notifier.class);
                context.startService(service);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

        return new ViewHolder(itemRowView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        String convID =messageConversation.get(position).getConversationID();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Overwritten on every bind, so the stored value is the most recently bound row and not
        // necessarily the one the user is looking at.
        editor.putString("Conversation_ID", convID);
        editor.apply();

        final String[] users = convID.split("___");
        // One-element array so the anonymous listener below can write the name back into it.
        final String[] peopleText = new String[1];

        if(users.length > 0){

            for (int i =0; i <users.length; i++){

                // Only the first participant that differs from the signed-in user's email is
                // looked up; the break below stops the loop after one query is issued.
                if(!users[i].equals(auth.getCurrentUser().getEmail())){

                    final Query userLookup= userReference.orderByKey().equalTo(users[i].replace('.',','));
                    userLookup.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            for(DataSnapshot data: dataSnapshot.getChildren()) {
                                Users user=data.getValue(Users.class);
                                peopleText[0] = user.getFirstName()+ " "+user.getLastName();

                                // The photo is applied only for two-entry (one-to-one) IDs; larger
                                // groups keep the chat icon set synchronously below.
                                if(user.getPhoto()!=null && users.length <= 2){
                                    Log.d("Profile","Loaded");
                                    Picasso.with(context).load(user.getPhoto()).into(holder.profilePic);
                                }
                                else if(users.length <= 2) {
                                    Log.d("No Pic", "For this profile");
                                    holder.profilePic.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
                                }
                            }
                            holder.person.setText(peopleText[0]);

                            // The "GroupName:" prefix is 10 characters long, so substring(10)
                            // leaves only the group's name, e.g. "GroupName:Team" shows "Team".
                            if(users[0].contains("GroupName:")){
                                holder.person.setText(users[0].substring(10));
                            }
                            else if(users.length > 2){

                                // Subtracting 2 leaves out the signed-in user and the named
                                // person. With 4 entries the label reads "Ann Lee and 2 others";
                                // with 3 it reads "and 1 other".
                                if(users.length-2 == 1){

                                    peopleText[0] +=" and "+ (users.length-2) + " other";
                                }
                                else{
                                    peopleText[0] +=" and "+ (users.length-2) + " others";
                                }
                                holder.person.setText(peopleText[0]);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    break;

                }
            }

            // Set before the lookup returns, and the callback never changes the photo when there
            // are more than two entries.
            if(users.length > 2){
                holder.profilePic.setImageResource(R.drawable.chat);
            }

        }
        else{
            // Reached only when the split produced no entries, so the raw ID is shown instead.
            holder.person.setText(convID);
        }

        if(messageConversation.size()>0){

            // A conversation with an empty message map shows "No messages yet.." and gets no time
            // or unread styling.
            if(messageConversation.get(position).getConversations().getMessages().size() >0){

                int size= messageConversation.get(position).getConversations().getMessages().keySet().size();
                String[] messageIDs = messageConversation.get(position).getConversations().getMessages().keySet().toArray(new String[size]);

                // The last key after a lexicographic sort is taken as the newest, so message IDs
                // must sort in sending order for the preview to show the latest message.
                Arrays.sort(messageIDs);
                String recentMessageID = messageIDs[size -1];
                // Cleared first so that if decryption fails, the row shows nothing instead of a
                // recycled row's old preview.
                holder.message.setText("");

                // Media messages get fixed labels. Text messages show the translation for
                // nativeLanguage if there is one, and otherwise the first translation in the map.
                if (messageConversation.get(position).getConversations().getMessages().get(recentMessageID).getMessageType().equals("Image")){
                    holder.message.setText("Image Uploaded");
                }
                else if (messageConversation.get(position).getConversations().getMessages().get(recentMessageID).getMessageType().equals("Audio")){
                    holder.message.setText("Audio Message");
                }
                else if (messageConversation.get(position).getConversations().getMessages().get(recentMessageID).getMessageType().equals("Video")){
                    holder.message.setText("Video Message");
                }
                else if (messageConversation.get(position).getConversations().getMessages().get(recentMessageID).getMessageText().get(nativeLanguage) != null){
                    // Encrypted texts carry a "!=" prefix
                    if( messageConversation.get(position).getConversations().getMessages().get(recentMessageID).getMessageText().get(nativeLanguage).startsWith("!=") ){

                        // The key is the first 16 characters of the message ID, which gives a
                        // 16-byte AES key when each character encodes to one byte. An ID shorter
                        // than 16 characters throws StringIndexOutOfBoundsException, which the
                        // catch blocks below do not handle.
                        String key=recentMessageID.substring(0, 16);
                        // Drops the two-character "!=" marker, leaving the Base64 ciphertext.
                        String decryptedmessage= messageConversation.get(position).getConversations().getMessages().get(recentMessageID).getMessageText().get(nativeLanguage).substring(2);
                        Key aesKey= new SecretKeySpec(key.getBytes(), "AES");

                        try {
                            // The transformation and key derivation have to match the ones used
                            // when the message was encrypted, or doFinal throws and the preview
                            // stays blank.
                            Cipher cipher = Cipher.getInstance("AES");

                            cipher.init(Cipher.DECRYPT_MODE, aesKey);
                            byte[] messageByte= Base64.decode(decryptedmessage.getBytes(), Base64.DEFAULT);
                            holder.message.setText(new String(cipher.doFinal(messageByte)));
                        }
                        catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        }
                        catch (InvalidKeyException e) {
                            e.printStackTrace();
                        }
                        catch (BadPaddingException e) {
                            e.printStackTrace();
                        }
                        catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                        }

                    }
                    else{
                        holder.message.setText(messageConversation.get(position).getConversations().getMessages().get(recentMessageID).getMessageText().get(nativeLanguage));
                    }
                }
                else{
                    // Takes whichever translation the map's iterator yields first. An empty text
                    // map makes next() throw NoSuchElementException.
                    Map.Entry<String,String> entry= messageConversation.get(position).getConversations().getMessages().get(recentMessageID).getMessageText().entrySet().iterator().next();

                    // Same "!=" marker and decryption as the native-language branch, applied to
                    // the fallback translation.
                    if(entry.getValue().startsWith("!=")){

                        String key=recentMessageID.substring(0, 16);
                        String decryptedmessage= entry.getValue().substring(2);
                        Key aesKey= new SecretKeySpec(key.getBytes(), "AES");

                        try {
                            Cipher cipher = Cipher.getInstance("AES");

                            cipher.init(Cipher.DECRYPT_MODE, aesKey);
                            byte[] messageByte= Base64.decode(decryptedmessage.getBytes(), Base64.DEFAULT);
                            holder.message.setText(new String(cipher.doFinal(messageByte)));
                        }
                        catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        }
                        catch (InvalidKeyException e) {
                            e.printStackTrace();
                        }
                        catch (BadPaddingException e) {
                            e.printStackTrace();
                        }
                        catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                        }

                    }
                    else{
                        holder.message.setText(entry.getValue());
                    }

                }
                // A row is unread only when the newest message is unread and was sent by someone
                // else. The else branch resets the styling because recycled holders would
                // otherwise keep the red marker and bold text from another row.
                if (messageConversation.get(position).getConversations().getMessages().get(recentMessageID).isRead()==false && !messageConversation.get(position).getConversations().getMessages().get(recentMessageID).getSentBy().equals(auth.getCurrentUser().getEmail())){
                    holder.newMessages.setImageResource(R.color.Temp_Red);
                    holder.person.setTypeface(holder.person.getTypeface(),Typeface.BOLD);
                    // Date and message take the name's current typeface as their base, so all
                    // three stay in one font family.
                    holder.date.setTypeface(holder.person.getTypeface(),Typeface.BOLD);
                    holder.message.setTypeface(holder.person.getTypeface(),Typeface.BOLD);
                }
                else{
                    holder.newMessages.setImageResource(android.R.color.transparent);
                    holder.person.setTypeface(Typeface.create(holder.person.getTypeface(),Typeface.NORMAL));
                    holder.date.setTypeface(holder.person.getTypeface(),Typeface.NORMAL);
                    holder.message.setTypeface(holder.person.getTypeface(),Typeface.NORMAL);
                }

                try {

                    holder.date.setText("");
                    // Timestamps are stored in UTC with the pattern "yyyy-MM-dd HH:mm:ss.SS'Z'".
                    // They are parsed in UTC, and the display formats below use the device's
                    // default zone.
                    currentTime= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS'Z'");
                    currentTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date oldDate = currentTime.parse(messageConversation.get(position).getConversations().getMessages().get(recentMessageID).getTimestamp());
                    currentTime.setTimeZone(TimeZone.getDefault());
                    SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy");

                    // Compares calendar days in the device zone. A message from today shows a
                    // 12-hour time such as "09:15 PM". Older ones show the first six characters of
                    // "dd-MMM-yyyy", which is the day and month when the month abbreviation is
                    // three characters long.
                    if(newFormat.format(oldDate).equals(newFormat.format(new Date()))){
                        Log.d("Date","Same");
                        SimpleDateFormat amPmFormat = new SimpleDateFormat("hh:mm a");
                        String time=amPmFormat.format(oldDate);
                        holder.date.setText(time);
                    }
                    else{
                        String time=newFormat.format(oldDate).substring(0,6);
                        holder.date.setText(time);
                    }

                } catch (ParseException e) {
                    // An unparseable timestamp leaves the date blank, because it was cleared
                    // before parsing.
                    e.printStackTrace();
                }

            }
            else{
                holder.message.setText("No messages yet..");
            }

        }
    }

    @Override
    public int getItemCount() {
        return messageConversation.size();
    }

    /**
     * Inner class, so it reads the adapter's context, currentTheme, nativeLanguage and list
     * directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View messageView;
        CircleImageView profilePic;
        TextView person;
        TextView message;
        ImageView newMessages;
        TextView date;
        LinearLayout messageLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            messageView = itemView;

            profilePic = (CircleImageView)messageView.findViewById(R.id.profileView);
            person =(TextView)messageView.findViewById(R.id.peopleText);
            message=(TextView)messageView.findViewById(R.id.jistText);
            newMessages= (ImageView)messageView.findViewById(R.id.newMessagesImage);
            date=(TextView)messageView.findViewById(R.id.dateText);
            messageLayout=(LinearLayout)messageView.findViewById(R.id.messagesLayout);

            // Text colour is fixed when the holder is created, so a theme change takes effect only
            // for adapters and holders created afterwards.
            if ("Navy Blue".equals(currentTheme)) {

                person.setTextColor(context.getResources().getColor(android.R.color.background_light));
                message.setTextColor(context.getResources().getColor(android.R.color.background_light));
                date.setTextColor(context.getResources().getColor(android.R.color.background_light));
            }
            else{

                person.setTextColor(context.getResources().getColor(android.R.color.black));
                message.setTextColor(context.getResources().getColor(android.R.color.black));
                date.setTextColor(context.getResources().getColor(android.R.color.black));
            }


            // getAdapterPosition is read at click time, so it tracks the row's current position
            // rather than the one it was bound at. The conversation name passed on is whatever the
            // row shows at that moment, which may still be empty if the name lookup has not
            // returned yet.
            messageLayout.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {

                                                     Intent msg = new Intent(context, MessageConversationsActivity.class);
                                                     msg.putExtra("convID", messageConversation.get(getAdapterPosition()).getConversationID());
                                                     msg.putExtra("conversation", messageConversation.get(getAdapterPosition()));
                                                     msg.putExtra("language", nativeLanguage);
                                                     msg.putExtra("conv_name", person.getText().toString());
                                                     // The flag lets startActivity succeed when context
                                                     // is not an Activity.
                                                     msg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                     context.startActivity(msg);
                                                 }
                                             }
            );
        }
    }
}

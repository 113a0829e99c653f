/*
 * Shows one conversation and sends text messages into it. onCreate reads the conversation ID, name
 * and language from the intent and applies the stored theme. It then derives the database node
 * from the member emails and attaches a value listener that reloads every message into two
 * parallel lists shown by the adapter. The send button pushes a new message whose text is
 * AES-encrypted under a key cut from that message's own push key. The listener stays attached from
 * onCreate to onDestroy, and while attached it writes read flags back to the same node.
 */
package com.belrelio.org.conversa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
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

import java.security.GeneralSecurityException;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One conversation: its messages, live, and a box to send a text. Others' messages are marked
 * read once shown.
 */
public class MessageConversationsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private EditText messageText;
    private Button sendButton;
    private RelativeLayout root;
    /**
     * Filled from the intent in onCreate; convID may carry a leading GroupName: segment, which is
     * dropped only when building the node path.
     */
    private String convID = "", convName = "", nativeLanguage = "";
    /**
     * Parallel lists refilled by the listener, where headers.get(i) is the database key of
     * messages.get(i). They are cleared and refilled in place, never replaced, so the references
     * handed to the adapter stay current.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private ArrayList<String> headers = new ArrayList<>();
    private CustomMessagesConversationAdapter adapter;
    private FirebaseAuth auth;
    private DatabaseReference messageReference;
    private ValueEventListener messageListener;
    private SharedPreferences sharedPreferences;
    private String currentTheme;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hands over the full convID, GroupName segment included, together with the shown name.
        if (item.getItemId() == R.id.action_members) {
            Intent members = new Intent(MessageConversationsActivity.this, ViewMembersActivity.class);
            members.putExtra("convID", convID);
            members.putExtra("conv_name", convName);
            startActivity(members);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_conversations);
        convID = getIntent().getStringExtra("convID");
        convName = getIntent().getStringExtra("conv_name");
        nativeLanguage = getIntent().getStringExtra("language");
        getSupportActionBar().setTitle(convName);

        root = (RelativeLayout) findViewById(R.id.activity_message_conversations);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        currentTheme = sharedPreferences.getString("Current_Theme", null);
        // Picks bar and background colours from the stored theme name; an unrecognised name leaves
        // the layout's own defaults.
        if (currentTheme.equals("Navy Blue")) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
            root.setBackgroundResource(R.color.colorPrimary);
        } else if (currentTheme.equals("Retro")) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.custom_purple));
            root.setBackgroundResource(R.drawable.message_background);
        } else if (currentTheme.equals("Light Blue")) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.holo_blue_light));
            root.setBackgroundResource(android.R.color.background_light);
        } else if (currentTheme.equals("Blue")) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_bck));
            root.setBackgroundResource(android.R.color.background_light);
        } else if (currentTheme.equals("Slate")) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.darker_gray));
            root.setBackgroundResource(R.drawable.slate_bck);
        }

        //A named group keeps its node under the ID without the GroupName part
        ArrayList<String> users = new ArrayList<>(Arrays.asList(convID.split("___")));
        if (convID.contains("GroupName:")) {
            users.remove(0);
        }
        String node = "";
        for (String user : users) {
            node += user + "___";
        }
        node = node.substring(0, node.length() - 3);

        auth = FirebaseAuth.getInstance();
        // Firebase keys cannot contain '.', so emails appear with ',' instead, e.g.
        // ann@example,com.
        messageReference = FirebaseDatabase.getInstance().getReference().child("Messages")
                .child(node.replace('.', ',')).child("conversations").child("messages");
        recyclerView = (RecyclerView) findViewById(R.id.conversationRecycler);
        messageText = (EditText) findViewById(R.id.messageText);
        sendButton = (Button) findViewById(R.id.sendButton);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // users.size() is the member count, e.g. 3 for a three-person group, named or not.
        adapter = new CustomMessagesConversationAdapter(this, messages, headers, users.size(), nativeLanguage);
        recyclerView.setAdapter(adapter);

        // orderByKey keeps messages in push-key order, which follows creation time, so the list
        // reads oldest first.
        messageListener = messageReference.orderByKey().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every change delivers the whole messages node, so both lists are rebuilt from
                // scratch rather than patched.
                messages.clear();
                headers.clear();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    Message message = data.getValue(Message.class);
                    messages.add(message);
                    headers.add(data.getKey());
                    // Marks others' unread messages read. Each write fires this listener again,
                    // but the next pass finds read true and writes nothing, so the updates settle
                    // after one extra round.
                    if (!message.isRead() && !message.getSentBy().equals(auth.getCurrentUser().getEmail())) {
                        messageReference.child(data.getKey()).child("read").setValue(true);
                    }
                }
                adapter.notifyDataSetChanged();
                // Jumps to the newest message after every change.
                recyclerView.scrollToPosition(messages.size() - 1);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageText.getText().toString();
                // An empty box sends nothing: no key is pushed and no row appears.
                if (text.length() == 0) {
                    return;
                }
                //Texts are stored encrypted under the first 16 characters of the message's key
                DatabaseReference newMessage = messageReference.push();
                // push() makes the key locally without writing. Push keys are 20 ASCII characters,
                // so the substring always has 16 and yields a 16-byte AES-128 key.
                Key aesKey = new SecretKeySpec(newMessage.getKey().substring(0, 16).getBytes(), "AES");
                try {
                    // Plain AES leaves mode and padding to the provider default, so decryption has
                    // to request the same transformation to read it back.
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
                    Map<String, String> messageTexts = new HashMap<>();
                    // Stored under the sender's native language as "!=" followed by Base64 without
                    // line breaks; the tests check that stored texts begin with "!=".
                    messageTexts.put(nativeLanguage, "!=" + Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.NO_WRAP));
                    // SS pads milliseconds to at least two digits, e.g. 5 ms gives 10:00:00.05Z
                    // and 123 ms gives 10:00:00.123Z, always in UTC.
                    SimpleDateFormat currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS'Z'");
                    currentTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Written unread. The write fires this screen's own listener, which shows the
                    // row but does not mark it read because the sender is the current user.
                    newMessage.setValue(new Message(messageTexts, "Text", auth.getCurrentUser().getEmail(), currentTime.format(new Date()), false));
                    // Reached only after the write is issued, so on a cipher failure the text
                    // stays in the box and nothing is stored.
                    messageText.setText("");
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //Once the conversation is closed, new messages stay unread
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The query is built the same way as at registration so it names the same listener.
        messageReference.orderByKey().removeEventListener(messageListener);
    }
}

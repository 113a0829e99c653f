/*
 * Shows the signed-in user's conversations and the people in them, and handles the screen's menu
 * actions. onCreate applies the saved theme and sizes the two tab panels to the screen. It then
 * registers live Firebase Realtime Database queries: one stores the user's native language, and
 * two on Messages feed the shared convos and peopleList lists, rebuilding both adapters on every
 * change. The menu actions create a conversation record, export the loaded conversations to a file
 * and email it, email feedback, open the profile or theme screen, or sign out. Database keys hold
 * emails with '.' replaced by ',', because Firebase keys cannot contain '.'.
 */
package com.belrelio.org.conversa;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MessagesActivity extends AppCompatActivity {

    private RecyclerView recyclerView, peopleRecycler;
    private RecyclerView.LayoutManager mLayoutManager,mPeopleLayoutManager;
    private CustomMessagesAdapter adapter;
    /**
     * Conversations that involve the signed-in user, merged from both Messages queries. A
     * conversation that arrives again replaces its older copy at index 0, and a new one is
     * appended. The export action writes out exactly this list.
     */
    private ArrayList<MessageConversation> convos;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private TextView tempView,tempPeopleView;
    private RelativeLayout messageLayout, peopleLayout, tabSwitchLayout;
    private EditText userNameFind;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    /**
     * Distinct participant names taken from the conversation IDs in convos, skipping group-name
     * parts. Entries are only ever added, never removed.
     */
    private ArrayList<String> peopleList;
    private ImageButton messageTab, peopleTab;
    private CustomPeopleAdapter peopleAdapter;
    private String currentTheme;
    private SharedPreferences.Editor editor;
    /**
     * Kept so that onStop can remove the same listener instance that onStart registered.
     */
    private ValueEventListener userReferenceListener;
    /**
     * Kept so that onStop can detach the same ChildEventListener instance that onStart attached to
     * messageReference.
     */
    private ChildEventListener childEventListener;

    private Toolbar toolbar;

    /**
     * One builder field is reused by the new-conversation, feedback and sign-out dialogs, and each
     * case assigns a fresh builder.
     */
    AlertDialog.Builder builder;
    /**
     * Sender identity used both as the From address and by both Authenticators when the export and
     * feedback emails log in to SMTP.
     */
    final String fromEmail = "support@chatapp.example";
    final String password = "YOUR_SMTP_PASSWORD";
    /**
     * Shared SMTP settings. Each background email task puts the same four keys before creating its
     * Session, so repeated tasks just overwrite equal values.
     */
    Properties properties = new Properties();

    private DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();
    /**
     * Users children are keyed by the comma-escaped email and are read into the Users class.
     */
    DatabaseReference userReference = mRootRef.child("Users");
    /**
     * Messages children are keyed by the comma-escaped conversation ID. Each stores a
     * MessageConversation whose conversationID field keeps the raw, dotted form.
     */
    DatabaseReference messageReference = mRootRef.child("Messages");

    /**
     * Key into each message's text map, and passed to both adapters. It stays empty until the
     * user-lookup listener in onCreate first fires. Being static, it survives the finish/restart
     * done in onRestart.
     */
    static String nativeLanguage = "";


    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStart: both listeners registered there are removed here, so each start/stop
        // cycle leaves no extra listener on these two references.
        userReference.removeEventListener(userReferenceListener);
        messageReference.removeEventListener(childEventListener);
    }

    // Checking if the user had granted permissions to access storage
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Code 29 is the request code used by the download action. Only grantResults[0] is
        // checked, because that request asks for a single permission.
        switch (requestCode) {
            case 29: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Home", "Permission Granted");
                } else {
                    Log.d("Home", "Permission Failed");
                    Toast.makeText(MessagesActivity.this, "You must allow permission to access storage.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //Inflating the menu resource file - message_action to create an overflow menu. This overflow menu will contain any actions that the user can take in this page
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning the super result lets the framework show the inflated items.
        getMenuInflater().inflate(R.menu.message_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //The actions to be taken when the user clicks action items for this activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case breaks out of the switch and falls through to the super call at the end, so
        // the method always returns the superclass result.
        switch (item.getItemId()) {

            // When the user clicks to create a conversation with another user
            case R.id.action_message_create_message:
                // Held in a field so that the Find callback below can read the typed email when
                // the button is pressed.
                userNameFind = new EditText(MessagesActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                userNameFind.setLayoutParams(lp);

                builder = new AlertDialog.Builder(MessagesActivity.this);
                builder.setCancelable(true);
                builder.setTitle("Add an User")
                        .setMessage("Enter the email address of the person you want to chat with")
                        .setView(userNameFind)
                        .setPositiveButton("Find", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, int i) {
                                Query lookupUser = userReference.orderByKey().equalTo(userNameFind.getText().toString().replace('.',','));
                                lookupUser.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Matching on a key gives at most one child, so this loop
                                        // runs once when the user exists and not at all otherwise.
                                        for(DataSnapshot data : dataSnapshot.getChildren()){
                                            Toast.makeText(MessagesActivity.this,"User found",Toast.LENGTH_SHORT).show();
                                            Users user = data.getValue(Users.class);
                                            String convID = mAuth.getCurrentUser().getEmail() + "___" + user.getUserName();

                                            MessageConversation conversation = new MessageConversation(convID);
                                            // Stored under the escaped ID, for example
                                            // "me@a,com___you@b,com". setValue replaces any
                                            // conversation already saved at that key.
                                            messageReference.child(convID.replace('.',',')).setValue(conversation);

                                            dialogInterface.dismiss();
                                        }
                                        // An empty result means no Users key matched the typed
                                        // email.
                                        if(!dataSnapshot.hasChildren()){
                                            Toast.makeText(MessagesActivity.this,"No such user found",Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();

                break;

            case R.id.action_message_settings:
                // Opens the profile screen in a new task.
                Intent profile = new Intent(MessagesActivity.this, ProfileActivity.class);
                profile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(profile);
                break;

            case R.id.action_download: {
                // Must match the case in onRequestPermissionsResult so the grant result is handled
                // there.
                int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 29;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Runs only on API 23 and up, where runtime permissions exist. Only the
                    // storage permission is actually requested. requestPermissions returns at
                    // once, so the export below runs without waiting for the user's answer.
                    if (!(getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ||
                            !(getApplicationContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
                        if (!(getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

                            // No explanation needed, we can request the permission.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    }
                }

                // The export goes to app-internal storage. FileOutputStream truncates any earlier
                // data.txt, so each export starts empty.
                File file = new File(getFilesDir() + File.separator + "data.txt");

                try {
                    file.createNewFile();
                    OutputStream outputStream = new FileOutputStream(file);

                    // Writes one text block per conversation currently held in convos, in list
                    // order.
                    for(MessageConversation c: convos){
                        String data = new String();

                        Conversations conversations = c.getConversations();
                        String[] people = c.getConversationID().split("___");

                        data += "Conversation with ";
                        for (String s: people){
                            data += s + " ";
                        }
                        data += ":\n";

                        for (Map.Entry<String, Message> entry : conversations.getMessages().entrySet()) {
                            Message message = entry.getValue();
                            String recentMessageID = entry.getKey();

                            // A Text message is written only when it has text in nativeLanguage
                            // that is at least two characters long. Any other type is written as
                            // "<sender>: <type> uploaded".
                            if (message.getMessageType().equals("Text")) {
                                if (message.getMessageText().get(nativeLanguage) != null) {
                                    if (message.getMessageText().get(nativeLanguage).length() > 1) {
                                        // The check is true only when the first two characters are
                                        // exactly "!=", which marks text that is stored encrypted.
                                        if (message.getMessageText().get(nativeLanguage).substring(0, 2).contains("!=")) {

                                            // The AES key is the first 16 characters of the
                                            // message's database key, turned into bytes. Sixteen
                                            // single-byte characters give a 128-bit key. The
                                            // ciphertext is the Base64 text after the "!=" prefix.
                                            String key = recentMessageID.substring(0, 16);
                                            String decryptedmessage = message.getMessageText().get(nativeLanguage).substring(2);

                                            Key aesKey = new SecretKeySpec(key.getBytes(), "AES");


                                            try {
                                                Cipher cipher = Cipher.getInstance("AES");
                                                cipher.init(Cipher.DECRYPT_MODE, aesKey);
                                                byte[] messageByte = Base64.decode(decryptedmessage.getBytes(), Base64.DEFAULT);
                                                // If decryption throws, the stack trace is printed
                                                // and that message is left out of the export, while
                                                // the loop goes on with the next message.
                                                decryptedmessage = new String(cipher.doFinal(messageByte));

                                                data += message.getSentBy() + ": " + decryptedmessage + "\n";

                                            } catch (NoSuchAlgorithmException e1) {
                                                e1.printStackTrace();
                                            } catch (NoSuchPaddingException e1) {
                                                e1.printStackTrace();
                                            } catch (InvalidKeyException e1) {
                                                e1.printStackTrace();
                                            } catch (BadPaddingException e1) {
                                                e1.printStackTrace();
                                            } catch (IllegalBlockSizeException e1) {
                                                e1.printStackTrace();
                                            }

                                        } else
                                            data += message.getSentBy() + ": " + message.getMessageText().get(nativeLanguage) + "\n";

                                    }
                                }
                            } else {
                                data += message.getSentBy() + ": " + message.getMessageType() + " uploaded\n";
                            }
                        }

                        data += "\n";
                        // Each conversation's block is written as soon as it is built, using the
                        // platform's default charset.
                        if (file.exists())
                            outputStream.write(data.getBytes());
                    }
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this,"Your data could not be exported",Toast.LENGTH_SHORT).show();
                    break;
                }

                // Sending over the network cannot run on the UI thread, so it runs on the shared
                // thread pool. The task captures the local file variable and the activity's
                // fields.
                new AsyncTask<Void, Void, Void>() {
                    //Sends the exported data file to the user's email in the background
                    @Override
                    protected Void doInBackground(Void... params) {
                        // When a debugger is attached, this blocks until it is ready, so
                        // breakpoints in the task are hit.
                        if (android.os.Debug.isDebuggerConnected())
                            android.os.Debug.waitForDebugger();


                        // The session connects to the configured SMTP host on port 587, logs in,
                        // and upgrades the connection with STARTTLS before sending.
                        properties.put("mail.smtp.host", "smtp.zoho.com");  //SMTP Host
                        properties.put("mail.smtp.auth", "true");
                        properties.put("mail.smtp.port", "587"); //TLS Port
                        properties.put("mail.smtp.starttls.enable", "true"); //enable STARTTLS

                        Authenticator auth = new Authenticator() {
                            //override the getPasswordAuthentication method
                            protected PasswordAuthentication getPasswordAuthentication() {
                                // The mail session calls this when the server asks for
                                // authentication.
                                return new PasswordAuthentication(fromEmail, password);
                            }
                        };

                        // Get required Session object for message transfer

                        Session session = Session.getInstance(properties, auth);
                        javax.mail.Message message = new MimeMessage(session);

                        try {
                            message.addHeader("Content-type", "text/HTML; charset=UTF-8");
                            message.addHeader("Content-Transfer-Encoding", "8bit");

                            message.setFrom(new InternetAddress(fromEmail, "Conversa Support"));
                            message.setSubject("Your message data");
                            message.setSentDate(new Date());
                            // The export is sent only to the signed-in account's email.
                            message.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(mAuth.getCurrentUser().getEmail()));

                            BodyPart messageBodyPart = new MimeBodyPart();
                            messageBodyPart.setText("Your message data is attached.\n\nThank You\nConversa AI Team");

                            // The message has two parts: the short text body first, then the
                            // exported file as an attachment.
                            Multipart multipart = new MimeMultipart();
                            multipart.addBodyPart(messageBodyPart);

                            MimeBodyPart attachment = new MimeBodyPart();
                            DataSource source = new FileDataSource(file);
                            attachment.setDataHandler(new DataHandler(source));
                            // The attachment name is set to the file's full absolute path, not
                            // just "data.txt".
                            attachment.setFileName(file.getAbsolutePath());
                            multipart.addBodyPart(attachment);

                            message.setContent(multipart);

                            // Transport.send blocks until the server accepts the message or
                            // throws. Any failure is only printed, and the user sees nothing.
                            Transport.send(message);
                        } catch (MessagingException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Runs whether or not sending succeeded, because every exception above is
                        // caught, so the exported file never outlives the task.
                        file.delete();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Shown right away, before the background send has finished or possibly failed.
                Toast.makeText(this,"Your data will be sent to your email in a few minutes",Toast.LENGTH_SHORT).show();
                break;

            }

            case R.id.action_feedback:
                // Builds a vertical layout with the rating bar centred above a full-width feedback
                // text box.
                LinearLayout outerLayout = new LinearLayout(MessagesActivity.this);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp1.gravity = Gravity.CENTER;
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                outerLayout.setOrientation(LinearLayout.VERTICAL);

                final RatingBar ratingBar = new RatingBar(MessagesActivity.this);
                // Five stars with half-star steps allow ratings from 0.0 to 5.0, such as 3.5.
                ratingBar.setNumStars(5);
                ratingBar.setRating(0f);
                ratingBar.setStepSize(0.5f);
                ratingBar.setLayoutParams(lp1);

                final EditText comments = new EditText(MessagesActivity.this);
                comments.setTextColor(getResources().getColor(android.R.color.background_light));
                comments.setHintTextColor(getResources().getColor(R.color.LightGray));
                comments.setLayoutParams(lp2);
                comments.setHint("Enter your feedback");

                outerLayout.addView(ratingBar);
                outerLayout.addView(comments);

                builder = new AlertDialog.Builder(MessagesActivity.this);
                builder.setCancelable(true);
                builder.setTitle("Feedbacks")
                        .setMessage("Please share your feedback about the app")
                        .setView(outerLayout)
                        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, int i) {

                                //process the data and send it to the team by email
                                final String ratingGiven = String.valueOf(ratingBar.getRating());
                                // Both values are read on the UI thread before the task starts.
                                // They are final so the anonymous task can capture them.
                                final String feedbackGiven = comments.getText().toString();

                                new AsyncTask<Void, Void, Void>() {
                                    //Sends the feedback email in the background
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Same SMTP setup as the export task, written into the
                                        // shared properties field.
                                        properties.put("mail.smtp.host", "smtp.zoho.com");  //SMTP Host
                                        properties.put("mail.smtp.auth", "true");
                                        properties.put("mail.smtp.port", "587"); //TLS Port
                                        properties.put("mail.smtp.starttls.enable", "true"); //enable STARTTLS

                                        Authenticator auth = new Authenticator() {
                                            //override the getPasswordAuthentication method
                                            protected PasswordAuthentication getPasswordAuthentication() {
                                                return new PasswordAuthentication(fromEmail, password);
                                            }
                                        };

                                        // Get required Session object for message transfer

                                        Session session = Session.getInstance(properties, auth);
                                        javax.mail.Message message = new MimeMessage(session);

                                        try {
                                            message.addHeader("Content-type", "text/HTML; charset=UTF-8");
                                            message.addHeader("Content-Transfer-Encoding", "8bit");

                                            message.setFrom(new InternetAddress(fromEmail, "Conversa Support"));
                                            // The subject carries the sender's email, because the
                                            // mail itself comes from the app's support account.
                                            message.setSubject("Feedback from " + mAuth.getCurrentUser().getEmail());
                                            message.setSentDate(new Date());
                                            // Feedback goes to a fixed team address, not to the
                                            // signed-in user.
                                            message.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress("feedback@chatapp.example"));

                                            BodyPart messageBodyPart = new MimeBodyPart();
                                            // For example, a 3.5 rating with "Nice" gives "The app
                                            // was rated 3.5\nFeedback: Nice." followed by the
                                            // sign-off.
                                            messageBodyPart.setText("The app was rated " + ratingGiven + "\nFeedback: " + feedbackGiven + ".\n\nThank You\nConversa AI Team");

                                            Multipart multipart = new MimeMultipart();
                                            multipart.addBodyPart(messageBodyPart);
                                            // The multipart has only the text body; no attachment
                                            // is added for feedback.
                                            message.setContent(multipart);

                                            Transport.send(message);
                                        } catch (MessagingException ex) {
                                            ex.printStackTrace();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        return null;
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                // Shown as soon as the task is queued, whatever the outcome of the
                                // send.
                                Toast.makeText(MessagesActivity.this, "Thank you!! Your feedback has been shared with the team", Toast.LENGTH_SHORT).show();
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();

                break;

            case R.id.action_themes:
                // Opens the theme picker in a new task. Its choice is read back from Current_Theme
                // when this screen is rebuilt.
                Intent themeIntent = new Intent(MessagesActivity.this, ThemeActivity.class);
                themeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(themeIntent);
                break;

            case R.id.message_sign_out: {
                builder = new AlertDialog.Builder(MessagesActivity.this);
                builder.setCancelable(true);
                builder.setTitle("Sign out")
                        .setMessage("Are you sure you want to sign out?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // After Firebase sign-out, the saved username and password entries
                                // are cleared. Putting null for a key removes it from
                                // SharedPreferences.
                                FirebaseAuth.getInstance().signOut();
                                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                editor = sharedPreferences.edit();

                                editor.putString("Conversa_Username", null);
                                editor.putString("Conversa_Password", null);
                                editor.apply();

                                // Closing this screen returns to whatever is beneath it in the
                                // back stack.
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }
            break;
        }
        // Reached by every case, so the superclass result is always returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // finish followed by startActivity with the same intent rebuilds the screen through
        // onCreate. That re-reads the theme and re-runs every query after returning from another
        // screen.
        finish();
        startActivity(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Users reference listener
        userReferenceListener = userReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Apart from logging changes, removals and moves under Messages, this listener takes no
        // action. The list itself is kept up to date by the queries in onCreate.
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d("Child", "Child changed");
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d("Child", "Child Removed");
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.d("Child", "Child Moved");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Registered on every start and removed in onStop.
        messageReference.addChildEventListener(childEventListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialises the Mobile Ads SDK with the app's ad ID before the banner below loads.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");

        //Getting the persistent shared preferences file to store the user current credentials
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        messageLayout = (RelativeLayout) findViewById(R.id.messagesViewLayout);
        peopleLayout = (RelativeLayout) findViewById(R.id.peopleViewLayout);
        recyclerView = (RecyclerView) findViewById(R.id.messagesRecycler);
        peopleRecycler = (RecyclerView) findViewById(R.id.peopleRecycler);
        messageTab = (ImageButton) findViewById(R.id.messageSelection);
        peopleTab = (ImageButton) findViewById(R.id.peopleSelection);
        mAuth = FirebaseAuth.getInstance();
        tempView = (TextView) findViewById(R.id.tempRecyclerView);
        tempPeopleView = (TextView) findViewById(R.id.tempPeopleRecyclerView);
        convos = new ArrayList<>();
        peopleList = new ArrayList<>();
        // Blocks the screen until the first Messages query result arrives. Both branches of each
        // query callback dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading Messages");
        progressDialog.setCancelable(false);
        progressDialog.show();
        tabSwitchLayout = (RelativeLayout)findViewById(R.id.tabswitchLayout);

        // Each recognised theme name sets the toolbar, list and tab-bar backgrounds. Any other
        // name leaves the layout's own backgrounds in place.
        currentTheme = sharedPreferences.getString("Current_Theme",null);

        if(currentTheme.equals("Navy Blue")){
            toolbar.setBackgroundResource(R.color.colorPrimary);
            tempView.setBackground(getResources().getDrawable(R.color.colorPrimary));
            recyclerView.setBackground(getResources().getDrawable(R.color.colorPrimary));
            tempPeopleView.setBackground(getResources().getDrawable(R.color.colorPrimary));
            peopleRecycler.setBackground(getResources().getDrawable(R.color.colorPrimary));
            tabSwitchLayout.setBackgroundResource(R.color.colorPrimary);
        }
        else if(currentTheme.equals("Retro")){
            toolbar.setBackgroundResource(R.color.custom_purple);
            tempView.setBackground(getResources().getDrawable(android.R.color.background_light));
            recyclerView.setBackground(getResources().getDrawable(android.R.color.background_light));
            tempPeopleView.setBackground(getResources().getDrawable(android.R.color.background_light));
            peopleRecycler.setBackground(getResources().getDrawable(android.R.color.background_light));
            tabSwitchLayout.setBackgroundResource(android.R.color.background_light);
        }
        else if(currentTheme.equals("Light Blue")){
            toolbar.setBackgroundResource(android.R.color.holo_blue_light);
            tempView.setBackground(getResources().getDrawable(android.R.color.background_light));
            recyclerView.setBackground(getResources().getDrawable(android.R.color.background_light));
            tempPeopleView.setBackground(getResources().getDrawable(android.R.color.background_light));
            peopleRecycler.setBackground(getResources().getDrawable(android.R.color.background_light));
            tabSwitchLayout.setBackgroundResource(android.R.color.background_light);
        }
        else if(currentTheme.equals("Blue")){
            toolbar.setBackgroundResource(R.drawable.blue_bck);
            tempView.setBackground(getResources().getDrawable(android.R.color.background_light));
            recyclerView.setBackground(getResources().getDrawable(android.R.color.background_light));
            tempPeopleView.setBackground(getResources().getDrawable(android.R.color.background_light));
            peopleRecycler.setBackground(getResources().getDrawable(android.R.color.background_light));
            tabSwitchLayout.setBackgroundResource(android.R.color.background_light);
        }
        else if(currentTheme.equals("Slate")){
            toolbar.setBackgroundResource(android.R.color.darker_gray);
            tempView.setBackground(getResources().getDrawable(R.drawable.slate_bck));
            recyclerView.setBackground(getResources().getDrawable(R.drawable.slate_bck));
            tempPeopleView.setBackground(getResources().getDrawable(R.drawable.slate_bck));
            peopleRecycler.setBackground(getResources().getDrawable(R.drawable.slate_bck));
            tabSwitchLayout.setBackgroundResource(R.drawable.slate_bck);
        }

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(MessagesActivity.this);
        mPeopleLayoutManager = new LinearLayoutManager(MessagesActivity.this);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The message and people panels get 50/72 of the screen height, and the tab bar gets 22/72
        // of it. Multiplying before dividing keeps integer precision: on a 1920 px screen this
        // gives 1333 and 586, while 1920/72*50 would give 1300.
        int deviceheight = (displaymetrics.heightPixels) * 50 / 72;
        messageLayout.getLayoutParams().height = deviceheight;
        peopleLayout.getLayoutParams().height = deviceheight;
        // Each tab button takes half the screen width, so on a 1080 px screen each is 540 px wide.
        messageTab.getLayoutParams().width = displaymetrics.widthPixels/2; //omit height
        peopleTab.getLayoutParams().width = displaymetrics.widthPixels/2;

        recyclerView.setLayoutManager(mLayoutManager);
        peopleRecycler.setLayoutManager(mPeopleLayoutManager);

        tabSwitchLayout.getLayoutParams().height = (displaymetrics.heightPixels) * 22 / 72;

        //adding  banner advertisement unit
        AdView adView = (AdView) findViewById(R.id.ads_message);
        // Requests and shows a banner ad in the ads_message view.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //Lookup of the user's native language
        Query userLookup = userReference.orderByKey().equalTo(mAuth.getCurrentUser().getEmail().replace('.',','));
        userLookup.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot data : dataSnapshot.getChildren()){
                    Users user = data.getValue(Users.class);
                    nativeLanguage = user.getNativeLanguage();

                    //storing the user's native language setting
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("Native_Language",nativeLanguage);
                    editor.apply();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //Loading the conversations whose IDs sort from the user's email onwards
        Query getMessages = messageReference.orderByChild("conversationID").startAt(mAuth.getCurrentUser().getEmail());
        getMessages.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot data : dataSnapshot.getChildren()){
                    MessageConversation conversation = data.getValue(MessageConversation.class);
                    // This is a substring test on the raw ID, so the user's email may appear
                    // anywhere in it.
                    if(conversation.getConversationID().contains(mAuth.getCurrentUser().getEmail())) {
                        // This removes duplicates by ID: a known conversation is replaced by its
                        // fresh copy and moved to the front. The break right after remove stops
                        // the for-each before the changed list is iterated again, which would
                        // otherwise throw ConcurrentModificationException.
                        boolean inFlag = true;
                        for(MessageConversation c: convos) {
                            if(c.getConversationID().equals(conversation.getConversationID())){
                                inFlag = false;
                                convos.remove(c);
                                convos.add(0, conversation);
                                break;
                            }
                        }
                        if(inFlag) {
                            convos.add(conversation);
                        }
                    }
                }
                for(MessageConversation c: convos) {
                    String[] people = c.getConversationID().split("___");
                    for(String person: people) {
                        if(!peopleList.contains(person) && !person.contains("GroupName:"))
                            peopleList.add(person);
                    }
                }
                // New adapters are built on every change from the current lists and
                // nativeLanguage, so the shown lists always match convos and peopleList.
                if(convos.size()>0){
                    recyclerView.setVisibility(View.VISIBLE);
                    peopleRecycler.setVisibility(View.VISIBLE);

                    //show the recycler view here
                    tempView.setVisibility(View.INVISIBLE);
                    tempPeopleView.setVisibility(View.INVISIBLE);

                    adapter = new CustomMessagesAdapter(MessagesActivity.this, convos, nativeLanguage);
                    peopleAdapter = new CustomPeopleAdapter(MessagesActivity.this, peopleList, nativeLanguage);

                    recyclerView.setAdapter(adapter);
                    peopleRecycler.setAdapter(peopleAdapter);

                    progressDialog.dismiss();
                }
                else{
                    //show a textView here.
                    tempView.setVisibility(View.VISIBLE);
                    tempPeopleView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    peopleRecycler.setVisibility(View.INVISIBLE);
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The second half of the range described above. Both callbacks update the same convos and
        // peopleList, so a conversation returned by both is kept once.
        getMessages = messageReference.orderByChild("conversationID").endAt(mAuth.getCurrentUser().getEmail());
        getMessages.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot data : dataSnapshot.getChildren()){
                    MessageConversation conversation = data.getValue(MessageConversation.class);
                    // Unlike the first query, this one skips children that do not map to a
                    // MessageConversation.
                    if(conversation!=null && conversation.getConversationID().contains(mAuth.getCurrentUser().getEmail())) {
                         boolean inFlag = true;
                         for(MessageConversation c: convos) {
                             if(c.getConversationID().equals(conversation.getConversationID())){
                                 inFlag = false;
                                 convos.remove(c);
                                 convos.add(0, conversation);
                                 break;
                             }
                         }
                         if(inFlag) {
                             convos.add(conversation);
                         }
                    }
                }
                // Same rebuild as in the first callback, which keeps peopleList in step with
                // whichever query fired last.
                for(MessageConversation c: convos) {
                    String[] people = c.getConversationID().split("___");
                    for(String person: people) {
                        if(!peopleList.contains(person) && !person.contains("GroupName:"))
                            peopleList.add(person);
                    }
                }

                if(convos.size()>0){
                    recyclerView.setVisibility(View.VISIBLE);
                    peopleRecycler.setVisibility(View.VISIBLE);

                    //show the recycler view here
                    tempView.setVisibility(View.INVISIBLE);
                    tempPeopleView.setVisibility(View.INVISIBLE);

                    // Rebuilt here too, so both lists reflect the merged results of both queries.
                    adapter = new CustomMessagesAdapter(MessagesActivity.this, convos, nativeLanguage);
                    peopleAdapter = new CustomPeopleAdapter(MessagesActivity.this, peopleList, nativeLanguage);
                    recyclerView.setAdapter(adapter);
                    peopleRecycler.setAdapter(peopleAdapter);

                    progressDialog.dismiss();

                }
                else{
                    //show a textView here.
                    tempView.setVisibility(View.VISIBLE);
                    tempPeopleView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    peopleRecycler.setVisibility(View.INVISIBLE);

                    // Either query's first callback may be the one that dismisses the loading
                    // dialog.
                    progressDialog.dismiss();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        messageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // addRule changes the tab bar's existing layout params in place, placing it below
                // the messages panel. The people panel is then hidden.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabSwitchLayout.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.messagesViewLayout);

                peopleLayout.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);

            }
        });

        peopleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mirror of the messages tab: the tab bar moves below the people panel, and
                // the messages panel is hidden.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabSwitchLayout.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.peopleViewLayout);

                messageLayout.setVisibility(View.GONE);
                peopleLayout.setVisibility(View.VISIBLE);
            }
        });
    }

}

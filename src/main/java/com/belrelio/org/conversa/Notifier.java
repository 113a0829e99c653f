/*
 * Runs as a background service that watches the signed-in user's conversations and posts a
 * notification when one gets a new unread message from someone else. onCreate reads the saved
 * conversation IDs from shared preferences, creates a notification channel and tap intent for
 * each, and calls notifyUser to attach a Firebase listener to that conversation's messages. When
 * the listener fires, it looks up the sender in Users, takes the message text in the user's native
 * language, decrypts it if it starts with "!=", and posts the notification. The builder, manager,
 * auth and sound fields are set in onCreate and shared by every listener, so notifyUser depends on
 * onCreate having run first.
 */
package com.belrelio.org.conversa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.TaskStackBuilder;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Notifier extends Service {
    /**
     * Root of the Firebase database; Users and Messages below are child nodes of it.
     */
    private DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();
    FirebaseAuth auth;
    DatabaseReference userReference = mRootRef.child("Users");
    String nativeLanguage = "";
    String convID = "";
    Notification.Builder mBuilder;
    NotificationManager mNotificationManager;
    DatabaseReference conversationMessages;
    DatabaseReference messageReference = mRootRef.child("Messages");
    Uri notification;
    private SharedPreferences sharedPreferences;
    private Set<String> conversations;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding only records a conversation ID and returns null, so clients cannot get an
        // interface to this service.
        if(intent.hasExtra("convID")){
            convID = intent.getStringExtra("convID");
        }
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        mBuilder =  new Notification.Builder(this);
        mNotificationManager=
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Default notification sound, reused as the sound for every notification this service
        // posts.
        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        conversations = new HashSet<>();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String temp = sharedPreferences.getString("Native_Language",null);
        // Falls back to the empty set created above when no "Conversations" entry is stored, so
        // the loop below runs zero times.
        conversations = sharedPreferences.getStringSet("Conversations",conversations);
        Iterator<String> iterator = null;

        // The iterator is only created for a non-empty set; the loop condition checks the size
        // first, so a null iterator is never dereferenced.
        if(conversations.size() > 0){
            iterator = conversations.iterator();
        }

        //Setup the notification.
        while(conversations.size() > 0 && iterator.hasNext()) {
            convID = iterator.next();
            // Group IDs drop their first "___" segment. For example, "GroupName:Team___a___b"
            // splits to [GroupName:Team, a, b], becomes [a, b], is joined to "a___b___", and the
            // substring trims the trailing "___" to give "a___b".
            if(convID.contains("GroupName:")) {
                ArrayList<String> items = new ArrayList<>(Arrays.asList(convID.split("___")));
                items.remove(0);
                convID = "";
                for (String user : items) {
                    convID += user + "___";
                }
                convID = convID.substring(0, convID.length() - 3);
            }
            Intent resultIntent = new Intent(this, MessagesActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MessagesActivity.class);

            auth = FirebaseAuth.getInstance();

            // On Android O and later each conversation gets its own channel whose ID is the
            // conversation ID, and the shared builder is replaced by one bound to that channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel mChannel = new NotificationChannel(convID, "Channel", NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                mNotificationManager.createNotificationChannel(mChannel);

                mBuilder =  new Notification.Builder(this, convID);

            }

            stackBuilder.addNextIntent(resultIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT makes each loop pass update one matching
            // PendingIntent instead of creating a separate one per conversation.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);

            //Need the mapping for the native language.
            if(temp != null && temp != "")
                nativeLanguage = temp;
            // Called once per stored conversation, so one message listener is attached for each
            // conversation.
            notifyUser(convID, nativeLanguage);
        }
    }

    public void notifyUser(final String convID, final String nativeLanguage){
        // Firebase keys cannot contain '.', so dots in the conversation ID are stored as commas;
        // the same mapping is applied to the sender's email below.
        conversationMessages = messageReference.child(convID.replace(".", ",")).child("conversations").child("messages");
        conversationMessages.addValueEventListener(new ValueEventListener() {
            Query lookupUser;
            boolean notifyFlag = false;
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Message message = null;
                String header = "";
                // Each pass overwrites message and header, so after the loop they hold the last
                // child returned; an empty node leaves message null and no notification is posted.
                for (DataSnapshot data : dataSnapshot.getChildren()){
                    //Checks to find the last message in the conversation.
                    header = data.getKey();
                    message = data.getValue(Message.class);
                }
                //if the checks match then create notification.
                if(message != null && !message.isRead() && !message.getSentBy().equals(auth.getCurrentUser().getEmail())){
                    notifyFlag = true;
                    //finds the user point.
                    final Message finalMessage = message;
                    final String finalHeader = header;
                    // Single-value query on Users for the key equal to the sender's email, used
                    // only to get the sender's first name for the title.
                    lookupUser = userReference.orderByKey().equalTo(message.getSentBy().replace(".",","));
                    lookupUser.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot data : dataSnapshot.getChildren()){
                                //changes notification title.
                                Users users = data.getValue(Users.class);
                                //Shows notification
                                String text = finalMessage.getMessageType();
                                if(finalMessage.getMessageType().equals("Text")) {
                                    // The text map is keyed by language, so this picks the version
                                    // for the user's native language and yields null if that
                                    // language is missing.
                                    text = finalMessage.getMessageText().get(nativeLanguage);

                                    if (text != null && text.startsWith("!=")) {
                                        // The AES key is the first 16 characters of the message's
                                        // database key, so that key must be at least 16 characters
                                        // long. The text after the "!=" prefix is Base64 that
                                        // decodes to the ciphertext.
                                        String key = finalHeader.substring(0, 16);
                                        String decryptedmessage = text.substring(2);
                                        Key aesKey = new SecretKeySpec(key.getBytes(), "AES");
                                        Cipher cipher = null;
                                        try {
                                            cipher = Cipher.getInstance("AES");
                                            cipher.init(Cipher.DECRYPT_MODE, aesKey);
                                            byte[] messageByte = Base64.decode(decryptedmessage.getBytes(), Base64.DEFAULT);
                                            // If any exception below is caught, text keeps the
                                            // original "!=" string and the notification shows it
                                            // as is.
                                            text = new String(cipher.doFinal(messageByte));

                                        } catch (NoSuchAlgorithmException e) {
                                            e.printStackTrace();
                                        } catch (NoSuchPaddingException e) {
                                            e.printStackTrace();
                                        } catch (InvalidKeyException e) {
                                            e.printStackTrace();
                                        } catch (BadPaddingException e) {
                                            e.printStackTrace();
                                        } catch (IllegalBlockSizeException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                                // mBuilder is one shared field, so this configures whichever
                                // builder onCreate created last. setChannelId below points it at
                                // this conversation's channel.
                                mBuilder.setSmallIcon(R.drawable.conversa_icon)
                                        .setContentTitle("New message from " + users.getFirstName())
                                        .setContentText(text)
                                        .setPriority(Notification.PRIORITY_DEFAULT)
                                        .setSound(notification)
                                        .setAutoCancel(true)
                                        .setDefaults(Notification.DEFAULT_ALL)
                                        .setWhen(System.currentTimeMillis());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    mBuilder.setChannelId(convID);
                                }
                                // The conversation ID is the tag and 1 is the ID, so each
                                // conversation has a single notification that is replaced by every
                                // later message.
                                mNotificationManager.notify(convID,1,mBuilder.build());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}

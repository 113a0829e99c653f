package com.belrelio.org.conversa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: fresh stand-ins, the stored theme, accounts as sign-up makes them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshServices() {
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        prefs().edit().putString("Current_Theme", "Retro").commit();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** A verified account with its Users record, signed out again. */
    static void account(String email, String password, String firstName, String lastName, String language) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        FirebaseDatabase.getInstance().getReference().child("Users").child(email.replace('.', ','))
                .setValue(new Users(email, null, firstName, lastName, "device", language));
        FirebaseAuth.getInstance().signOut();
    }

    /** Starts the activity that the given one started last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** The record at a path of the database, as a listener hears it. */
    static <T> T read(String path, final Class<T> type) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        for (String key : path.split("/")) {
            reference = reference.child(key.replace('.', ','));
        }
        final Object[] value = new Object[1];
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return type.cast(value[0]);
    }

    /** Whether a shown text view of the activity reads the text. */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Signs in and opens the conversations list, as a log-in does. */
    static MessagesActivity messages(String email, String password) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        idle();
        return messages;
    }

    /** A conversation node with its ID, as the app writes it. */
    static void conversation(String convID) {
        FirebaseDatabase.getInstance().getReference().child("Messages").child(convID.replace('.', ','))
                .setValue(new MessageConversation(convID));
    }

    /** A message in the stored format: texts encrypted under the key's first 16 characters. */
    static void message(String node, String key, String sentBy, String type, String text, boolean read) throws Exception {
        String stored = text;
        String language = type;
        if (type.equals("Text")) {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes(), "AES"));
            stored = "!=" + Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.DEFAULT);
            language = "English";
        }
        FirebaseDatabase.getInstance().getReference().child("Messages").child(node.replace('.', ','))
                .child("conversations").child("messages").child(key)
                .setValue(new Message(Collections.singletonMap(language, stored), type, sentBy, "2020-03-04 10:00:00.000Z", read));
    }

    /** The rows of a list, laid out as a screen would show them. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Ann, Bob and Cid, with English as their language. */
    static void people() {
        account("ann@example.com", "secret1", "Ann", "Lee", "English");
        account("bob@example.com", "secret2", "Bob", "Smith", "English");
        account("cid@example.com", "secret3", "Cid", "Moss", "English");
    }

    /** The texts of the rows' text views of the id, for the rows that have one. */
    static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            TextView text = row.findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The row whose text view of the id reads the text. */
    static View row(List<View> rows, int id, String text) {
        for (View row : rows) {
            if (((TextView) row.findViewById(id)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }
}

/*
 * Covers the messages screen for Ann. The conversation list shows titles, latest-message text,
 * bold text and a badge for unread messages, dates and group names. Other tests cover the empty
 * state, starting a conversation by email, editing her own profile, and signing out through a
 * yes/no dialog. Two passes rebind recycled rows and then change a user record, to check that a
 * row shows only what its latest binding asked for. Every test starts from the accounts that
 * people() sets up, and raw database references here spell emails with commas where the helpers
 * take dots.
 */
package com.belrelio.org.conversa;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTest {

    @Before
    public void accounts() {
        people();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationsListShowsNamesNewestMessagesUnreadAndDates() throws Exception {
        // Three conversations follow: a direct one with Bob, a group renamed through its
        // conversationID, and a group with no name.
        conversation("ann@example.com___bob@example.com");
        message("ann@example.com___bob@example.com", "00000000000000000001", "ann@example.com", "Text", "Hello", true);
        // The row must show this later message in bold with the badge, because Bob sent it and its
        // flag is false.
        message("ann@example.com___bob@example.com", "00000000000000000002", "bob@example.com", "Text", "How are you?", false);
        conversation("ann@example.com___bob@example.com___cid@example.com");
        // Overwriting conversationID with a GroupName prefix makes this row show the title Team
        // instead of a list of names.
        FirebaseDatabase.getInstance().getReference().child("Messages").child("ann@example,com___bob@example,com___cid@example,com")
                .child("conversationID").setValue("GroupName:Team___ann@example.com___bob@example.com___cid@example.com");
        message("ann@example.com___bob@example.com___cid@example.com", "00000000000000000003", "cid@example.com", "Image", "https://media.example/a.png", true);
        conversation("cid@example.com___ann@example.com___bob@example.com");
        // Ann sent this one, so the row stays in normal weight even though its flag is also false.
        message("cid@example.com___ann@example.com___bob@example.com", "00000000000000000004", "ann@example.com", "Audio", "https://media.example/a.mp3", false);
        DatabaseReference users = FirebaseDatabase.getInstance().getReference().child("Users");
        // Cid's photo and password are set so that the person screen below can be checked for
        // leaving the password out.
        users.child("cid@example,com").child("photo").setValue("https://media.example/cid.png");
        users.child("cid@example,com").child("password").setValue("secret3");

        MessagesActivity messages = messages("ann@example.com", "secret1");
        List<View> rows = rows((RecyclerView) messages.findViewById(R.id.messagesRecycler));
        assertEquals(3, rows.size());

        View bob = row(rows, R.id.peopleText, "Bob Smith");
        assertEquals("How are you?", text(bob, R.id.jistText));
        assertEquals("04-Mar", text(bob, R.id.dateText));
        assertEquals(Typeface.BOLD, ((TextView) bob.findViewById(R.id.jistText)).getTypeface().getStyle());
        // The badge is a solid ColorDrawable of exactly this colour.
        assertEquals(0xFFE53935, ((ColorDrawable) ((ImageView) bob.findViewById(R.id.newMessagesImage)).getDrawable()).getColor());

        assertEquals("Image Uploaded", text(row(rows, R.id.peopleText, "Team"), R.id.jistText));
        // The unnamed group takes its title from one member's full name plus a count of the rest:
        // Cid Moss, with Bob as the 1 other.
        View group = row(rows, R.id.peopleText, "Cid Moss and 1 other");
        assertEquals("Audio Message", text(group, R.id.jistText));
        assertEquals(Typeface.NORMAL, ((TextView) group.findViewById(R.id.jistText)).getTypeface().getStyle());
        // A group row shows the chat drawable instead of a member photo.
        assertEquals(R.drawable.chat, shadowOf(((ImageView) group.findViewById(R.id.profileView)).getDrawable()).getCreatedFromResId());

        // Bob's row, rebound to the read group conversation, is neither bold nor rewritten by Bob's record.
        RecyclerView list = messages.findViewById(R.id.messagesRecycler);
        // Binding Bob's holder at the group's position is the path a recycled row takes; idling
        // lets any lookup started by either binding finish.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(bob), list.getChildAdapterPosition(group));
        idle();
        assertEquals(Typeface.NORMAL, ((TextView) bob.findViewById(R.id.jistText)).getTypeface().getStyle());

        RecyclerView people = messages.findViewById(R.id.peopleRecycler);
        // The peopleSelection toggle switches to the people list, which must hold the 2 other
        // users and not Ann.
        messages.findViewById(R.id.peopleSelection).performClick();
        List<View> persons = rows(people);
        assertEquals(2, persons.size());
        assertTrue(texts(persons, R.id.peopleNameText).contains("Bob Smith"));
        View bobPerson = row(persons, R.id.peopleNameText, "Bob Smith");
        // In the same way, Bob's person row is rebound to Cid's position before Bob's first name
        // changes.
        people.getAdapter().bindViewHolder(people.getChildViewHolder(bobPerson), people.getChildAdapterPosition(row(persons, R.id.peopleNameText, "Cid Moss")));
        idle();
        users.child("bob@example,com").child("firstName").setValue("Robert");
        idle();
        // After the change, neither rebound row may go back to showing Bob's data.
        assertEquals("Cid Moss and 1 other", text(bob, R.id.peopleText));
        assertEquals("Cid Moss", text(bobPerson, R.id.peopleNameText));
        row(persons, R.id.peopleNameText, "Cid Moss").performClick();
        PeopleActivity person = next(messages, PeopleActivity.class);
        assertTrue(shows(person, "Cid"));
        assertTrue(shows(person, "Moss"));
        assertTrue(shows(person, "English"));
        // The stored password must not appear on the person screen.
        assertFalse(shows(person, "secret3"));
        person.findViewById(R.id.cancelPeopleActivity).performClick();
        // Cancel only finishes the person screen.
        assertTrue(person.isFinishing());
    }

    @Test
    public void withNoConversationTheEmptyStateShows() {
        MessagesActivity messages = messages("ann@example.com", "secret1");
        // With no conversations the placeholder is visible and the list is INVISIBLE rather than
        // GONE.
        assertEquals(View.VISIBLE, messages.findViewById(R.id.tempRecyclerView).getVisibility());
        assertEquals(View.INVISIBLE, messages.findViewById(R.id.messagesRecycler).getVisibility());
    }

    /**
     * Opens the new-conversation dialog from the menu, types the email into its only field and
     * confirms, then idles so the lookup and any write complete.
     */
    private static AlertDialog newConversation(MessagesActivity messages, String email) {
        shadowOf(messages).clickMenuItem(R.id.action_message_create_message);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void newConversationWithAKnownEmail() throws Exception {
        MessagesActivity messages = messages("ann@example.com", "secret1");
        newConversation(messages, "nobody@example.com");
        // An email with no user record must only show a toast.
        assertEquals("No such user found", ShadowToast.getTextOfLatestToast());

        newConversation(messages, "bob@example.com");
        // A known email creates the conversation keyed by the two emails joined with three
        // underscores, with Ann's first.
        MessageConversation created = read("Messages/ann@example.com___bob@example.com", MessageConversation.class);
        assertEquals("ann@example.com___bob@example.com", created.getConversationID());
        View row = rows((RecyclerView) messages.findViewById(R.id.messagesRecycler)).get(0);
        assertEquals("Bob Smith", text(row, R.id.peopleText));
        // A new conversation with no messages shows this placeholder text.
        assertEquals("No messages yet..", text(row, R.id.jistText));

        message("ann@example.com___bob@example.com", "00000000000000000001", "bob@example.com", "Text", "Hi", false);
        FirebaseDatabase.getInstance().getReference().child("Users").child("bob@example,com")
                .setValue(new Users("bob@example.com", null, "Bob", "Stone", "device", "English"));
        idle();
        assertEquals(1, read("Messages/ann@example.com___bob@example.com/conversations", Conversations.class).getMessages().size());
    }

    @Test
    public void ownProfileSavesOrCancels() {
        MessagesActivity messages = messages("ann@example.com", "secret1");
        shadowOf(messages).clickMenuItem(R.id.action_message_settings);
        ProfileActivity profile = next(messages, ProfileActivity.class);
        assertEquals("Lee", ((EditText) profile.findViewById(R.id.profileLastNameText)).getText().toString());
        ((EditText) profile.findViewById(R.id.profileLastNameText)).setText("Park");
        // Cancel finishes without writing, so the stored last name stays Lee.
        profile.findViewById(R.id.cancelProfile).performClick();
        assertTrue(profile.isFinishing());
        assertEquals("Lee", read("Users/ann@example.com", Users.class).getLastName());

        shadowOf(messages).clickMenuItem(R.id.action_message_settings);
        profile = next(messages, ProfileActivity.class);
        ((EditText) profile.findViewById(R.id.profileLastNameText)).setText("Park");
        ((EditText) profile.findViewById(R.id.profileNativeLanguageText)).setText("French");
        // Save writes the edited fields and keeps the first name, which was not touched.
        profile.findViewById(R.id.saveProfile).performClick();
        assertTrue(profile.isFinishing());
        Users saved = read("Users/ann@example.com", Users.class);
        assertEquals("Park", saved.getLastName());
        assertEquals("French", saved.getNativeLanguage());
        assertEquals("Ann", saved.getFirstName());
        // A person screen opened directly from an intent carrying Ann's userID must show the saved
        // values.
        PeopleActivity person = org.robolectric.Robolectric.buildActivity(PeopleActivity.class,
                new android.content.Intent().putExtra("userID", "ann@example.com")).setup().get();
        idle();
        assertTrue(shows(person, "Park"));
        assertTrue(shows(person, "French"));
    }

    @Test
    public void signOutAfterYesOnly() {
        prefs().edit().putString("Conversa_Username", "ann@example.com").putString("Conversa_Password", "secret1").commit();
        MessagesActivity messages = messages("ann@example.com", "secret1");
        shadowOf(messages).clickMenuItem(R.id.message_sign_out);
        // Pressing No on the sign-out dialog leaves the user signed in, the stored username in
        // place and the screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("ann@example.com", prefs().getString("Conversa_Username", null));
        assertFalse(messages.isFinishing());

        shadowOf(messages).clickMenuItem(R.id.message_sign_out);
        // Pressing Yes signs out, removes both stored credentials and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(prefs().getString("Conversa_Username", null));
        assertNull(prefs().getString("Conversa_Password", null));
        assertTrue(messages.isFinishing());
    }
}

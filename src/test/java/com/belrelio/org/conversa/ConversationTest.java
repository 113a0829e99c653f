/*
 * Runs three end-to-end flows through the real screens with the accounts of Ann, Bob and Cid. The
 * first sends and reads encrypted texts and checks read flags. The second shows image, audio and
 * video messages and plays the audio. The third covers the members screen and group naming. Each
 * test signs in, opens the conversations list and clicks a row to start a conversation. It then
 * checks both the rows on screen and the records read back from the database, calling idle() after
 * actions so queued listener callbacks run first.
 */
package com.belrelio.org.conversa;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationTest extends AppTest {

    @Before
    public void accounts() {
        people();
    }

    /** Opens the conversation whose row in the list shows the name. */
    private static MessageConversationsActivity open(MessagesActivity messages, String name) {
        // Lays out the list and clicks the row whose peopleText matches. It then starts the
        // activity that the click launched, checking its class.
        row(rows((RecyclerView) messages.findViewById(R.id.messagesRecycler)), R.id.peopleText, name).performClick();
        return next(messages, MessageConversationsActivity.class);
    }

    private static void send(MessageConversationsActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        // Lets the write's listener callbacks run so the new row exists before any assertion.
        idle();
    }

    @Test
    public void textsAreSentEncryptedShownDecryptedAndMarkedRead() throws Exception {
        // Only the node is created; the messages come from the send button.
        conversation("ann@example.com___bob@example.com");
        MessageConversationsActivity chat = open(messages("ann@example.com", "secret1"), "Bob Smith");
        send(chat, "Hello Bob");
        // The empty send must add nothing, so two rows follow, not three.
        send(chat, "");
        send(chat, "Second");
        List<View> rows = rows((RecyclerView) chat.findViewById(R.id.conversationRecycler));
        assertEquals(2, rows.size());
        // Ann's own messages use the right-aligned text view, in send order.
        assertEquals(2, texts(rows, R.id.msgRightText).size());
        assertEquals("Second", texts(rows, R.id.msgRightText).get(1));
        // Stored texts are encrypted, and the sender's own view leaves them unread.
        for (Message message : read("Messages/ann@example.com___bob@example.com/conversations", Conversations.class).getMessages().values()) {
            assertTrue(message.getMessageText().get("English").startsWith("!="));
            assertFalse(message.isRead());
        }

        // Closing Ann's screen detaches her listener before Bob signs in.
        chat.onDestroy();
        FirebaseAuth.getInstance().signOut();
        MessagesActivity list = messages("bob@example.com", "secret2");
        View row = rows((RecyclerView) list.findViewById(R.id.messagesRecycler)).get(0);
        // The list row's jistText shows the latest message, decrypted.
        assertEquals("Second", ((TextView) row.findViewById(R.id.jistText)).getText().toString());
        chat = open(list, "Ann Lee");
        rows = rows((RecyclerView) chat.findViewById(R.id.conversationRecycler));
        // For Bob both texts are left-aligned and decrypted, and opening the conversation has
        // marked each one read.
        assertEquals("[Hello Bob, Second]", texts(rows, R.id.msgLeftText).toString());
        for (Message message : read("Messages/ann@example.com___bob@example.com/conversations", Conversations.class).getMessages().values()) {
            assertTrue(message.isRead());
        }

        // Once closed, the conversation marks no later message read.
        chat.onDestroy();
        // A 20-character key like a push key; its first 16 characters encrypt the text. With Bob's
        // listener gone, the message stays unread.
        message("ann@example.com___bob@example.com", "00000000000000000009", "ann@example.com", "Text", "Later", false);
        assertFalse(read("Messages/ann@example.com___bob@example.com/conversations/messages/00000000000000000009", Message.class).isRead());
    }

    @Test
    public void imageAudioAndVideoMessagesShowAndAudioPlays() throws Exception {
        conversation("ann@example.com___bob@example.com");
        // Media messages store the URL unencrypted under the type name; keys 1 to 3 fix the row
        // order.
        message("ann@example.com___bob@example.com", "00000000000000000001", "bob@example.com", "Image", "https://media.example/a.png", true);
        message("ann@example.com___bob@example.com", "00000000000000000002", "bob@example.com", "Audio", "https://media.example/a.mp3", true);
        message("ann@example.com___bob@example.com", "00000000000000000003", "bob@example.com", "Video", "https://media.example/a.mp4", true);
        // Registers a 3000 ms duration for the audio URL so the media player can prepare it under
        // Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/a.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MessageConversationsActivity chat = open(messages("ann@example.com", "secret1"), "Bob Smith");
        RecyclerView list = chat.findViewById(R.id.conversationRecycler);
        List<View> rows = rows(list);

        LinearLayout image = rows.get(0).findViewById(R.id.containerLeftAlignedLayout);
        // An image row adds an ImageView as the layout's second child and hides the text view.
        assertTrue(image.getChildAt(1) instanceof ImageView);
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.msgLeftText).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.audioPlayerLeft).getVisibility());
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.playVideoLeft).getVisibility());

        rows.get(1).findViewById(R.id.playButtonLeft).performClick();
        CustomMessagesConversationAdapter.ViewHolderLeft audio =
                (CustomMessagesConversationAdapter.ViewHolderLeft) list.getChildViewHolder(rows.get(1));
        // Polls up to 200 times at 10 ms, two seconds in all, because preparation completes
        // asynchronously.
        for (int i = 0; i < 200 && !audio.mediaPlayer.isPlaying(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(audio.mediaPlayer.isPlaying());
        // The seek bar range equals the 3000 ms duration.
        assertEquals(3000, audio.seekAudio.getMax());

        // Binding the audio row again keeps one seek bar update every 100 ms, not one per bind.
        final int[] updates = {0};
        // A counting seek bar replaces the real one so progress updates can be counted.
        audio.seekAudio = new SeekBar(chat) {
            @Override
            public synchronized void setProgress(int progress) {
                updates[0]++;
            }
        };
        list.getAdapter().bindViewHolder(audio, 1);
        // Reset after the bind so only ticks in the next 100 ms count; two running updaters would
        // give 2.
        updates[0] = 0;
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, updates[0]);
    }

    @Test
    public void membersAndGroupName() throws Exception {
        // A two-person and a three-person conversation, with Ann in both.
        conversation("ann@example.com___bob@example.com");
        conversation("ann@example.com___bob@example.com___cid@example.com");
        MessagesActivity messages = messages("ann@example.com", "secret1");
        MessageConversationsActivity chat = open(messages, "Bob Smith");
        shadowOf(chat).clickMenuItem(R.id.action_members);
        ViewMembersActivity members = next(chat, ViewMembersActivity.class);
        assertEquals("[Bob Smith]", texts(rows((RecyclerView) members.findViewById(R.id.membersRecycler)), R.id.peopleNameText).toString());
        // The members list leaves out the signed-in user, and the rename box shows only for
        // groups.
        assertEquals(View.GONE, members.findViewById(R.id.changeGroupLayout).getVisibility());

        chat = open(messages, "Bob Smith and 1 other");
        shadowOf(chat).clickMenuItem(R.id.action_members);
        members = next(chat, ViewMembersActivity.class);
        assertEquals("[Bob Smith, Cid Moss]", texts(rows((RecyclerView) members.findViewById(R.id.membersRecycler)), R.id.peopleNameText).toString());
        assertEquals(View.VISIBLE, members.findViewById(R.id.changeGroupLayout).getVisibility());
        ((EditText) members.findViewById(R.id.groupNameText)).setText("Team");
        members.findViewById(R.id.saveGroupName).performClick();
        // Confirms the rename dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The name becomes a leading GroupName: segment, while the node path stays the member
        // emails.
        assertEquals("GroupName:Team___ann@example.com___bob@example.com___cid@example.com",
                read("Messages/ann@example.com___bob@example.com___cid@example.com", MessageConversation.class).getConversationID());

        message("ann@example.com___bob@example.com___cid@example.com", "00000000000000000001", "bob@example.com", "Text", "Hello all", true);
        message("ann@example.com___bob@example.com___cid@example.com", "00000000000000000002", "cid@example.com", "Text", "Hi", true);
        // The list now titles the group by its name.
        chat = open(messages("ann@example.com", "secret1"), "Team");
        send(chat, "Hi team");
        RecyclerView list = chat.findViewById(R.id.conversationRecycler);
        List<View> rows = rows(list);
        // Sender names appear for Bob's and Cid's messages only; Ann's own message adds no entry.
        assertEquals("[Bob Smith, Cid Moss]", texts(rows, R.id.convoUsername).toString());
        assertEquals(3, read("Messages/ann@example.com___bob@example.com___cid@example.com/conversations", Conversations.class).getMessages().size());
        // Bob's row, rebound to Cid's message, is not rewritten by Bob's record.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(rows.get(0)), 1);
        idle();
        FirebaseDatabase.getInstance().getReference().child("Users").child("bob@example,com").child("firstName").setValue("Robert");
        idle();
        // Still Cid's name, so the lookup from the earlier bind no longer writes to this row.
        assertEquals("Cid Moss", ((TextView) rows.get(0).findViewById(R.id.convoUsername)).getText().toString());
        shadowOf(chat).clickMenuItem(R.id.action_members);
        members = next(chat, ViewMembersActivity.class);
        // Member names come from the Users records, so the rename to Robert shows here.
        assertEquals("[Robert Smith, Cid Moss]", texts(rows((RecyclerView) members.findViewById(R.id.membersRecycler)), R.id.peopleNameText).toString());
    }
}

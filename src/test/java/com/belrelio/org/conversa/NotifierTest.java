/*
 * Checks the Notifier service, which starts while Ann's conversation list loads. It must post one
 * notification for an unread text from Bob and none for Ann's own unread text. A later change to
 * Bob's user record must post nothing more.
 */
package com.belrelio.org.conversa;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotifierTest extends AppTest {

    @Test
    public void aNewUnreadTextFromSomeoneElseIsNotifiedAnOwnOneIsNot() throws Exception {
        // This first instance is created before any data exists and is separate from the one built
        // below from the intent the app starts.
        Robolectric.buildService(Notifier.class).create();
        people();
        conversation("ann@example.com___bob@example.com");
        message("ann@example.com___bob@example.com", "00000000000000000001", "bob@example.com", "Text", "See you at noon", false);
        conversation("ann@example.com___cid@example.com");
        message("ann@example.com___cid@example.com", "00000000000000000002", "ann@example.com", "Text", "Mine", false);

        rows((RecyclerView) messages("ann@example.com", "secret1").findViewById(R.id.messagesRecycler));
        Intent started = null;
        // Polls up to 200 times at 10 ms, about 2 seconds, for a started service; if none comes,
        // started stays null and the test fails on the next line.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(Notifier.class.getName(), started.getComponent().getClassName());
        // Robolectric records startService without running it, so the service is built from that
        // intent and idled by hand.
        Robolectric.buildService(Notifier.class, started).create();
        idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("New message from Bob", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you at noon", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));

        // A change to Bob's record notifies nothing again.
        manager.cancelAll();
        FirebaseDatabase.getInstance().getReference().child("Users").child("bob@example,com").child("lastName").setValue("Smythe");
        idle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}

/*
 * Checks the two mails the messages screen sends. The menu export attaches the signed-in user's
 * conversations as a text file, and the feedback dialog mails a rating and a comment. A GreenMail
 * rule gives each test a fresh server. Each test waits for the mail to arrive before it reads the
 * parts.
 */
package com.belrelio.org.conversa;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The export and feedback mails, sent to a local SMTP server that src/test/hosts names for the code's host. */
public class MailTest extends AppTest {

    /**
     * Listens on port 587 at the loopback address and accepts mail without authentication.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    @Test
    public void exportMailsAllConversationsAsDataTxt() throws Exception {
        account("ann@example.com", "secret1", "Ann", "Lee", "English");
        account("bob@example.com", "secret2", "Bob", "Smith", "English");
        conversation("ann@example.com___bob@example.com");
        // One text message and one image message; the export is expected to write the image as
        // "Image uploaded" rather than as its link.
        message("ann@example.com___bob@example.com", "00000000000000000001", "ann@example.com", "Text", "Hello Bob", true);
        message("ann@example.com___bob@example.com", "00000000000000000002", "bob@example.com", "Image", "https://media.example/a.png", true);
        MessagesActivity messages = messages("ann@example.com", "secret1");
        shadowOf(messages).clickMenuItem(R.id.action_download);

        // Waits up to 10000 ms for one mail; false here means none arrived.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("ann@example.com", mail.getAllRecipients()[0].toString());
        // Part 1 is the attachment and part 0 the body. The attachment's file name is the full
        // path of data.txt in the app's files directory.
        BodyPart attachment = ((MimeMultipart) mail.getContent()).getBodyPart(1);
        assertEquals(new java.io.File(messages.getFilesDir(), "data.txt").getPath(), attachment.getFileName());
        String data = GreenMailUtil.getBody(attachment);
        assertTrue(data, data.contains("Conversation with ann@example.com bob@example.com :"));
        assertTrue(data, data.contains("ann@example.com: Hello Bob"));
        assertTrue(data, data.contains("bob@example.com: Image uploaded"));
    }

    @Test
    public void feedbackMailsRatingAndComment() throws Exception {
        account("ann@example.com", "secret1", "Ann", "Lee", "English");
        MessagesActivity messages = messages("ann@example.com", "secret1");
        shadowOf(messages).clickMenuItem(R.id.action_feedback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a LinearLayout whose first child is the rating bar and whose second
        // child is the comment field; the casts depend on that order.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((RatingBar) form.getChildAt(0)).setRating(4f);
        ((EditText) form.getChildAt(1)).setText("Great app");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("feedback@chatapp.example", mail.getAllRecipients()[0].toString());
        assertEquals("Feedback from ann@example.com", mail.getSubject());
        String body = GreenMailUtil.getBody(((MimeMultipart) mail.getContent()).getBodyPart(0));
        // A rating of 4f reads back as 4.0, and the comment is followed by a full stop.
        assertTrue(body, body.contains("The app was rated 4.0"));
        assertTrue(body, body.contains("Feedback: Great app."));
    }
}

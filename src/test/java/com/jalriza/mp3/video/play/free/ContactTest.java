/*
 * Drives the contact form from the main screen through AppTestBase helpers: startMain opens the
 * main screen, a menu click follows, and follow returns the ContactActivity that was started. One
 * test submits the empty form, then checks that every field shows the required-field error and
 * that no SweetAlertDialog appeared. The other test fills the form and waits for the dialog to
 * move from progress to success. It then looks for the message in the contact log file.
 */
package com.jalriza.mp3.video.play.free;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.jalriza.mp3.video.play.free.activities.ContactActivity;
import com.jalriza.mp3.video.play.free.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The contact form, opened from the main screen's "Contact us" menu item. */
public class ContactTest extends AppTestBase {

    /**
     * The three required fields, checked together in one loop.
     */
    private static final int[] FIELDS = {R.id.edittext_name, R.id.edittext_email, R.id.edittext_message};

    private static ContactActivity openContact() {
        MainActivity main = startMain();
        // clickMenuItem reports whether the click was handled, so a missing or changed menu item
        // fails here instead of at the cast.
        assertTrue(shadowOf(main).clickMenuItem(2));
        return (ContactActivity) follow(main);
    }

    private static boolean logHas(String text) {
        // Reads the whole log on each call. A log that doesn't exist counts as not containing the
        // text, while an IOException fails the test.
        File log = new File("target/standin/contact.log");
        try {
            return log.exists() && new String(Files.readAllBytes(log.toPath()), UTF_8).contains(text);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void emptyFormMarksEveryFieldAndSendsNothing() {
        ContactActivity contact = openContact();
        contact.findViewById(R.id.button_submit_message).performClick();
        for (int id : FIELDS) {
            assertEquals(contact.getString(R.string.required_field),
                    String.valueOf(((EditText) contact.findViewById(id)).getError()));
        }
        // Sending opens a SweetAlertDialog first; none was opened.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof SweetAlertDialog);
        }
    }

    @Test
    public void filledFormReachesServerAndDialogTurnsToSuccess() {
        ContactActivity contact = openContact();
        // A random UUID makes the message unique, so text that earlier runs left in the log can't
        // satisfy logHas.
        String message = "contact-test " + UUID.randomUUID();
        ((EditText) contact.findViewById(R.id.edittext_name)).setText("Ann Tester");
        ((EditText) contact.findViewById(R.id.edittext_email)).setText("ann@example.com");
        ((EditText) contact.findViewById(R.id.edittext_message)).setText(message);
        contact.findViewById(R.id.button_submit_message).performClick();

        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Right after the click the dialog shows progress. waitFor polls until the type changes,
        // and the new type must then be success rather than any other kind.
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, dialog.getAlerType());
        waitFor(() -> dialog.getAlerType() != SweetAlertDialog.PROGRESS_TYPE);
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, dialog.getAlerType());
        assertTrue(logHas(message));
    }
}

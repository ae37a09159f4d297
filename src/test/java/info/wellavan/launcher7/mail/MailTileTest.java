/*
 * Robolectric tests that set up a mail tile end to end against a live server: GreenMail serving
 * IMAP, or ExchangeStandIn, each holding three messages of which two are unread.
 * openMailTileSettings opens the settings from the home screen and answers the app picker, then
 * the test fills in the account. assertRefused tries a wrong password and expects a warning with
 * the activity still open. acceptAndPlaceTile tries the right password, waits for the activity to
 * finish and has the home screen place the tile. assertShows then polls until the tile shows the
 * unread count and the sender and subject of the later unread message.
 */
package info.wellavan.launcher7.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import exchangestandin.ExchangeStandIn;

import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.prefs.MailTileSettings;
import info.wellavan.launcher7.tiles.MailTile;

import jakarta.mail.Flags;

import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MailTileTest {

    @Rule
    public final Phone phone = new Phone();
    /**
     * Set by openMailTileSettings and used by acceptAndPlaceTile to hand the result back, so a
     * test must open the settings first.
     */
    ShadowActivity.IntentForResult request;

    /**
     * Ends the mail service client's threads so no checks or polls carry on after a test and its
     * server are gone.
     */
    @After
    public void stopPollers() {
        phone.app().getMailServiceClient().doKillAllThreads();
    }

    @Test
    public void imapAccountIsCheckedAndItsTileShowsTheUnreadMail() throws Exception {
        // Port 0 with dynamicPort takes a free port when the server starts; the test reads the
        // real port back for the port field.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        server.start();
        try {
            MailFolder inbox = server.getManagers().getImapHostManager().getInbox(server.setUser("joe@localhost", "joe", "secret"));
            inbox.appendMessage(GreenMailUtil.newMimeMessage("From: Ann <ann@localhost>\r\nSubject: Lunch\r\n\r\nAt noon?"), new Flags(), new Date());
            inbox.appendMessage(GreenMailUtil.newMimeMessage("From: Bob Jones <bob@localhost>\r\nSubject: Meeting moved\r\n\r\nTo 3pm."), new Flags(), new Date());
            // Carl's message is already seen, so the tile's count is 2. Bob's message, the later
            // unread one, is the one the tile shows.
            inbox.appendMessage(GreenMailUtil.newMimeMessage("From: Carl <carl@localhost>\r\nSubject: Old news\r\n\r\nSeen."), new Flags(Flags.Flag.SEEN), new Date());
            MailTileSettings settings = openMailTileSettings();
            type(settings, R.id.servername, "127.0.0.1");
            type(settings, R.id.serverport, Integer.toString(server.getImap().getPort()));
            type(settings, R.id.imapPath, "INBOX");
            type(settings, R.id.imapAccount, "joe");
            ((TextView) settings.findViewById(R.id.flipper)).performClick();

            assertRefused(settings, R.id.imapPassword);
            MailTile tile = acceptAndPlaceTile(settings, R.id.imapPassword);
            assertShows(tile, 2, "Bob Jones", "Meeting moved");
        } finally {
            server.stop();
        }
    }

    @Test
    public void exchangeAccountIsCheckedAndItsTileShowsTheUnreadMail() throws Exception {
        // The user is given as domain and name, matching the CORP domain and joe user typed below.
        ExchangeStandIn server = new ExchangeStandIn("CORP\\joe", "secret");
        try {
            server.addMessage("Ann", "Lunch", true);
            server.addMessage("Bob Jones", "Meeting moved", true);
            // The last argument marks a message unread, so again two of the three messages count.
            server.addMessage("Carl", "Old news", false);
            MailTileSettings settings = openMailTileSettings();
            TextView title = settings.findViewById(R.id.visualsroot).findViewById(R.id.tileTitle);
            ((Spinner) settings.findViewById(R.id.mailboxTypeSpinner)).setSelection(1); // Google
            // Running the main looper lets the spinner's selection callback fill in the Google
            // defaults before they are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("@gmail.com", ((TextView) settings.findViewById(R.id.imapAccount)).getText().toString());
            assertEquals(settings.getString(R.string.mailGMail), title.getText().toString());
            ((Spinner) settings.findViewById(R.id.mailboxTypeSpinner)).setSelection(3); // Exchange
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, settings.findViewById(R.id.exchangeSettings).getVisibility());
            assertEquals(View.GONE, settings.findViewById(R.id.imapSettings).getVisibility());
            type(settings, R.id.exchangeServer, "127.0.0.1");
            type(settings, R.id.serviceUrl, server.getServiceUrl());
            type(settings, R.id.exchangeDomain, "CORP");
            type(settings, R.id.exchangeUser, "joe");
            ((TextView) settings.findViewById(R.id.flipper)).performClick();

            assertRefused(settings, R.id.exchangePassword);
            MailTile tile = acceptAndPlaceTile(settings, R.id.exchangePassword);
            assertShows(tile, 2, "Bob Jones", "Meeting moved");
            // The title follows the last type chosen, Outlook for Exchange, not the Gmail title
            // set earlier.
            assertEquals(settings.getString(R.string.mailOutlook), tile.titleText);
        } finally {
            server.stop();
        }
    }

    /** Home menu → "add special tile" → Email (MainScreen's request 897), then picks the app the tile launches. */
    MailTileSettings openMailTileSettings() {
        // The component in the picker result that the test supplies below names this installed
        // app.
        phone.installApp("com.example.mailer", "Mailer");
        phone.startHome();
        request = phone.special("email", 897);
        MailTileSettings settings = Robolectric.buildActivity(MailTileSettings.class, request.intent).setup().get();
        settings.findViewById(R.id.mailtileapppicker).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("selectedItem", new ComponentName("com.example.mailer", "com.example.mailer.Main")));
        return settings;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void assertRefused(MailTileSettings settings, int passwordField) {
        type(settings, passwordField, "wrong");
        settings.findViewById(R.id.mailtilebutton).performClick();
        // The check first shows a progress dialog, so the test waits until the latest dialog is
        // some other alert, which is the warning.
        Phone.await("the warning", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.mailboxWarningMessage), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the warning leaves the settings open so the user can correct the password.
        assertFalse(settings.isFinishing());
    }

    /** Checks the right password, hands the result to MainScreen and returns the tile it placed. */
    MailTile acceptAndPlaceTile(MailTileSettings settings, int passwordField) {
        type(settings, passwordField, "secret");
        settings.findViewById(R.id.mailtilebutton).performClick();
        // The account check completes asynchronously, so the test polls until the activity
        // finishes.
        Phone.await("the account check", settings::isFinishing);
        return (MailTile) phone.added(request, settings);
    }

    static void assertShows(MailTile tile, int count, String sender, String subject) {
        // The mail details arrive after the tile is placed, so the test waits for the subject
        // before reading the private fields.
        Phone.await("mail details", () -> ReflectionHelpers.getField(tile, "mSubject") != null);
        assertEquals(count, tile.counter);
        assertEquals(sender, ReflectionHelpers.getField(tile, "mSender"));
        assertEquals(subject, ReflectionHelpers.getField(tile, "mSubject"));
        assertTrue("flips to the sender and subject", ReflectionHelpers.<Boolean>getField(tile, "mShouldFlip"));
    }
}

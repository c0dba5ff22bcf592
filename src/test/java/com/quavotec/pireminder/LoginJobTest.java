/*
 * Drives LoginRegisterActivity through e-mail code login, sign-up with code verification, password
 * reset, a rejected code and a Google sign-in result, using OnlineFixture's server and its mail
 * outbox. Codes are read back with lastCodeFor instead of being guessed. Each test opens the
 * screen with EXTRA_FORCE_LOGIN and works it through the type, tap and shown helpers on one shared
 * login field. Finished screens and server replies are awaited by polling with waitFor. Success is
 * judged by the login activity finishing and by the state left in PiReminderApp: the current user,
 * the session class and the stored rules and labels.
 */
package com.quavotec.pireminder;

import com.quavotec.pireminder.services.GuestFixture;
import static com.quavotec.pireminder.OnlineFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.quavotec.pireminder.activities.LoginRegisterActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.api.ApiHandler;
import app.api.ServerApi;
import host.PhoneHost;

/** Job 3: log in or sign up online on the login screen, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private PiReminderApp app;
    private OnlineFixture online;
    private Activity login;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        online = new OnlineFixture();
    }

    @After
    public void tearDown() {
        online.stop();
    }

    /**
     * EXTRA_FORCE_LOGIN is set on every open. The screen is built and set up in one step and kept
     * in the login field for the helpers below.
     */
    private void open() {
        login = Robolectric.buildActivity(LoginRegisterActivity.class,
                new Intent(app, LoginRegisterActivity.class).putExtra("EXTRA_FORCE_LOGIN", true)).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        login.findViewById(id).performClick();
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE read as not shown.
     */
    private boolean shown(int id) {
        return login.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // the Google client's failed connection (no Play services here) may toast at any time, so a toast is looked for
    private void waitForToast(String text) throws Exception {
        // Polls for a toast with exactly this text among all toasts shown, instead of only the
        // latest one.
        waitFor("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    @Test
    public void guestLogsInByMailedCodeAndKeepsTheirReminders() throws Exception {
        // the account already has a reminder and a label on the server
        String key = online.serverLogin("ann@mail.example").getString("apiKey");
        long dentist = online.serverRule(key, "Dentist", "ann@mail.example", "ann@mail.example", System.currentTimeMillis() + 7_200_000);
        long work = online.call("POST", "/labels", key, new JSONObject().put("name", "Work")).getLong("id");
        // the guest ("Use offline") made a reminder, then chose to log in
        PiReminderApp.setCurrentUser(app, GuestFixture.guest());
        PiReminderApp.session = new ApiHandler();
        Rule mine = OnlineFixture.localRule("Call mum", "me@me.com", "me@me.com", System.currentTimeMillis() + 3_600_000, 5L, 1L);
        open();

        tap(R.id.submit); // the first tap shows the e-mail-only form
        type(R.id.email, "ann@mail.example");
        tap(R.id.submit);
        waitFor("the code form", () -> shown(R.id.input_layout_resetcode));
        // The code is the one the server last mailed to this address.
        type(R.id.resetcode, online.server.lastCodeFor("ann@mail.example"));
        tap(R.id.submit);
        waitFor("the main screen", login::isFinishing);
        // the account's reminders and labels are stored
        waitFor("the account's reminder and label", () -> PiReminderApp.ruleDao.findByServerId(dentist) != null
                && PiReminderApp.labelDao.findByServerId(work) != null);
        assertEquals("Dentist", PiReminderApp.ruleDao.findByServerId(dentist).getName());
        assertEquals("Work", PiReminderApp.labelDao.findByServerId(work).getName());

        // Login hands over to MainActivity with FROM_LOGIN set to true.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FROM_LOGIN", false));
        User user = PiReminderApp.currentUser;
        assertEquals("ann@mail.example", user.getEmail());
        assertTrue(user.getApiKey().startsWith("key-"));
        // The session is switched from the guest's ApiHandler to ServerApi.
        assertTrue(PiReminderApp.session instanceof ServerApi);
        // the user survives a restart of the process
        app.onCreate();
        assertEquals("ann@mail.example", PiReminderApp.currentUser.getEmail());
        assertTrue(PiReminderApp.session instanceof ServerApi);
        // the guest's reminder now belongs to the user and waits for its upload (an empty server id reads as 0)
        Rule moved = PiReminderApp.ruleDao.findById(mine.getId());
        assertEquals("ann@mail.example", moved.getUserBy());
        assertEquals("ann@mail.example", moved.getUserFor());
        assertEquals(0L, (long) moved.getServerId());
        // sync is on for the user's account
        Account account = new Account("ann@mail.example", "syncaccount.example");
        assertTrue(Arrays.asList(AccountManager.get(app).getAccounts()).contains(account));
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.example.syncapp.datasync.provider"));
    }

    @Test
    public void signUpChecksTheFormThenVerifiesTheMailedCode() throws Exception {
        open();
        tap(R.id.changemode); // sign up
        assertTrue(shown(R.id.input_layout_name));
        type(R.id.name, "Ben");
        type(R.id.email, "ben@mail.example");
        // A five-character password is rejected on the phone with the validation_password_count
        // toast, and no mail is sent. The six-character "123456" is then accepted.
        type(R.id.password, "12345");
        tap(R.id.submit);
        assertEquals(app.getString(R.string.validation_password_count), ShadowToast.getTextOfLatestToast());
        assertTrue(online.server.outbox().isEmpty());

        type(R.id.password, "123456");
        tap(R.id.submit);
        waitFor("the verify form", () -> shown(R.id.input_layout_resetcode));
        // The verify form keeps the e-mail that was typed for sign-up.
        assertEquals("ben@mail.example", ((EditText) login.findViewById(R.id.email)).getText().toString());
        String code = online.server.lastCodeFor("ben@mail.example");
        assertNotNull(code);

        type(R.id.resetcode, "000");
        tap(R.id.submit); // a short code never leaves the phone
        // The too-short "000" gets the validation_code toast.
        assertEquals(app.getString(R.string.validation_code), ShadowToast.getTextOfLatestToast());
        type(R.id.resetcode, code);
        tap(R.id.submit);
        waitFor("the main screen", login::isFinishing);
        assertEquals("ben@mail.example", PiReminderApp.currentUser.getEmail());
        assertEquals("Ben", PiReminderApp.currentUser.getFirstName());
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        online.serverLogin("cy@mail.example");
        open();
        tap(R.id.forgotpassword);
        type(R.id.email, "nobody@mail.example");
        tap(R.id.submit);
        waitForToast("No account for this e-mail");

        type(R.id.email, "cy@mail.example");
        tap(R.id.submit);
        waitFor("the reset form", () -> shown(R.id.input_layout_newpassword));
        type(R.id.resetcode, online.server.lastCodeFor("cy@mail.example"));
        type(R.id.newpassword, "secret7");
        tap(R.id.submit);
        waitForToast(app.getString(R.string.text_reset_success));
        // After a successful reset, the new-password field hides and the screen stays open for a
        // normal login.
        assertFalse(shown(R.id.input_layout_newpassword));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aWrongCodeKeepsTheUserOnTheLoginScreen() throws Exception {
        open();
        tap(R.id.submit);
        type(R.id.email, "dee@mail.example");
        tap(R.id.submit);
        waitFor("the code form", () -> shown(R.id.input_layout_resetcode));
        // Picks a code sure to differ from the mailed one: "111111" when the mailed code is
        // "999999", otherwise "999999".
        type(R.id.resetcode, "999999".equals(online.server.lastCodeFor("dee@mail.example")) ? "111111" : "999999");
        tap(R.id.submit);
        waitForToast("Wrong code");
        assertFalse(login.isFinishing());
        // A rejected code leaves no user logged in.
        assertFalse(PiReminderApp.isLoggedIn());
    }

    @Test
    public void googleSignInTradesItsCodeForATokenAndLogsIn() throws Exception {
        open();
        ((ViewGroup) login.findViewById(R.id.btn_sign_in)).getChildAt(0).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // what Google's sign-in screen hands back
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("email", "gus@mail.example")
                .put("displayName", "Gus").put("serverAuthCode", "auth-code-1").put("obfuscatedIdentifier", "g1")
                .put("expirationTime", Long.MAX_VALUE / 2000).put("grantedScopes", new JSONArray()).toString());
        // Returns RESULT_OK with the account and a success status under the extras keys that the
        // sign-in library reads back.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        waitFor("the main screen", login::isFinishing);
        assertEquals("gus@mail.example", PiReminderApp.currentUser.getEmail());
        assertEquals("Gus", PiReminderApp.currentUser.getFirstName());
        assertTrue(PiReminderApp.isLoggedIn());
    }
}

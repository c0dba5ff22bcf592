/*
 * Profile and public-page tests against a local server run by DeviceFake. setUp registers BOB on
 * the server only and logs ANN into the app, so each test runs as ANN and reaches BOB through
 * bobKey and bobId. Because Robolectric does not launch the activities an activity starts, the
 * tests take each started intent with getNextStartedActivity and build the next screen by hand.
 * Server answers arrive asynchronously and are polled with DeviceFake.waitFor. tearDown stops the
 * server after each test.
 */
package com.quavotec.pireminder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import app.calendar.DeviceFake;
import host.PhoneHost;

/** Job 17: a user's profile with their reminders (copying one), one's own profile edit, and the public reminders. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {
    /**
     * These addresses serve both as login names and as the user_for target of rules.
     */
    private static final String ANN = "ann@mail.example";
    private static final String BOB = "bob@mail.example";
    private PiReminderApp app;
    /**
     * The API key from BOB's server login, used as the credential for calls made as BOB.
     */
    private String bobKey;
    /**
     * BOB's server id, put into profile links.
     */
    private long bobId;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        // The order matters: providers start first, then the fake is reset and its server started,
        // and only then can the logins reach it.
        PhoneHost.startProviders(app);
        DeviceFake.reset();
        DeviceFake.startServer();
        JSONObject bob = DeviceFake.serverLogin(BOB, "Bob");
        bobKey = bob.getString("apiKey");
        bobId = bob.getLong("serverId");
        // Logs ANN into the app itself, which makes ANN the current user of every test.
        DeviceFake.appLogin(app, ANN, "Ann");
    }

    @After
    public void tearDown() {
        DeviceFake.stopServer();
    }

    /**
     * Posts a datetime/alarm rule as BOB for forEmail and returns its server id. The rule is due
     * inHours from now; for example, 2 gives now + 7,200,000 ms, sent as a millisecond string.
     */
    private long bobsRule(String name, String forEmail, long inHours) throws Exception {
        return DeviceFake.call("POST", "/rules", bobKey, new JSONObject().put("name", name).put("user_by", BOB)
                .put("user_for", forEmail).put("event_name", "d").put("event_type", "datetime")
                .put("event_value", String.valueOf(System.currentTimeMillis() + inHours * 3600_000L))
                .put("task_name", "d").put("task_type", "alarm").put("task_value", name)).getLong("id");
    }

    /**
     * Lays the list out at 480 by 4000 pixels and drains the main looper, then returns the holder
     * at position n. The holder is null if that row was not laid out.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int n) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(n);
    }

    /**
     * Reads the rule_name text of row n. This fails with a NullPointerException if the row is not
     * bound.
     */
    private static String ruleName(RecyclerView list, int n) {
        return ((TextView) row(list, n).itemView.findViewById(R.id.rule_name)).getText().toString();
    }

    @Test
    public void aProfileShowsTheUsersRemindersAndOneCanBeCopied() throws Exception {
        long lunch = bobsRule("Lunch with Ann", ANN, 2);
        bobsRule("Book tickets", ANN, 5);
        // a shared profile link opens the profile screen
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://sampleapp.example/profile/" + bobId + "/bob"))).setup();
        // Lets the splash screen's routing run, so that the profile start is queued.
        ShadowLooper.idleMainLooper();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), link.getComponent().getClassName());
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class, link).setup().get();
        TextView name = profile.findViewById(R.id.profile_name);
        // The name is filled in only after the server answers, so it is polled.
        assertTrue(DeviceFake.waitFor(() -> "Bob".equals(name.getText().toString())));
        RecyclerView list = profile.findViewById(R.id.rule_list);
        // Exactly BOB's two rules for ANN are expected.
        assertTrue(DeviceFake.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        assertEquals("Lunch with Ann", ruleName(list, 0));

        // Taps the copy control of the first row. The copy is then expected in the local store
        // under the original rule's server id.
        row(list, 0).itemView.findViewById(R.id.rule_swipe_copy).performClick();
        assertTrue(DeviceFake.waitFor(() -> PiReminderApp.ruleDao.findByServerId(lunch) != null));
        Rule copy = PiReminderApp.ruleDao.findByServerId(lunch);
        assertEquals(ANN, copy.getUserFor());
        // The copied rule is marked with the custom attribute "copied" set to "1".
        assertEquals("1", copy.getCustomAttributes().get("copied"));
    }

    @Test
    public void aUsernameLinkOpensThatUsersProfileWithTheirReminders() throws Exception {
        bobsRule("Lunch with Ann", ANN, 2);
        // Gives BOB a username on the server, so that a link whose path is only that name can find
        // him.
        DeviceFake.call("PUT", "/users/settings", bobKey, new JSONObject().put("username", "bob.b"));
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://sampleapp.example/bob.b"))).setup();
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView name = profile.findViewById(R.id.profile_name);
        assertTrue(DeviceFake.waitFor(() -> "Bob".equals(name.getText().toString())));
        assertTrue(DeviceFake.waitFor(() -> {
            RecyclerView list = profile.findViewById(R.id.rule_list); // made again once the user is known
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        }));
    }

    @Test
    public void aProfileLinkOpenedWhileLoggedOutOpensAfterLogin() throws Exception {
        // ANN's user is kept so it can be restored later. A blank User stands for the logged-out
        // state.
        User ann = PiReminderApp.currentUser;
        PiReminderApp.currentUser = new User(); // as after a logout
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://sampleapp.example/profile/" + bobId))).setup();
        Robolectric.buildActivity(UserProfileActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Without a logged-in user, the profile screen sends the user to login instead of loading
        // the profile.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), login.getComponent().getClassName());

        PiReminderApp.currentUser = ann; // logged in on the login screen
        Robolectric.buildActivity(LoginRegisterActivity.class, login).setup();
        // After login, the main screen reopens the saved link through SplashActivity, which is
        // checked next.
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), link.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView name = profile.findViewById(R.id.profile_name);
        assertTrue(DeviceFake.waitFor(() -> "Bob".equals(name.getText().toString())));
    }

    @Test
    public void aLinkToAUsernameThatNoOneHasSaysSo() throws Exception {
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://sampleapp.example/no.such.person"))).setup();
        Robolectric.buildActivity(UserProfileActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // An unknown username ends in a toast, which is polled until it appears.
        assertTrue(DeviceFake.waitFor(() -> "No such user".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void editingOnesOwnProfileSavesItOnTheServerAndShowsIt() throws Exception {
        // Built without a link intent, the profile screen shows the current user, as the next
        // assertion checks.
        ActivityController<UserProfileActivity> c = Robolectric.buildActivity(UserProfileActivity.class).setup();
        UserProfileActivity profile = c.get();
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        profile.findViewById(R.id.btn_edit).performClick();
        // The editor is started for a result, so the profile can later be given RESULT_OK.
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(EditUserProfileActivity.class.getName(), edit.getComponent().getClassName());

        Activity editor = Robolectric.buildActivity(EditUserProfileActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.profile_name)).setText("Annie");
        ((EditText) editor.findViewById(R.id.profile_status)).setText("Out of office");
        editor.findViewById(R.id.btn_save).performClick();
        // Saving finishes the editor only after the server call, so isFinishing is polled.
        assertTrue(DeviceFake.waitFor(editor::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // the user's own record changed: other users see the new name and status
        JSONObject ann = DeviceFake.call("GET", "/users/" + PiReminderApp.currentUser.getServerId(), bobKey, null)
                .getJSONObject("data").getJSONObject("user");
        // The server record is read with BOB's key, so this shows what other users see.
        assertEquals("Annie", ann.getString("firstName"));
        assertEquals("Out of office", ann.getString("status"));

        // Hands the editor's result back to the profile by hand. The profile then shows the new
        // name, and the stored current user carries it too.
        shadowOf(profile).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Annie", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Annie", PiReminderApp.loadCurrentUser(app).getFirstName());
    }

    @Test
    public void thePublicPageListsPublicRemindersAndSearchesThem() throws Exception {
        // BOB's rule for himself is not public, so the public page later shows exactly one item.
        bobsRule("Private thing", BOB, 4);
        // the empty Public page's button writes a public reminder
        Activity empty = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://sampleapp.example/public"))).setup().get();
        // The button on the empty Public page opens AddRuleActivity, which is built from the
        // captured intent.
        empty.findViewById(R.id.no_alerts_button).performClick();
        Activity editor = Robolectric.buildActivity(AddRuleActivity.class, shadowOf(empty).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.rule_name)).setText("Town hall meeting");
        shadowOf(editor).clickMenuItem(1); // save
        // The save has reached the server once one of ANN's local rules has a positive server id.
        assertTrue(DeviceFake.waitFor(() -> PiReminderApp.ruleDao.findByUserFor(ANN).stream()
                .anyMatch(r -> r.getServerId() != null && r.getServerId() > 0)));

        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://sampleapp.example/public"))).setup().get();
        RecyclerView list = main.findViewById(R.id.rule_list);
        assertNotNull(list);
        // Only the reminder written above should be listed, so exactly one item is expected.
        assertTrue(DeviceFake.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        assertEquals("Town hall meeting", ruleName(list, 0));

        // a search (the app sends its text as the name query and as the author's name)
        Activity search = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://sampleapp.example/public?q=town"))).setup().get();
        RecyclerView found = search.findViewById(R.id.rule_list);
        assertTrue(DeviceFake.waitFor(() -> found.getAdapter() != null && found.getAdapter().getItemCount() >= 1));
        // Gives a possible second answer time to arrive before the rows are read.
        DeviceFake.settle(500);
        // (the link's search may be answered twice: the page loads it, then its search box sets it again)
        for (int i = 0; i < found.getAdapter().getItemCount(); i++) assertEquals("Town hall meeting", ruleName(found, i));
    }
}

/*
 * Robolectric tests of sharing a reminder or a user profile. Each test starts from GuestFixture's
 * offline app. It saves rules through PiReminderApp and drains WorkQueue so that the queued
 * service work has finished. It then opens a screen, starts a share, and picks an entry from the
 * options dialog. The assertions read the send intent that the chooser wraps, or the login screen
 * started when no account is set.
 */
package share;

import com.quavotec.pireminder.services.GuestFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.activities.LoginRegisterActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.activities.UserProfileActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.tasks.AlarmTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.ServerApi;
import app.support.RuleActions;
import host.WorkQueue;

/** Job 24: sharing a reminder or a profile by link, and the invite paths. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    /**
     * Replaced in each test by the app that setUp returns, so state from one test does not carry
     * into the next.
     */
    private PiReminderApp app;

    @Before
    public void setUp() throws Exception {
        app = GuestFixture.useOffline();
    }

    /**
     * Saves an alarm rule due in one hour with the given social value, then runs the queued work.
     * It reads the rule back as the first result of an unfiltered, sorted query, which is the
     * saved rule only while the store holds no other rules.
     */
    private Rule savedRule(String name, int social) throws Exception {
        Rule rule = new Rule(name, "me@me.com", "me@me.com");
        rule.setEvent(new DateTimeEvent(System.currentTimeMillis() + 3600_000L));
        rule.setTask(new AlarmTask());
        rule.getTask().setValue("at noon");
        rule.setSocial(social);
        PiReminderApp.saveRuleWithAction(app, rule, "SAVE_BOTH");
        // Runs the work the save enqueued, and any work that work enqueues, before the store is
        // queried.
        WorkQueue.runAll();
        return PiReminderApp.ruleDao.findFilteredSorted(new HashMap<String, String>(), true).get(0);
    }

    /** Picks an entry of the share options dialog and returns the share intent the chooser was given. */
    private Intent pick(int option) {
        // The latest dialog must be the options list, so callers reset ShadowDialog after any
        // screen setup that might show its own dialog.
        ShadowAlertDialog options = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Invite others", options.getItems()[0].toString());
        assertEquals("Share link", options.getItems()[1].toString()); // a reminder's or a profile's
        options.clickOnItem(option);
        // Lets the click's handling run on the main looper before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser does not carry the share text itself; the actual send intent sits under
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theReminderScreenSharesAPublicReminderByLink() throws Exception {
        Rule rule = savedRule("Dentist", 1);
        Intent view = new Intent(app, AlarmDialogActivity.class).putExtra("rule", rule).putExtra("EXTRA_IS_ALARM", false);
        Activity screen = Robolectric.buildActivity(AlarmDialogActivity.class, view).setup().get();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btn_share).performClick();

        Intent send = pick(1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Dentist", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text may have words before the link, so parsing starts where the link begins. Its
        // link query parameter holds the target address, whose path ends in the lower-cased name,
        // as in "Dentist" becoming "/dentist".
        Uri link = Uri.parse(text.substring(text.indexOf("https://links.sampleapp.example")));
        Uri target = Uri.parse(link.getQueryParameter("link"));
        assertEquals("/reminders/" + rule.getServerId() + "/dentist", target.getPath());
        assertTrue(target.getQueryParameter("tz") != null);
    }

    @Test
    public void aPrivateReminderIsMadeSharableBeforeTheOptions() throws Exception {
        Rule rule = savedRule("Team lunch", 0);
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        // Drops any dialog opened while MainActivity started, so that getLatestDialog returns the
        // one shareRule shows.
        ShadowDialog.reset();

        ShareHelper.shareRule(main, rule);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming queues the change, so the work must run before the stored social value is
        // checked.
        WorkQueue.runAll();

        // A rule saved with social 0 is stored with 3 once it has been made sharable.
        assertEquals(3, PiReminderApp.ruleDao.findById(rule.getId()).getSocial());
        Intent send = pick(1);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("https://links.sampleapp.example"));
    }

    @Test
    public void aReminderWithItsOwnShareTextIsSharedWithItsLink() throws Exception {
        Rule rule = savedRule("Book club", 1);
        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("share_text", "Join us");
        // The attributes are set only on this in-memory rule object, which is then passed to
        // shareRule; its share_text becomes the prefix of the text.
        rule.setCustomAttributes(attrs);
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset();

        ShareHelper.shareRule(main, rule);
        String text = pick(1).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Join us https://links.sampleapp.example"));
    }

    @Test
    public void sharingWithoutAnAccountAsksForALogin() throws Exception {
        Rule rule = savedRule("Gym", 1);
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        // Empties the started-activity list so the login check below cannot pick up an activity
        // started while MainActivity was set up.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // An empty API key stands for a user without an account.
        PiReminderApp.currentUser.setApiKey("");

        ArrayList<String> emails = new ArrayList<>();
        emails.add("ann@mail.example");
        RuleActions.shareRule(main, rule, emails, null);

        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginRegisterActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getBooleanExtra("EXTRA_FORCE_LOGIN", false));
        assertEquals(124, login.requestCode);
    }

    @Test
    public void aProfileIsSharedWithItsStatusOrASubscribeLine() throws Exception {
        PiReminderApp.session = new ServerApi();
        User ann = new User();
        ann.setServerId(7);
        ann.setEmail("ann@mail.example");
        ann.setUsername("ann");
        ann.setFirstName("Ann");
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class).putExtra("user", ann)).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset();

        // Ann has no status, so the text opens with the subscribed line built from her first name,
        // and her encoded profile address appears inside the link.
        profile.findViewById(R.id.btn_share).performClick();
        Intent send = pick(1);
        assertEquals("Ann", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(app.getString(R.string.text_subscribed_to, "Ann") + " https://links.sampleapp.example"));
        assertTrue(text, text.contains(Uri.encode("https://sampleapp.example/ann")));

        ann.setStatus("Out on the river");
        ShareHelper.shareUserProfile(profile, ann);
        ShadowLooper.idleMainLooper();
        text = ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Out on the river https://links.sampleapp.example"));
        // The second share starts exactly one activity, the chooser read just above.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

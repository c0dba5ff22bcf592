/*
 * Exercises, under Robolectric, who may send reminders to the logged-in user: the permissions page
 * reached by a deep link, and the allow/discard dialog that a sync opens for reminders from a
 * sender not yet allowed. Before each test, the providers start, DeviceFake is reset and its
 * server started, BOB logs in on the server only and ANN logs in on the app. So calls made with
 * bobKey act as the other user, while the app acts as ANN. Server state is read through
 * DeviceFake.call and local state through ruleDao, with asynchronous work awaited by
 * DeviceFake.waitFor polls.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.activities.PermissionDialogActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calendar.DeviceFake;
import app.support.AppPrefs;
import app.support.SyncManager;
import host.PhoneHost;

/** Job 15: who may send you reminders (the permissions page) and the allow/block dialog for incoming ones. */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobTest {
    /**
     * The two accounts: ANN is the user logged in on the app, and BOB exists only on the server
     * and acts through bobKey.
     */
    private static final String ANN = "ann@mail.example";
    private static final String BOB = "bob@mail.example";
    private PiReminderApp app;
    private String bobKey;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        DeviceFake.reset();
        DeviceFake.startServer();
        SyncManager.rulesSyncing = false; // a sync of an earlier test may not have ended
        // BOB's server session key, used for the rules he creates and for reading his own
        // permissions list.
        bobKey = DeviceFake.serverLogin(BOB, "Bob").getString("apiKey");
        DeviceFake.appLogin(app, ANN, "Ann");
    }

    @After
    public void tearDown() {
        DeviceFake.stopServer();
    }

    /**
     * Builds the body for POST /rules: a datetime event one hour (3600_000 ms) from now, sent as a
     * string of epoch millis, plus an alarm task whose value repeats the rule name. The by and
     * forEmail arguments decide who made the rule and who it is for.
     */
    private static JSONObject ruleBody(String name, String by, String forEmail) throws Exception {
        return new JSONObject().put("name", name).put("user_by", by).put("user_for", forEmail)
                .put("event_name", "d").put("event_type", "datetime").put("event_value", String.valueOf(System.currentTimeMillis() + 3600_000L))
                .put("task_name", "d").put("task_type", "alarm").put("task_value", name);
    }

    /**
     * BOB's permissions as the server lists them for his key, used to see whether ANN's "always
     * allow" reached the server.
     */
    private JSONArray bobsPermissions() throws Exception {
        return DeviceFake.call("GET", "/permissions", bobKey, null).getJSONArray("data");
    }

    @Test
    public void thePermissionsPageListsWhoMaySendAndTogglesThemOnTheServer() throws Exception {
        // Ann shared a reminder with Bob: Bob is on Ann's list, allowed
        String annKey = PiReminderApp.currentUser.getApiKey();
        // ANN creates a rule for herself and shares it with BOB's address, which is what puts BOB
        // on her permissions list.
        long rule = DeviceFake.call("POST", "/rules", annKey, ruleBody("Team lunch", ANN, ANN)).getLong("id");
        DeviceFake.call("POST", "/rules/" + rule + "/share", annKey, new JSONObject().put("emails", new JSONArray().put(BOB)));

        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://sampleapp.example/permissions"))).setup().get();
        ListView list = main.findViewById(R.id.permission_list);
        // Waits for both one adapter item and one laid-out child, because getChildAt(0) below
        // returns null until the row view exists.
        assertTrue(DeviceFake.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.user_for_text)).getText().toString());
        Switch toggle = row.findViewById(R.id.toggle_status);
        assertTrue(toggle.isChecked());

        // Switching off must reach the server. The wait passes only when the stored status reads
        // 0, because statusOnServer gives -1 while the call fails.
        toggle.performClick();
        assertTrue(DeviceFake.waitFor(() -> statusOnServer(annKey) == 0));
        assertFalse(toggle.isChecked());

        // the server cannot be reached: the switch goes back
        DeviceFake.server.stop();
        // With the server stopped, the switch first flips on at once (the line after this one),
        // then must fall back to off once the request fails.
        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertTrue(DeviceFake.waitFor(() -> !toggle.isChecked()));
    }

    /**
     * Reads the status of the first entry in ANN's permissions list. Any failure, such as an
     * unreachable server or an empty list that makes getJSONObject(0) throw, returns -1, which
     * never equals 0 or 1.
     */
    private int statusOnServer(String annKey) {
        try {
            return DeviceFake.call("GET", "/permissions", annKey, null).getJSONArray("data").getJSONObject(0).getInt("status");
        } catch (Exception e) {
            return -1;
        }
    }

    /** Ann's phone syncs as pull to refresh does; answers the permission dialog the sync opened, or null. */
    private Activity syncAsking() throws Exception {
        // The last-sync timestamp changing marks the end of the sync, since syncAll returns before
        // its work finishes.
        long before = AppPrefs.getSyncLastUpdated(app);
        SyncManager.syncAll(app, true, false);
        assertTrue(DeviceFake.waitFor(() -> AppPrefs.getSyncLastUpdated(app) != before));
        // Takes the next activity the application was asked to start, so an intent left over from
        // earlier steps would be consumed here.
        Intent ask = shadowOf(app).getNextStartedActivity();
        return ask == null ? null : Robolectric.buildActivity(PermissionDialogActivity.class, ask).setup().get();
    }

    @Test
    public void aReminderFromSomeoneNotAllowedAsksFirstAndAlwaysAllowLetsHisNextOnesIn() throws Exception {
        long first = DeviceFake.call("POST", "/rules", bobKey, ruleBody("Feed cat", BOB, ANN)).getLong("id");

        // BOB's rule for ANN has no permission behind it yet, so the sync must open the dialog
        // instead of storing the rule.
        Activity dialog = syncAsking();
        String asked = ((TextView) dialog.findViewById(R.id.tv_permission)).getText().toString();
        assertTrue(asked, asked.startsWith("Allow this reminder: Feed cat on "));
        // The rule stays off the phone until the dialog is answered.
        assertNull(PiReminderApp.ruleDao.findByServerId(first));
        ((CheckBox) dialog.findViewById(R.id.add_permission)).setChecked(true);
        // Ticking the add_permission box together with Allow both stores this rule and adds a
        // lasting permission. The next two waits check each effect.
        dialog.findViewById(R.id.btn_permission_allow).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(DeviceFake.waitFor(() -> PiReminderApp.ruleDao.findByServerId(first) != null));
        assertTrue(DeviceFake.waitFor(() -> {
            try {
                return bobsPermissions().length() == 1;
            } catch (Exception e) {
                return false;
            }
        }));
        // The new permission, seen from BOB's side, names ANN as the one it is for.
        assertEquals(ANN, bobsPermissions().getJSONObject(0).getJSONObject("userFor").getString("email"));

        // Ann always allows Bob now: his next reminder comes in unasked
        long second = DeviceFake.call("POST", "/rules", bobKey, ruleBody("Water plants", BOB, ANN)).getLong("id");
        // A null result means the sync started no activity, so the second rule was let in without
        // asking.
        assertNull(syncAsking());
        assertTrue(DeviceFake.waitFor(() -> PiReminderApp.ruleDao.findByServerId(second) != null));
    }

    @Test
    public void discardingDropsAnnsCopiesOfEveryListedReminderAndBobKeepsHis() throws Exception {
        // Two pending rules from BOB, to show that Discard acts on every rule the dialog lists and
        // not only the first.
        long first = DeviceFake.call("POST", "/rules", bobKey, ruleBody("Feed cat", BOB, ANN)).getLong("id");
        long second = DeviceFake.call("POST", "/rules", bobKey, ruleBody("Water plants", BOB, ANN)).getLong("id");

        Activity dialog = syncAsking();
        dialog.findViewById(R.id.btn_permission_discard).performClick();
        assertTrue(dialog.isFinishing());
        String annKey = PiReminderApp.currentUser.getApiKey();
        assertTrue(DeviceFake.waitFor(() -> {
            try {
                // ANN's server-side rule list must empty out once her copies are dropped.
                return DeviceFake.call("GET", "/rules", annKey, null).getJSONArray("rules").length() == 0;
            } catch (Exception e) {
                return false;
            }
        }));
        // BOB's own rules must still exist: an "error" flag of false means the server still finds
        // them.
        assertFalse(DeviceFake.call("GET", "/rules/" + first, bobKey, null).getBoolean("error"));
        assertFalse(DeviceFake.call("GET", "/rules/" + second, bobKey, null).getBoolean("error"));
        assertNull(PiReminderApp.ruleDao.findByServerId(first));
        assertNull(PiReminderApp.ruleDao.findByServerId(second));
    }
}

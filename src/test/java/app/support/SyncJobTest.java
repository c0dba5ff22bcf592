/*
 * Robolectric tests run the app's sync against a local backend that OnlineFixture serves, and
 * check what each side holds afterwards. Each test logs a user in and seeds rules or labels,
 * either on the server through HTTP calls or on the phone through the static PiReminderApp DAOs.
 * The two full-sync tests run SyncAdapter or SyncManager.syncAll, then poll with waitFor and drain
 * WorkQueue until the merge and the background saves are done. The two merge tests call syncLabels
 * or syncRules directly with a hand-built server answer and read back the save Intents the merge
 * queued. The last test checks when syncAll skips a run, and how a refused request ends one,
 * through the shared SyncManager.rulesSyncing flag and the last-sync time in AppPrefs.
 */
package app.support;

import host.WorkQueue;
import static com.quavotec.pireminder.OnlineFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.google.gson.Gson;
import com.quavotec.pireminder.OnlineFixture;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.activities.PermissionDialogActivity;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.services.AlarmService;
import com.quavotec.pireminder.services.LabelSaveService;
import com.quavotec.pireminder.services.RuleSaveService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.api.ApiHandler;
import app.api.ServerApi;
import app.rules.adapter.SyncAdapter;
import host.PhoneHost;

/** Job 10: sync with the backend (the sync adapter's run of SyncManager.syncAll), against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    /**
     * One hour in milliseconds, added to System.currentTimeMillis so that every seeded reminder
     * lies in the future and gets an alarm.
     */
    private static final long HOUR = 3_600_000;
    private PiReminderApp app;
    private OnlineFixture online;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        // A fresh fixture for each test, stopped again in tearDown.
        online = new OnlineFixture();
    }

    @After
    public void tearDown() {
        online.stop();
    }

    /**
     * Lists the names of the rules the server returns for this API key through GET /rules. Any
     * failure of the call or of the JSON becomes an AssertionError, so the waitFor condition can
     * call it without handling checked exceptions.
     */
    private List<String> serverNames(String key) {
        List<String> names = new ArrayList<>();
        try {
            JSONArray rules = online.call("GET", "/rules", key, null).getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) names.add(rules.getJSONObject(i).getString("name"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return names;
    }

    @Test
    public void theSyncAdapterMergesRulesBothWaysAndSetsTheirAlarms() throws Exception {
        User ann = online.appLogin(app, "ann@mail.example");
        String me = ann.getEmail(), key = ann.getApiKey();
        long now = System.currentTimeMillis();
        // Seeds three cases: Dentist exists only on the server, two hours ahead.
        long dentist = online.serverRule(key, "Dentist", me, me, now + 2 * HOUR);
        // Buy milk exists only on the phone, with a null server id, so the sync has to upload it.
        Rule milk = OnlineFixture.localRule("Buy milk", me, me, now + 4 * HOUR, null, now);
        // Old carries server id 999, which the server never lists, so the full sync should drop it
        // locally, as checked below.
        OnlineFixture.localRule("Old", me, me, now + HOUR, 999L, 1L);
        // (a newer local copy would go up in a batch of its own, on a thread of its own beside the new rule's: the
        // shared HTTP client's headers race between such threads; anIncrementalSync... covers the newer side)

        new SyncAdapter(app, true).onPerformSync(new Account(me, "syncaccount.example"), Bundle.EMPTY,
                "com.example.syncapp.datasync.provider", null, new SyncResult());
        // A positive last-sync time shows that the merge has run, but the saves it queued may
        // still be pending.
        waitFor("the merge", () -> AppPrefs.getSyncLastUpdated(app) > 0);
        WorkQueue.runAll(); // the saves run on threads of their own
        // All three saves must land before the test goes on: Dentist stored locally under its
        // server id, Buy milk given a server id, and both names listed by the server.
        waitFor("the saves", () -> PiReminderApp.ruleDao.findByServerId(dentist) != null
                && PiReminderApp.ruleDao.findById(milk.getId()).getServerId() > 0
                && serverNames(key).containsAll(Arrays.asList("Dentist", "Buy milk")));
        // Runs any work that the saves queued in turn, so that every alarm is set before the
        // alarms are counted.
        WorkQueue.runAll();

        // server to phone: the new rule; phone to server: the new rule; gone from a full listing: deleted
        assertEquals("Dentist", PiReminderApp.ruleDao.findByServerId(dentist).getName());
        // Server id 999 was missing from the full listing, so the local copy of Old is gone.
        assertNull(PiReminderApp.ruleDao.findByServerId(999L));
        // an alarm for each coming reminder
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two alarms are expected, one for Dentist at +2h and one for Buy milk at +4h; Old is
        // deleted, so it adds none.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        // The flag is cleared once the sync has finished.
        assertFalse(SyncManager.rulesSyncing);
    }

    @Test
    public void aManualSyncAlsoBringsAndUploadsLabels() throws Exception {
        User ann = online.appLogin(app, "ann@mail.example");
        // Work exists only on the server; the label helper below stores Home only on the phone,
        // with a null server id.
        long work = online.call("POST", "/labels", ann.getApiKey(), new JSONObject().put("name", "Work")).getLong("id");
        Label home = label("Home", null, 100, 0);

        SyncManager.syncAll(app, true, false); // pull to refresh: rules, then (subscriptions not yet synced) all labels
        // requireNonNullElse turns a server id that is still null into 0, so the poll keeps
        // waiting instead of throwing while Home is not yet uploaded.
        waitFor("the labels both ways", () -> PiReminderApp.labelDao.findByServerId(work) != null
                && Objects.requireNonNullElse(PiReminderApp.labelDao.getLabelByUuid(home.getUUId()).getServerId(), 0L) > 0);
        JSONArray onServer = online.call("GET", "/labels", ann.getApiKey(), null).getJSONArray("labels");
        // Two labels on the server: the Work label it already had and the uploaded Home.
        assertEquals(2, onServer.length());
        // After a full label sync, syncAll marks the subscriptions as synced.
        assertTrue(AppPrefs.isSubscriptionsSynced(app));
    }

    /** Intents queued for a service, by action. */
    private static Map<String, Intent> queued(Class<?> service) {
        // Takes the queued Intents and keeps only those addressed to the given service class. The
        // map is keyed by action, so if two Intents share an action, only the last one taken
        // survives.
        Map<String, Intent> byAction = new HashMap<>();
        for (Intent i : WorkQueue.take()) {
            if (i.getComponent().getClassName().equals(service.getName())) byAction.put(i.getAction(), i);
        }
        return byAction;
    }

    @SuppressWarnings("unchecked")
    private static List<String> labelNames(Intent i) {
        List<String> names = new ArrayList<>();
        // The LABEL extra holds either a single Label or a List of them; both cases are turned
        // into a list of names.
        Serializable extra = i.getSerializableExtra("LABEL");
        for (Label l : extra instanceof Label ? Arrays.asList((Label) extra) : (List<Label>) extra) names.add(l.getName());
        return names;
    }

    /**
     * Stores a label in the phone's DAO with a fixed colour and a random UUID, so that every call
     * creates a distinct label. A null serverId marks a label that was never uploaded, and deleted
     * set to 1 marks one deleted on the phone.
     */
    private static Label label(String name, Long serverId, long lastUpdated, int deleted) {
        Label l = new Label();
        l.setName(name);
        l.setServerId(serverId);
        l.setLastUpdated(lastUpdated);
        l.setDeleted(deleted);
        l.setColor("#112233");
        l.setUUId(UUID.randomUUID().toString());
        PiReminderApp.labelDao.addLabel(l);
        return l;
    }

    /**
     * Builds one label entry as the server answer carries it, with the colour nested under
     * customAttributes.
     */
    private static JSONObject serverLabel(long id, String name, long lastUpdated, int deleted) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("lastUpdated", lastUpdated).put("deleted", deleted)
                .put("customAttributes", new JSONObject().put("color", "#112233"));
    }

    @Test
    public void labelsMergeByLastUpdatedAndDeletionsWin() throws Exception {
        online.appLogin(app, "ann@mail.example");
        label("Home", 1L, 100, 0);       // server copy newer
        label("Work", 2L, 300, 0);       // phone copy newer
        label("Trips", 3L, 100, 0);      // deleted on the server
        label("Gone", 4L, 100, 1);       // deleted on the phone, the server still has it
        label("Lost", 5L, 100, 0);       // no longer on the server
        label("New", null, 100, 0);      // never uploaded
        // Trace of the merge by lastUpdated: id 1 is 200 on the server against 100 on the phone,
        // so the phone takes Home!; id 2 is 300 on the phone against 200, so Work goes up. Id 3 is
        // deleted on the server and id 4 on the phone. Id 6 is new to the phone. Id 7 is deleted
        // and unknown locally, so it lands in none of the checked lists.
        JSONArray server = new JSONArray().put(serverLabel(1, "Home!", 200, 0)).put(serverLabel(2, "Work?", 200, 0))
                .put(serverLabel(3, "Trips", 200, 1)).put(serverLabel(4, "Gone", 200, 0))
                .put(serverLabel(6, "Fresh", 200, 0)).put(serverLabel(7, "Dead", 200, 1));

        SyncManager.syncLabels(app, server, PiReminderApp.labelDao.getLabels(true), true);
        Map<String, Intent> work = queued(LabelSaveService.class);

        // Each action gathers all of its labels into one Intent; Lost, missing from the answer, is
        // deleted together with Trips.
        assertEquals(Arrays.asList("Fresh"), labelNames(work.get("SAVE_MULTI_CLIENT")));
        assertEquals(Arrays.asList("Home!"), labelNames(work.get("UPDATE_MULTI_CLIENT")));
        assertEquals(Arrays.asList("Work"), labelNames(work.get("UPDATE_SERVER")));
        assertEquals(Arrays.asList("Trips", "Lost"), labelNames(work.get("DELETE_MULTI_CLIENT")));
        assertEquals(Arrays.asList("New"), labelNames(work.get("SAVE_MULTI_SERVER")));
        assertEquals(Arrays.asList("Gone"), labelNames(work.get("DELETE_MULTI_BOTH")));
    }

    @SuppressWarnings("unchecked")
    private static List<String> ruleNames(Intent i) {
        List<String> names = new ArrayList<>();
        for (Rule r : (List<Rule>) i.getSerializableExtra("rule")) names.add(r.getName());
        return names;
    }

    /**
     * Serialises a Rule with Gson so that the field names match the rule JSON, for the current
     * user, who must already be logged in. It then adds a datetime event and an alarm task, with
     * ids offset from the rule id by 100 and 200: id 11 gives event 111 and task 211.
     */
    private static JSONObject serverRule(long id, String name, String by, long when, long lastUpdated) throws Exception {
        Gson gson = new Gson();
        Rule rule = new Rule(name, PiReminderApp.currentUser.getEmail(), by);
        rule.setId(id);
        rule.setLastUpdated(lastUpdated);
        JSONObject json = new JSONObject(gson.toJson(rule));
        json.put("event", new JSONObject().put("id", id + 100).put("type", "datetime").put("value", String.valueOf(when)));
        json.put("task", new JSONObject().put("id", id + 200).put("type", "alarm").put("value", name));
        return json;
    }

    @Test
    public void anIncrementalSyncMergesRulesByLastUpdatedAndAsksBeforeTakingOthersRules() throws Exception {
        String me = online.appLogin(app, "ann@mail.example").getEmail();
        long later = System.currentTimeMillis() + 5 * HOUR;
        // Local lastUpdated 100 against the server's 200, so the server's "Call Bo back" replaces
        // this copy.
        Rule older = OnlineFixture.localRule("Call Bo", me, me, later, 11L, 100);
        // Local 300 against the server's 200, so this copy goes up to the server.
        Rule newer = OnlineFixture.localRule("Pay rent today", me, me, later, 12L, 300);
        OnlineFixture.localRule("Water plants", me, me, later, 13L, 100); // not in this answer: pushed again
        // Rule 14 comes from another user without permission, so the app must ask first; rule 15
        // comes from another user with permission, so it is saved directly.
        JSONArray server = new JSONArray().put(serverRule(11, "Call Bo back", me, later, 200))
                .put(serverRule(12, "Pay rent", me, later, 200))
                .put(serverRule(14, "Lunch?", "bo@mail.example", later, 200).put("permission", false))
                .put(serverRule(15, "From Cy", "cy@mail.example", later, 200).put("permission", true));

        // Unlike the full sync in the first test, which deletes a rule missing from the server,
        // this sync pushes the missing rule 13 up together with the newer local copy.
        SyncManager.syncRules(app, server, PiReminderApp.ruleDao.findByUserFor(me), false, false);
        Map<String, Intent> work = queued(RuleSaveService.class);

        assertEquals(Arrays.asList("Call Bo back"), ruleNames(work.get("UPDATE_MULTI_CLIENT")));
        assertEquals(Arrays.asList("Pay rent today", "Water plants"), ruleNames(work.get("UPDATE_MULTI_SERVER")));
        assertEquals(Arrays.asList("From Cy"), ruleNames(work.get("SAVE_MULTI_CLIENT")));
        // The update from the server keeps the local row id of the older copy, so the row is
        // overwritten rather than duplicated.
        assertEquals(older.getId(), ((List<Rule>) work.get("UPDATE_MULTI_CLIENT").getSerializableExtra("rule")).get(0).getId());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionDialogActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("Lunch?", ((List<Rule>) ask.getSerializableExtra("rules")).get(0).getName());
        // The newer rule's content is already checked by name in the UPDATE_MULTI_SERVER list;
        // here it only has to exist.
        assertNotNull(newer);
    }

    @Test
    public void aSyncIsSkippedOfflineOrTooSoonAndAFailedOneDoesNotBlockTheNext() throws Exception {
        User ann = online.appLogin(app, "ann@mail.example");
        // offline: no request, but the alarms are set
        OnlineFixture.localRule("Call Bo", ann.getEmail(), ann.getEmail(), System.currentTimeMillis() + HOUR, null, 1);
        // With a plain ApiHandler as the session, syncAll sends nothing and never raises
        // rulesSyncing, yet it still queues the alarm CREATE for the coming rule.
        PiReminderApp.session = new ApiHandler();
        SyncManager.syncAll(app, false, false);
        assertFalse(SyncManager.rulesSyncing);
        assertTrue(queued(AlarmService.class).containsKey("CREATE"));

        // a refused request (the key is no longer valid) ends the sync and leaves the last sync time
        PiReminderApp.session = new ServerApi();
        ann.setApiKey("key-stale");
        SyncManager.syncAll(app, true, false);
        // The flag is raised as syncAll starts and lowered in the background once the refusal
        // arrives.
        assertTrue(SyncManager.rulesSyncing);
        waitFor("the refusal", () -> !SyncManager.rulesSyncing);
        // The refused sync leaves the last-sync time at the -1 it held before.
        assertEquals(-1, AppPrefs.getSyncLastUpdated(app));

        // an automatic sync within the sync frequency after the last one sends nothing
        AppPrefs.setSyncLastUpdated(app, System.currentTimeMillis() - 60_000);
        // With false as the second argument, the sync is automatic: a last sync 60 s ago falls
        // within the frequency, so nothing starts. With true, as in a pull to refresh, the sync
        // runs anyway.
        SyncManager.syncAll(app, false, false);
        assertFalse(SyncManager.rulesSyncing);
        SyncManager.syncAll(app, true, false);
        assertTrue(SyncManager.rulesSyncing);
    }
}

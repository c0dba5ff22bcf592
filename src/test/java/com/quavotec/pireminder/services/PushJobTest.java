/*
 * Robolectric tests feed Firebase data messages to the messaging service the host returns. The
 * message is delivered on a separate thread, queued work is then run, and the tests check the rule
 * and label DAOs, the broadcasts sent, the app preferences and the posted notifications. In setUp
 * every test logs a user in against a running OnlineFixture, which tearDown stops. Some tests
 * first create rules or labels on that server so the push only has to name them by id. Results
 * that come from background work are awaited with waitFor rather than asserted at once. The last
 * test checks when a new device token is stored.
 */
package com.quavotec.pireminder.services;

import host.WorkQueue;
import static com.quavotec.pireminder.OnlineFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavotec.pireminder.OnlineFixture;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiHandler;
import app.api.ServerApi;
import app.support.AppPrefs;
import host.PhoneHost;

/** Job 11: push messages from Firebase (the manifest's messaging service to GcmIntentService) and the device token. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000;
    private PiReminderApp app;
    private OnlineFixture online;
    /**
     * The logged-in user, whose email and API key the tests use as the receiving side.
     */
    private User ann;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        online = new OnlineFixture();
        ann = online.appLogin(app, "ann@mail.example");
    }

    @After
    public void tearDown() {
        online.stop();
    }

    /** Firebase hands the data message to the manifest's messaging service on a thread of its own. */
    private void push(String type, JSONObject item) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("rmdr_type", type);
        // The type is also put into the item itself, and the item becomes the only element of the
        // rmdr_data array.
        data.put("rmdr_data", new JSONArray().put(item.put("rmdr_type", type)).toString());
        FirebaseMessagingService service = PhoneHost.messagingService(app);
        // onWorker returns only after the service is done, so runAll below finds the work the
        // service queued.
        onWorker(() -> service.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build()));
        WorkQueue.runAll();
    }

    private static void onWorker(Runnable r) throws InterruptedException {
        // An exception thrown in r ends this thread and is not rethrown to the caller, so a
        // failure shows up only through the assertions that follow.
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    private static JSONObject entry(long id) throws Exception {
        // Only rmdr_data is set here, and callers add rmdr_values when the type needs a payload.
        return new JSONObject().put("rmdr_data", new JSONArray().put(id));
    }

    @Test
    public void aPushedReminderFromAnotherUserIsSavedAndReportedAsArrived() throws Exception {
        // A second user on the server sends the reminder.
        String bo = online.serverLogin("bo@mail.example").getString("apiKey");
        long id = online.serverRule(bo, "Lunch at one", "bo@mail.example", ann.getEmail(), System.currentTimeMillis() + HOUR);
        // Ann always allows Bo (else the reminder comes without permission and she is asked first)
        online.call("POST", "/rules/" + id + "/permissions", ann.getApiKey(), new JSONObject().put("user_by", "bo@mail.example"));
        // The rule is read as the receiving user sees it and used as the push value.
        JSONObject rule = online.call("GET", "/rules/" + id, ann.getApiKey(), null).getJSONObject("data");

        push("RULE_ADD", entry(id).put("rmdr_values", new JSONArray().put(rule)));
        // The push's work runs in the background, so the test waits for the rule before reading
        // it.
        waitFor("the saved reminder", () -> PiReminderApp.ruleDao.findByServerId(id) != null);

        Rule saved = PiReminderApp.ruleDao.findByServerId(id);
        assertEquals("Lunch at one", saved.getName());
        assertEquals("bo@mail.example", saved.getUserBy());
        waitFor("the arrival on the server", () -> {
            try {
                // The server's synced flag turning to 1 is what reports the arrival back to the
                // sender.
                return online.call("GET", "/rules/" + id, bo, null).getJSONObject("data").getInt("synced") == 1;
            } catch (Exception e) {
                // Wrapping in AssertionError lets the lambda throw, unlike the label test, where
                // an error counts as not yet done.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void updatesDeletesAndStatusChangesApplyToTheStoredReminder() throws Exception {
        String me = ann.getEmail();
        long when = System.currentTimeMillis() + HOUR;
        Rule stored = OnlineFixture.localRule("Call Bo", "bo@mail.example", me, when, 41L, 1);
        // Muting before the update checks that the update leaves the phone's mute setting alone.
        PiReminderApp.ruleDao.setMute(stored.getId(), 1);
        // The event and task carry the stored server ids, so the update matches the existing parts
        // instead of adding new ones.
        JSONObject update = new JSONObject().put("id", 41).put("name", "Call Bo at five").put("userBy", "bo@mail.example")
                .put("userFor", me).put("permission", true).put("lastUpdated", 5)
                .put("event", new JSONObject().put("id", stored.getEvent().getServerId()).put("type", "datetime").put("value", String.valueOf(when)))
                .put("task", new JSONObject().put("id", stored.getTask().getServerId()).put("type", "alarm").put("value", "x"));

        push("RULE_UPDATE", entry(41).put("rmdr_values", new JSONArray().put(update)));
        waitFor("the update", () -> "Call Bo at five".equals(PiReminderApp.ruleDao.findById(stored.getId()).getName()));
        assertEquals(1, PiReminderApp.ruleDao.findById(stored.getId()).getMute()); // mute is the phone's own

        push("RULE_SYNCED", entry(41));
        // RULE_SYNCED sets synced to 1 and ends by broadcasting that the rule changed.
        assertEquals(1, PiReminderApp.ruleDao.findById(stored.getId()).getSynced());
        Intent changed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("RULE_CHANGED_CLIENT", changed.getAction());
        push("RULE_EXECUTE", entry(41));
        // RULE_EXECUTE moves the synced state on to 6.
        assertEquals(6, PiReminderApp.ruleDao.findById(stored.getId()).getSynced());

        push("RULE_DISMISS", entry(41)); // an open reminder screen closes
        Intent dismiss = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.quavotec.pireminder.action.DISMISS", dismiss.getAction());
        // The dismiss broadcast carries the local row id, not the server id 41.
        assertEquals(stored.getId(), (Long) dismiss.getLongExtra("id", 0));

        push("RULE_DELETE", entry(-1)); // no such entry: nothing happens
        push("RULE_DELETE", entry(41));
        waitFor("the delete", () -> PiReminderApp.ruleDao.findByServerId(41L) == null);
    }

    @Test
    public void planAndCommentPushesUpdateThePhone() throws Exception {
        Rule stored = OnlineFixture.localRule("Call Bo", "bo@mail.example", ann.getEmail(), System.currentTimeMillis() + HOUR, 42L, 1);
        // The plan value is stored exactly as pushed.
        push("PLAN_UPDATE", entry(1).put("rmdr_values", new JSONArray().put("cGx1cw==")));
        assertEquals("cGx1cw==", AppPrefs.getRmdrPlan(app));

        // The comment's entity id 42 matches the stored rule's server id, so that rule's count
        // goes from 0 to 1.
        JSONObject comment = new JSONObject().put("id", 7).put("comment", "On my way").put("entityId", 42).put("createdOn", 1000)
                .put("user", new JSONObject().put("email", "bo@mail.example"));
        push("COMMENT_ADD", entry(7).put("rmdr_values", new JSONArray().put(comment)));
        assertEquals(1, PiReminderApp.ruleDao.findById(stored.getId()).getCommentsCount());
    }

    @Test
    public void labelAndSubscriberPushesFetchWhatTheyNameFromTheServer() throws Exception {
        // The label is created on the server, and the push carries only its id, so the phone must
        // fetch the name.
        long work = online.call("POST", "/labels", ann.getApiKey(), new JSONObject().put("name", "Work")).getLong("id");
        push("LABEL_ADD", entry(work));
        waitFor("the label", () -> PiReminderApp.labelDao.findByServerId(work) != null);
        assertEquals("Work", PiReminderApp.labelDao.findByServerId(work).getName());

        // The push names the subscriber by server id only.
        long bo = online.serverLogin("bo@mail.example").getLong("serverId");
        push("NEW_SUBSCRIBER", entry(bo));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the subscriber's notification", () -> shadowOf(nm).getNotification(-999998) != null);
    }

    @Test
    public void aNotificationPushWithFewerValuesThanIdsShowsTheOnesItHas() throws Exception {
        // Two ids come with a single value. Only id 5 has a value, and that is the one shown.
        push("NOTIFICATION", new JSONObject().put("rmdr_data", new JSONArray().put(5).put(6))
                .put("rmdr_values", new JSONArray().put(new JSONObject().put("title", "News").put("message", "Hello"))));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(nm).getNotification(5) != null);
    }

    @Test
    public void aNewTokenIsRegisteredOnlyForAnOnlineUser() throws Exception {
        FirebaseMessagingService service = PhoneHost.messagingService(app);
        // With this session the token is not stored, and the registration id stays empty.
        PiReminderApp.session = new ApiHandler();
        onWorker(() -> service.onNewToken("token-offline"));
        assertEquals("", PiReminderApp.getRegId(app));

        PiReminderApp.session = new ServerApi();
        // With a ServerApi session the token is stored, in the background, so the test waits for
        // it.
        onWorker(() -> service.onNewToken("token-1"));
        waitFor("the stored token", () -> "token-1".equals(PiReminderApp.getRegId(app)));
    }
}

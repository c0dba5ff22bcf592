/*
 * Drives subscriptions and groups through the main screen's drawer pages, the user profile screen
 * and UserListActivity against OnlineFixture's server. In setUp, BOB signs up by mailed code and
 * gets one reminder a day ahead, then ANN logs in on the app, so every server query below uses
 * annKey. The static helpers page, list, rows and rowView open a page by deep link, find its
 * SubscriptionListFragment and read its RecyclerView rows. rows must lay the list out before
 * rowView can reach a row. Waits go through OnlineFixture.waitFor, and queued app work is drained
 * with WorkQueue.runAll where a check depends on it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.OnlineFixture;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.CreateGroupActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.activities.UserListActivity;
import com.quavotec.pireminder.activities.UserProfileActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import host.PhoneHost;
import host.WorkQueue;

/** Job 13: subscriptions and groups on their drawer pages and UserListActivity, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsJobTest {
    /**
     * Shared per-test state: the application, the server fixture, ANN's key for server queries,
     * and BOB's server id for building his profile.
     */
    private PiReminderApp app;
    private OnlineFixture online;
    private String annKey;
    private long bobId;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        WorkQueue.take();
        online = new OnlineFixture();
        // BOB's account is made the way the app does it: request a code, then log in with the last
        // code the server mailed to that address.
        online.call("POST", "/users/otp", null, new JSONObject().put("email", "bob@mail.example"));
        JSONObject bob = online.call("POST", "/users/login/otp", null, new JSONObject().put("email", "bob@mail.example")
                .put("code", online.server.lastCodeFor("bob@mail.example")).put("first_name", "Bob"));
        String bobKey = bob.getString("apiKey");
        bobId = bob.getLong("serverId");
        // BOB's one reminder, due a day (86400_000 ms) ahead, is what a subscription to him should
        // bring onto ANN's phone.
        online.serverRule(bobKey, "Bob's yoga class", "bob@mail.example", "bob@mail.example", System.currentTimeMillis() + 86400_000L);
        annKey = online.appLogin(app, "ann@mail.example").getApiKey();
    }

    @After
    public void tearDown() {
        online.stop();
    }

    /** The main screen on a drawer page link, as the drawer and deep links open it. */
    public static MainActivity page(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Setting the class makes the view intent explicit, so it resolves to MainActivity without
        // intent filters.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Returns the first SubscriptionListFragment in the activity's fragment manager. The same
     * lookup serves MainActivity and UserListActivity. It throws AssertionError when the activity
     * holds none.
     */
    public static SubscriptionListFragment list(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SubscriptionListFragment) return (SubscriptionListFragment) f;
        }
        throw new AssertionError("no subscriptions page");
    }

    /** The names on the page's rows once the list shows the given count. */
    public static List<String> rows(FragmentActivity activity, int count) throws Exception {
        RecyclerView view = list(activity).getView().findViewById(R.id.list_view);
        // Waits until the adapter holds exactly count items. A count of 0 therefore also works as
        // "the page has loaded empty".
        OnlineFixture.waitFor(count + " rows", () -> view.getAdapter().getItemCount() == count);
        // RecyclerView binds view holders only during layout, so without this measure and layout
        // (1080 by 4000 pixels) findViewHolderForAdapterPosition would return null.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) view.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.user_to_text)).getText().toString());
        }
        return names;
    }

    /**
     * Precondition: rows must have laid out the list first, or the view holder lookup returns null
     * and this throws.
     */
    public static View rowView(FragmentActivity activity, int position, int id) {
        RecyclerView view = list(activity).getView().findViewById(R.id.list_view);
        return view.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private JSONArray serverSubscriptions() throws Exception {
        return online.call("GET", "/subscriptions", annKey, null).getJSONArray("data");
    }

    /**
     * True only for exactly one subscription. Failed calls count as false, so a waitFor poll keeps
     * trying.
     */
    private boolean subscribedOnServer() {
        try {
            return serverSubscriptions().length() == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private void subscribeToBob() throws Exception {
        MainActivity main = page("https://sampleapp.example/subscriptions");
        // The page starts empty; only the search below brings up a row.
        rows(main, 0);
        // Calls the fragment's search callback directly, as typing "bob" would, which should leave
        // BOB as the single row.
        list(main).onQueryTextChange("bob");
        assertEquals(List.of("Bob"), rows(main, 1));
        rowView(main, 0, R.id.tvSubscribe).performClick();
        OnlineFixture.waitFor("the subscription", this::subscribedOnServer);
        // Each poll drains the work queue and checks for BOB's reminder. A checked exception from
        // runAll is wrapped because the lambda cannot throw it.
        OnlineFixture.waitFor("the subscribed reminder", () -> {
            try {
                WorkQueue.runAll();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return PiReminderApp.ruleDao.findByUser("bob@mail.example").size() == 1;
        });
    }

    @Test
    public void aUserFoundBySearchIsSubscribedToAndHisRemindersArrive() throws Exception {
        subscribeToBob();

        // Status 1 is what the server stores for an active subscription here; the unsubscribe test
        // below expects 0 after unsubscribing.
        JSONObject subscription = serverSubscriptions().getJSONObject(0);
        assertEquals(1, subscription.getInt("status"));
        assertEquals("bob@mail.example", subscription.getJSONObject("userTo").getString("email"));
        assertEquals("Bob's yoga class", PiReminderApp.ruleDao.findByUser("bob@mail.example").get(0).getName());
    }

    @Test
    public void subscribingOnAProfileCreatesTheSubscription() throws Exception {
        // The profile receives a User holding only BOB's server id and e-mail, which is enough for
        // its subscribe button.
        User bob = new User();
        bob.setServerId(bobId);
        bob.setEmail("bob@mail.example");
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class).putExtra("user", bob)).setup().get();
        profile.findViewById(R.id.btn_subscribe).performClick();
        OnlineFixture.waitFor("the subscription", this::subscribedOnServer);
        assertEquals(1, serverSubscriptions().getJSONObject(0).getInt("status"));
    }

    @Test
    public void unsubscribingEndsTheSubscriptionAndRemovesHisReminders() throws Exception {
        subscribeToBob();

        // A fresh page is opened, so the existing subscription must be loaded from the server as
        // BOB's row.
        MainActivity main = page("https://sampleapp.example/subscriptions");
        assertEquals(List.of("Bob"), rows(main, 1));
        rowView(main, 0, R.id.subscribeOptn).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(1); // unsubscribe
        OnlineFixture.waitFor("the unsubscribe", () -> {
            try {
                WorkQueue.runAll();
                // Done only when the server marks the subscription 0 and BOB's local reminders are
                // gone. A failed call counts as false.
                return serverSubscriptions().getJSONObject(0).getInt("status") == 0
                        && PiReminderApp.ruleDao.findByUser("bob@mail.example").isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The group's members page, as the group profile opens UserListActivity on them. */
    private UserListActivity members(long groupId) {
        // Builds the group as a User from its id and name only, to open the members list the group
        // profile would show.
        User group = new User();
        group.setServerId(groupId);
        group.setFirstName("Family");
        group.setType(2);
        Intent members = new Intent(app, UserListActivity.class).putExtra("user", group).putExtra("EXTRA_MODE", 4);
        return Robolectric.buildActivity(UserListActivity.class, members).setup().get();
    }

    @Test
    public void aMemberTheAdminRemovesLeavesTheGroupAndGetsNoInvite() throws Exception {
        // A "plus" plan JSON whose expiry lies a day ahead is Base64-encoded without line wraps
        // and applied as a sync response, so the app holds that plan before the group is created.
        String plan = "{\"plan\":\"plus\",\"status\":1,\"expiry\":" + (System.currentTimeMillis() + 86400_000L) + "}";
        PiReminderApp.applySyncResponse(app, new JSONObject().put("plan", Base64.encodeToString(plan.getBytes(), Base64.NO_WRAP)));
        long group = online.call("POST", "/groups", annKey, new JSONObject().put("name", "Family")).getLong("id");
        // ANN creates the group and adds BOB, which gives the members page two rows.
        online.call("POST", "/groups/" + group + "/members", annKey, new JSONObject().put("emails", new JSONArray().put("bob@mail.example")));
        UserListActivity screen = members(group);
        // rows gives both names in adapter order. BOB sits at index 0 or 1, so 1 - bob is ANN's
        // row. For example, bob = 0 puts ANN at 1.
        int bob = rows(screen, 2).indexOf("Bob");
        // Ann's own row reads as the admin's: its role shows and its options take no admin to make
        assertEquals("ADMIN", ((TextView) ((ViewGroup) rowView(screen, 1 - bob, R.id.user_roles)).getChildAt(0)).getText().toString());
        rowView(screen, 1 - bob, R.id.subscribeOptn).performClick();
        assertEquals("Remove admin rights", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        // Dismissed so that the next getLatestAlertDialog returns the dialog opened by BOB's row.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        rowView(screen, bob, R.id.subscribeOptn).performClick();
        // Option 1 of the member options dialog is removal. Its confirmation dialog follows, and
        // its positive button is pressed next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // remove
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Remove Bob?"
        OnlineFixture.waitFor("the removal", () -> {
            try {
                // Polls the group's subscriber list until BOB's address no longer appears in its
                // JSON text.
                return !online.call("GET", "/users/" + group + "/subscribers", annKey, null).toString().contains("bob@mail.example");
            } catch (Exception e) {
                return false;
            }
        });
        // The failure message prints the outbox, which must hold no message containing
        // "Invitation".
        assertFalse(online.server.outbox().toString(), online.server.outbox().toString().contains("Invitation"));
    }

    @Test
    public void aGroupCreatedFromTheGroupsPageIsListedWithItsAdminAsMember() throws Exception {
        MainActivity main = page("https://sampleapp.example/groups");
        rows(main, 0);
        // The add button starts CreateGroupActivity for a result, whose intent is taken from the
        // main activity's shadow.
        list(main).getView().findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CreateGroupActivity.class.getName(), create.intent.getComponent().getClassName());

        Activity form = Robolectric.buildActivity(CreateGroupActivity.class, create.intent).setup().get();
        ((EditText) form.findViewById(R.id.group_name)).setText("Family");
        form.findViewById(R.id.btn_create).performClick();
        // The form finishing marks that the server answered the create request.
        OnlineFixture.waitFor("the new group", form::isFinishing);
        // Robolectric does not deliver results between activities it built separately, so the
        // form's result code and intent are handed back by hand.
        shadowOf(main).receiveResult(create.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(List.of("Family"), rows(main, 1));
        assertEquals(View.GONE, rowView(main, 0, R.id.tvSubscribe).getVisibility()); // her own group: no "Join"

        // The new group's id is read from the first entry of ANN's group list on the server, under
        // userTo.serverId.
        UserListActivity screen = members(online.call("GET", "/users/" + PiReminderApp.currentUser.getServerId() + "/groups", annKey, null)
                .getJSONArray("data").getJSONObject(0).getJSONObject("userTo").getLong("serverId"));
        assertEquals(List.of("Ann"), rows(screen, 1));
        // the group's admin gets the add-member button when the menu is prepared again (as opening it does)
        screen.onPrepareOptionsMenu(((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
        // the screen's own button, beside the list (whose layout has an add button of its own)
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());
    }
}

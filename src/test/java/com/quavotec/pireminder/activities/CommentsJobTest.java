/*
 * Runs `CommentsActivity` against a backend started in-process, with one user logged in through
 * the app and a second only on the server. Setup creates a rule on the server and a local copy
 * carrying its server id, so the screen and the server refer to the same rule. The helpers post
 * comments as the second user, open the thread with the extras a rule row uses, and read the row
 * count and the last row's text. Each test waits on screen or database state, because answers
 * arrive through the main looper and worker threads. Teardown stops the backend, failing the test
 * if an app thread crashed.
 */
package com.quavotec.pireminder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavotec.pireminder.OnlineFixture;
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

import java.time.Duration;

import host.PhoneHost;

/** Job 12: a rule's comment thread on CommentsActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CommentsJobTest {
    private PiReminderApp app;
    private OnlineFixture online;
    private String bobKey;
    private Rule rule;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        online = new OnlineFixture();
        // This key is used only for direct calls, so this user's comments reach the app only
        // through its own loads or polls.
        bobKey = online.serverLogin("bob@mail.example").getString("apiKey");
        String annKey = online.appLogin(app, "ann@mail.example").getApiKey();
        long now = System.currentTimeMillis();
        // The rule is made on the server first, and the local copy then takes its server id, due
        // time and last update.
        long serverId = online.serverRule(annKey, "Team lunch", "ann@mail.example", "ann@mail.example", now + 3600_000L);
        rule = OnlineFixture.localRule("Team lunch", "ann@mail.example", "ann@mail.example", now + 3600_000L, serverId, now);
    }

    @After
    public void tearDown() {
        online.stop();
    }

    private void bobSays(String text) throws Exception {
        Thread.sleep(3); // comments are paged by their creation time
        // The comment goes straight to the server with the second user's key, not through the app.
        online.call("POST", "/comments", bobKey, new JSONObject().put("entityId", rule.getServerId())
                .put("entity_type", "rule").put("comment", text));
    }

    /** Opens the thread as a rule row's comments count does. */
    private CommentsActivity open() {
        // `setup` creates, starts and resumes the screen, so its first load of the thread begins
        // here.
        return thread().setup().get();
    }

    private ActivityController<CommentsActivity> thread() {
        Intent intent = new Intent(app, CommentsActivity.class);
        intent.putExtra("EXTRA_RULE_ID", rule.getServerId());
        // The rule is read back from the database, so the screen gets its current comment count.
        intent.putExtra("EXTRA_RULE", PiReminderApp.ruleDao.findById(rule.getId()));
        return Robolectric.buildActivity(CommentsActivity.class, intent);
    }

    private static int shown(CommentsActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    private static String lastText(CommentsActivity screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        // The height is large enough that the last row is laid out. Without this its holder would
        // not be found. The result reads as "text | time".
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        View row = list.findViewHolderForAdapterPosition(shown(screen) - 1).itemView;
        return ((TextView) row.findViewById(R.id.comment_text)).getText() + " | "
                + ((TextView) row.findViewById(R.id.comment_time)).getText();
    }

    @Test
    public void aCommentPostedOnARuleReachesTheServerAndTheRulesCount() throws Exception {
        bobSays("Where shall we go?");
        rule.setCommentsCount(1); // as the last sync brought it
        PiReminderApp.ruleDao.updateRule(rule);
        CommentsActivity screen = open();
        OnlineFixture.waitFor("the thread", () -> shown(screen) == 1);

        ((TextView) screen.findViewById(R.id.commenttext)).setText("The usual place");
        screen.findViewById(R.id.send).performClick();
        // The stored count goes from the synced 1 to 2 when the post is answered, so the check
        // reads the database rather than the screen.
        OnlineFixture.waitFor("the post", () -> PiReminderApp.ruleDao.findById(rule.getId()).getCommentsCount() == 2);

        // Read back as the second user, the new comment is second of two, so the thread is listed
        // oldest first.
        JSONObject thread = online.call("GET", "/comments?entity_id=" + rule.getServerId() + "&entity_type=rule", bobKey, null);
        assertEquals(2, thread.getInt("count"));
        assertEquals("The usual place", thread.getJSONArray("comments").getJSONObject(1).getString("comment"));
        assertTrue(lastText(screen).startsWith("The usual place"));
        Intent count = null;
        // The loop keeps the last count broadcast sent, so the check is on the most recent one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.quavotec.pireminder.action.COMMENTS_COUNT".equals(i.getAction())) count = i;
        }
        assertEquals(rule.getServerId().longValue(), count.getLongExtra("id", 0));
        assertEquals(2, count.getIntExtra("count", 0));
    }

    @Test
    public void olderCommentsArePagedInAndNewOnesArePolled() throws Exception {
        // With 25 comments, the first load shows 20. "Load previous" then brings in the 5 older
        // ones.
        for (int i = 1; i <= 25; i++) bobSays("comment " + i);
        CommentsActivity screen = open();
        OnlineFixture.waitFor("the first page", () -> shown(screen) == 20);

        screen.findViewById(R.id.load_previous).performClick();
        OnlineFixture.waitFor("the older page", () -> shown(screen) == 25);

        bobSays("comment 26");
        // The main looper's clock moves on 15 seconds, so a delayed poll comes due and `waitFor`
        // can process its answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        OnlineFixture.waitFor("the poll", () -> shown(screen) == 26);
        assertTrue(lastText(screen).startsWith("comment 26"));
        // The poll also writes the new count of 26 to the stored rule.
        assertEquals(26, PiReminderApp.ruleDao.findById(rule.getId()).getCommentsCount());
    }

    @Test
    public void followingTheThreadFollowsTheServersAnswer() throws Exception {
        // Each load's answer sets the box from the server, so no load may be answered after a toggle. Opened without
        // a network, a thread makes no load of its own; the one the test starts is then the only one.
        bobSays("Where shall we go?");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CommentsActivity screen = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the first frame builds the menu
        MenuItem follow = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_follow);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // the owner of a rule follows its thread; a load of the thread brings that state
        screen.findViewById(R.id.load_previous).performClick();
        OnlineFixture.waitFor("the thread", () -> shown(screen) == 1);
        // The owner of the rule follows its thread, and the load's answer sets the box to match.
        assertTrue(follow.isChecked());

        // The box changes only when the server answers the toggle, so each step waits for it.
        screen.onOptionsItemSelected(follow);
        OnlineFixture.waitFor("unfollowing", () -> !follow.isChecked());
        // The server, asked as the current user, confirms that the follow was removed.
        JSONObject thread = online.call("GET", "/comments?entity_id=" + rule.getServerId() + "&entity_type=rule",
                PiReminderApp.currentUser.getApiKey(), null);
        assertFalse(thread.getBoolean("follow"));
        screen.onOptionsItemSelected(follow);
        OnlineFixture.waitFor("following again", follow::isChecked);

        // a group's conversation, as its profile opens it
        String annKey = PiReminderApp.currentUser.getApiKey();
        User group = new User();
        // The group is created on the server, and its id is taken from the answer.
        group.setServerId(online.call("POST", "/groups", annKey, new JSONObject().put("name", "Team")).getLong("id"));
        group.setFirstName("Team");
        // As with the rule's thread, no network while opening means the group's screen makes no
        // load of its own.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CommentsActivity talk = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(app, CommentsActivity.class).putExtra("EXTRA_GROUP", group)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MenuItem followGroup = ((Toolbar) talk.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_follow);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        talk.onOptionsItemSelected(followGroup);
        OnlineFixture.waitFor("following the group", followGroup::isChecked);
        // The follow is recorded on the server under the group's entity type.
        assertTrue(online.call("GET", "/comments?entity_id=" + group.getServerId() + "&entity_type=group", annKey, null)
                .getBoolean("follow"));
    }

    @Test
    public void aCommentTheServerCannotTakeShowsAsNotSent() throws Exception {
        CommentsActivity screen = open();
        ShadowLooper.idleMainLooper();
        // the server answers, but not for this path (a refused port would leave loopj retrying into the next test)
        System.setProperty("pireminder.api.base", online.base().replace("/v1/index.php", "/gone"));

        ((TextView) screen.findViewById(R.id.commenttext)).setText("Anyone?");
        screen.findViewById(R.id.send).performClick();
        // The failed post stays in the list, marked with the not-sent text after its time.
        OnlineFixture.waitFor("the failed post", () -> lastText(screen).endsWith(screen.getString(R.string.text_comment_not_sent)));
        // A failed post does not raise the stored comment count.
        assertEquals(0, PiReminderApp.ruleDao.findById(rule.getId()).getCommentsCount());
    }

    @Test
    public void aThreadTheServerCannotLoadStopsItsSpinner() throws Exception {
        CommentsActivity screen = open();
        SwipeRefreshLayout spinner = screen.findViewById(R.id.swipeRefreshLayout);
        // The first load is let finish before the path is broken, so the spinner checked next
        // belongs to the failed load.
        OnlineFixture.waitFor("the thread", () -> !spinner.isRefreshing());
        System.setProperty("pireminder.api.base", online.base().replace("/v1/index.php", "/gone"));
        screen.findViewById(R.id.load_previous).performClick();
        OnlineFixture.waitFor("the failed load", () -> !spinner.isRefreshing());
    }

    @Test
    public void aThreadBackOnTheScreenCountsAsOpenAgain() throws Exception {
        ActivityController<CommentsActivity> thread = thread().setup();
        // An open thread is recorded under "rule_" plus the rule's server id.
        String key = "rule_" + rule.getServerId();
        thread.pause().stop(); // another app comes over it
        assertFalse(CommentsActivity.openConversations.contains(key));
        thread.restart().resume();
        assertTrue(CommentsActivity.openConversations.contains(key)); // no notifications for its comments then
    }
}

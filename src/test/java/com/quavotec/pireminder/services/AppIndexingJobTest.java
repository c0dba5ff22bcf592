/*
 * Checks that saving, editing and deleting a rule through PiReminderApp keep the on-device search
 * index in step. It also checks that the index update broadcast fills the index with the app's
 * pages, rules and labels. The index map is read by reflection from the FirebaseAppIndex instance.
 * Every save runs the queued work before the index is checked, and each test begins as the offline
 * guest with the index emptied.
 */
package com.quavotec.pireminder.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.tasks.AlarmTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import app.support.LinkUtils;
import host.WorkQueue;

/** Job 28: the app's entries in the on-device search index (the FirebaseAppIndex stand-in keeps them by URL). */
@RunWith(RobolectricTestRunner.class)
public class AppIndexingJobTest {
    private PiReminderApp app;

    @Before
    public void setUp() throws Exception {
        app = GuestFixture.useOffline();
        FirebaseAppIndex.getInstance(app).removeAll();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> index() throws Exception {
        // Each call reads the private field again, so it returns the map as it is at that moment.
        Field f = FirebaseAppIndex.class.getDeclaredField("index");
        f.setAccessible(true);
        return (Map<String, Object>) f.get(FirebaseAppIndex.getInstance(app));
    }

    private Rule newRule(String name) {
        Rule rule = new Rule(name, "me@me.com", "me@me.com");
        rule.setEvent(new DateTimeEvent(System.currentTimeMillis() + 3600_000L));
        rule.setTask(new AlarmTask());
        rule.getTask().setValue(name);
        return rule;
    }

    private void save(Rule rule, String action) throws Exception {
        PiReminderApp.saveRuleWithAction(app, rule, action);
        // Indexing happens in the queued work the save starts, so runAll must finish before the
        // index is read.
        WorkQueue.runAll();
    }

    private Rule stored() {
        // With an empty filter the first sorted rule is taken. Each test stores a single rule, so
        // this is the one just saved.
        return PiReminderApp.ruleDao.findFilteredSorted(new HashMap<String, String>(), true).get(0);
    }

    @Test
    public void aSavedRuleIsIndexedAndADeletedOneLeavesTheIndex() throws Exception {
        // as the reminder editor saves, edits and deletes a reminder
        save(newRule("Water the plants"), "SAVE_BOTH");
        // The message argument prints the whole index when the entry is missing.
        assertTrue(index().toString(), index().toString().contains("name=Water the plants"));

        // an edit puts the new text under the rule's link
        Rule stored = stored();
        stored.getTask().setValue("twice");
        save(stored, "UPDATE_BOTH");
        String url = LinkUtils.getRuleLink(stored);
        // The link is built from the stored rule, so it matches the key the update wrote under,
        // and that entry must now include the new task value.
        assertTrue(index().toString(), String.valueOf(index().get(url)).contains("twice"));

        save(stored, "DELETE_BOTH");
        assertFalse(index().keySet().toString(), index().containsKey(url));
    }

    @Test
    public void theIndexUpdateAddsThePagesTheRulesAndTheLabels() throws Exception {
        save(newRule("Pay rent"), "SAVE_BOTH");
        Rule rule = stored();
        Label label = new Label();
        label.setName("Home");
        label.setUUId("uuid-home");
        label.setColor("#FF0000");
        PiReminderApp.labelDao.addLabel(label);
        // The index is emptied after the save and the label insert, so every entry checked below
        // was added by the update broadcast.
        FirebaseAppIndex.getInstance(app).removeAll();

        // the on-device index asks the app for its entries
        app.sendBroadcast(new Intent("com.google.firebase.appindexing.UPDATE_INDEX").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        WorkQueue.runAll();

        Map<String, Object> index = index();
        // The fixed page URLs are checked as literals, while the rule and label keys are built
        // with LinkUtils, just as the app builds them.
        assertTrue(index.containsKey("https://sampleapp.example/home"));
        assertTrue(index.containsKey("https://sampleapp.example/missed"));
        assertTrue(index.containsKey("https://sampleapp.example/groups"));
        assertTrue(index.keySet().toString(), index.containsKey(LinkUtils.getRuleLink(rule)));
        assertTrue(index.keySet().toString(), index.containsKey(LinkUtils.buildLabelUrl(label)));
    }
}

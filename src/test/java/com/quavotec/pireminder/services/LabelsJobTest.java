/*
 * Robolectric tests drive the label screen and the label picker dialog from click to storage. Each
 * test starts the providers, builds the screen, clicks views or fills the latest alert dialog,
 * runs queued work, then checks both the label DAO and the texts of the rendered rows. The helpers
 * lay out the RecyclerView at a fixed size before reading it, so that rows have view holders to
 * read. Offline tests switch to offline mode through GuestFixture. The online test starts an
 * OnlineFixture, which tearDown stops, and polls the server until the edit shows there.
 */
package com.quavotec.pireminder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.OnlineFixture;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.activities.ManageLabelActivity;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.rules.adapter.LabelListAdapter;
import app.support.RuleActions;
import host.PhoneHost;
import host.WorkQueue;

/** Job 9: labels on ManageLabelActivity (create, edit, pin, reorder, delete), stored and uploaded by LabelSaveService. */
@RunWith(RobolectricTestRunner.class)
public class LabelsJobTest {
    private PiReminderApp app;
    /**
     * Set only by the online test and left null in the others.
     */
    private OnlineFixture online;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        // The providers are started before the work queue is touched, so the DAOs used by the
        // helpers exist.
        PhoneHost.startProviders(app);
        WorkQueue.take();
    }

    @After
    public void tearDown() {
        // The null check lets the offline tests, which never create a fixture, pass through
        // teardown.
        if (online != null) online.stop();
    }

    private void useOffline() {
        GuestFixture.pickUseOffline(app);
    }

    private static RecyclerView open() {
        // setup() runs the full create/start/resume lifecycle, so the list and its adapter exist
        // before layout.
        ManageLabelActivity screen = Robolectric.buildActivity(ManageLabelActivity.class).setup().get();
        return layout(screen.findViewById(R.id.label_list));
    }

    private static RecyclerView layout(RecyclerView list) {
        // Idling first applies any adapter changes that were posted to the main looper; without it
        // the layout below could still show the old rows.
        ShadowLooper.idleMainLooper();
        // Measuring and laying out at an exact 1080 by 4000 pixels makes the RecyclerView bind
        // holders for the rows. With no layout, findViewHolderForAdapterPosition has nothing to
        // return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The texts of the rows in order (headers "Pinned" and "Others" included). */
    private static List<String> rows(RecyclerView list) {
        // The list is laid out again on every call, so a change made since the last read is
        // reflected.
        layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // This needs a bound holder at every position, which the 4000 pixel height gives the
            // short lists used here.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView title = row.findViewById(R.id.title);
            names.add(title.getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView list, String name) {
        List<String> names = rows(list);
        // The name must be among the rows. For a missing name indexOf gives -1 and no holder is
        // found. Header rows count as positions too.
        return list.findViewHolderForAdapterPosition(names.indexOf(name)).itemView;
    }

    /** Fills the add/edit dialog that is showing and saves it. */
    private static void saveDialog(String name) {
        // Takes whichever alert dialog was shown last, so this must follow directly after the
        // click that opens the add or edit dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the save's main-thread work run before the caller reads the list or the store.
        ShadowLooper.idleMainLooper();
    }

    private static Label stored(String name) {
        // Returns the first stored label whose name matches exactly, or null. The delete test
        // relies on that null.
        for (Label l : PiReminderApp.labelDao.getLabels(true)) {
            if (name.equals(l.getName())) return l;
        }
        return null;
    }

    private static void addStored(String name) {
        Label label = new Label();
        label.setName(name);
        label.setUUId(UUID.randomUUID().toString());
        label.setServerId(-1L);
        // Writing straight to the DAO skips the dialog and the upload that the screen would queue.
        PiReminderApp.labelDao.addLabel(label);
    }

    @Test
    public void aLabelAddedOnTheLabelsScreenIsStoredUploadedAndListed() throws Exception {
        useOffline();
        RecyclerView list = open();
        list.getRootView().findViewById(R.id.add).performClick();
        saveDialog("Home");
        // Running the queued work performs the upload that the save started.
        WorkQueue.runAll();

        Label home = stored("Home");
        assertNotNull(home);
        assertNotNull(home.getServerId());
        // Even in offline mode the label ends up with a positive server id once the queued work
        // has run.
        assertTrue(home.getServerId() > 0);
        // The unpinned label is listed under the "Others" header, after both headers.
        assertEquals(List.of("Pinned", "Others", "Home"), rows(list));
    }

    @Test
    public void pinnedAndReorderedLabelsKeepTheirPlaces() throws Exception {
        useOffline();
        addStored("Alpha");
        addStored("Beta");
        addStored("Gamma");
        RecyclerView list = open();
        // Labels written straight to storage come under "Others" in the order they were added.
        assertEquals(List.of("Pinned", "Others", "Alpha", "Beta", "Gamma"), rows(list));

        // pin Gamma: it moves up under "Pinned"
        row(list, "Gamma").findViewById(R.id.pin).performClick();
        // The pin is stored through queued work, and the idle afterwards re-renders the list.
        WorkQueue.runAll();
        ShadowLooper.idleMainLooper();
        assertTrue(stored("Gamma").isPinned());
        assertEquals(List.of("Pinned", "Gamma", "Others", "Alpha", "Beta"), rows(list));

        // drag Beta above Alpha, as the touch helper reports it
        LabelListAdapter adapter = (LabelListAdapter) list.getAdapter();
        // Position 4 is Beta in Pinned, Gamma, Others, Alpha, Beta.
        RecyclerView.ViewHolder beta = list.findViewHolderForAdapterPosition(4);
        // The move from 4 to 3 followed by onItemClear on the dragged holder is the order of calls
        // the touch helper makes. The move reorders the rows, and the clear ends the drag.
        adapter.onItemMove(4, 3);
        adapter.onItemClear((LabelListAdapter.LabelViewHolder) beta);
        WorkQueue.runAll();
        // The stored order attribute is polled until Beta reads "1", because it may not be written
        // by the time runAll returns.
        OnlineFixture.waitFor("the new order", () -> "1".equals(stored("Beta").getAttr("order")));

        // A freshly opened screen proves that the new order comes from storage and not only from
        // the old adapter.
        assertEquals(List.of("Pinned", "Gamma", "Others", "Beta", "Alpha"), rows(open()));
    }

    @Test
    public void aLabelDeletedBeforeItsUploadRanIsDeleted() throws Exception {
        useOffline();
        RecyclerView list = open();
        list.getRootView().findViewById(R.id.add).performClick();
        saveDialog("Errands");
        // Delete is clicked before runAll, so the upload queued by the save has not yet run when
        // the label is removed.
        row(list, "Errands").findViewById(R.id.delete).performClick();
        // The delete needs confirming in its own dialog before anything is removed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        WorkQueue.runAll();

        assertNull(stored("Errands"));
        assertEquals(List.of("Pinned", "Others"), rows(list));
    }

    @Test
    public void onlineALabelIsUploadedAndItsEditReachesTheServer() throws Exception {
        online = new OnlineFixture();
        // The API key lets the test read the server's labels directly, apart from the app.
        String key = online.appLogin(app, "ann@mail.example").getApiKey();
        RecyclerView list = open();
        list.getRootView().findViewById(R.id.add).performClick();
        saveDialog("Garden");
        WorkQueue.runAll();
        // The upload happens in the background, so the test waits until the label has a server id
        // before using it.
        OnlineFixture.waitFor("the upload", () -> stored("Garden").getServerId() != null);
        long serverId = stored("Garden").getServerId();

        // Tapping the title opens the edit dialog that saveDialog then fills.
        row(list, "Garden").findViewById(R.id.title).performClick();
        saveDialog("Garden work");
        WorkQueue.runAll();
        OnlineFixture.waitFor("the edit on the server", () -> {
            try {
                JSONArray labels = online.call("GET", "/labels", key, null).getJSONArray("labels");
                // Requiring exactly one label proves that the edit renamed the uploaded label
                // instead of adding a second one.
                return labels.length() == 1 && "Garden work".equals(labels.getJSONObject(0).getString("name"));
            } catch (Exception e) {
                // A failed call counts as not yet done, so waitFor keeps polling.
                return false;
            }
        });
        // The renamed label keeps the server id it got from the first upload.
        assertEquals(serverId, (long) stored("Garden work").getServerId());
    }

    @Test
    public void aLabelAddedInThePickerIsStoredUploadedAndPicked() throws Exception {
        useOffline();
        addStored("Work");
        // The picker needs an activity to show in, and the label screen serves as its host.
        ManageLabelActivity host = Robolectric.buildActivity(ManageLabelActivity.class).setup().get();
        ArrayList<Label> picked = new ArrayList<>();
        RuleActions.showLabelPicker(picked, null, host);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The add button inside the picker opens the same add dialog that the label screen uses.
        picker.findViewById(R.id.add_more).performClick();
        saveDialog("Travel");
        // Confirming the picker writes the chosen labels into the picked list passed in above.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WorkQueue.runAll();

        assertEquals(1, picked.size());
        assertEquals("Travel", picked.get(0).getName());
        assertTrue(stored("Travel").getServerId() > 0);

        // a reminder with the label (the dialog gave it no colour) shows it on its screen
        Rule rule = GuestFixture.store("Pack bags", System.currentTimeMillis() + 3600_000L, new HashMap<String, String>());
        rule.setLabels(picked);
        // The rule travels as an intent extra, with the alarm flag off.
        Activity screen = Robolectric.buildActivity(AlarmDialogActivity.class, new Intent(app, AlarmDialogActivity.class)
                .putExtra("rule", rule).putExtra("EXTRA_IS_ALARM", false)).setup().get();
        // The label is found by a view tagged with its name inside the rule's label area.
        assertNotNull(screen.findViewById(R.id.rule_label).findViewWithTag("Travel"));
    }

    @Test
    public void withoutAPlanTenLabelsAreTheLimit() throws Exception {
        useOffline();
        // The plan limit is reached by writing ten labels straight to storage.
        for (int i = 1; i <= 10; i++) addStored("Label " + i);
        RecyclerView list = open();
        list.getRootView().findViewById(R.id.add).performClick();

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // A null latest dialog and a dialog without the name field both pass this check.
        assertNull(shown == null ? null : shown.findViewById(R.id.name)); // no add-label form
        // The refused add leaves the count at ten.
        assertEquals(10, PiReminderApp.labelDao.getCount());
    }
}

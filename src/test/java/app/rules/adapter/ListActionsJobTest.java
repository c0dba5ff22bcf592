/*
 * Drives the main screen's rule list as an offline guest, through Robolectric. rule() saves each
 * rule through the app's save path and drains WorkQueue, then returns the stored copy. mainList()
 * builds MainActivity, waits for the adapter to hold the rows, and lays the RecyclerView out at a
 * fixed size so each row has a view holder. overflow() and deleteSelected() call the row's menu
 * listener and the fragment's action-mode callback directly. Each step is followed by idling the
 * main looper and running WorkQueue, so stored changes are complete before ruleDao or
 * RuleActions.loadRule is queried.
 */
package app.rules.adapter;

import com.quavotec.pireminder.services.GuestFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.OnlineFixture;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.fragments.RuleListFragment;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import app.support.RuleActions;
import host.WorkQueue;

/** Job 8: the actions on the rows of the main screen's rule list (overflow menu, action mode). */
@RunWith(RobolectricTestRunner.class)
public class ListActionsJobTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;
    private PiReminderApp app;

    @Before
    public void setUp() throws Exception {
        // Each test starts as an offline guest; the returned app is what saveRuleWithAction is
        // given.
        app = GuestFixture.useOffline();
    }

    /** A guest's rule saved as the editor saves one (SAVE_BOTH); type 0 reminder, 1 task. */
    private Rule rule(String name, int type, long when, String rrule) throws Exception {
        // The event is a date-time whose value is in milliseconds. A non-null rrule attribute
        // makes the rule repeat, as in FREQ=DAILY for a daily reminder.
        EventBase event = EventBase.getInstance("datetime");
        event.setName("time");
        event.setValue(when);
        if (rrule != null) {
            HashMap<String, String> attrs = new HashMap<>();
            attrs.put("rrule", rrule);
            event.setCustomAttributes(attrs);
        }
        TaskBase task = new TaskBase();
        task.setName("alarm");
        task.setType("alarm");
        task.setValue(name);
        // The same address is both the creator and the recipient, which is why the rule can be
        // found again with findByUserFor.
        Rule rule = new Rule(name, "me@me.com", "me@me.com");
        rule.setEvent(event);
        rule.setTask(task);
        rule.setType(type);
        PiReminderApp.saveRuleWithAction(app, rule, "SAVE_BOTH");
        // Drains the queued save work; without it the lookup below may not find the rule yet.
        WorkQueue.runAll();
        // Returns the copy held by ruleDao, so its id is the stored one. Rule names must therefore
        // be unique within a test.
        for (Rule r : PiReminderApp.ruleDao.findByUserFor("me@me.com")) {
            if (name.equals(r.getName())) return r;
        }
        throw new AssertionError("not saved: " + name);
    }

    /** The main screen with its rule list loaded and laid out. */
    private static RecyclerView mainList(int rows) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rule_list);
        // The adapter may not be attached, or may not be filled yet, when setup returns, so this
        // waits until it holds at least the expected number of rows.
        OnlineFixture.waitFor("the rule list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= rows);
        // The 1080 by 4000 layout is tall enough to bind every row these tests create. An unbound
        // row has no view holder, and row() would then fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Positions follow the adapter's own list order, which is by time rather than by creation.
     */
    private static int position(RecyclerView list, String name) {
        RuleListAdapter2 adapter = (RuleListAdapter2) list.getAdapter();
        for (int i = 0; i < adapter.rules.size(); i++) {
            if (name.equals(adapter.rules.get(i).getName())) return i;
        }
        throw new AssertionError("no row " + name);
    }

    private static View row(RecyclerView list, String name) {
        return list.findViewHolderForAdapterPosition(position(list, name)).itemView;
    }

    /** Taps the row's overflow button and picks the item as the popup hands it to the row's menu listener. */
    private static void overflow(RecyclerView list, String name, int itemId) {
        RuleListAdapter2 adapter = (RuleListAdapter2) list.getAdapter();
        View button = row(list, name).findViewById(R.id.overflowRuleBtn);
        // Clicks the real button, then inflates rule_item_menu into a separate popup menu, only to
        // obtain a MenuItem with the requested id. That item is handed to a RuleMenuListener built
        // for this row's rule.
        button.performClick();
        Menu menu = new PopupMenu(adapter.activity, button).getMenu();
        adapter.activity.getMenuInflater().inflate(R.menu.rule_item_menu, menu);
        MenuItem item = menu.findItem(itemId);
        new RuleMenuListener(adapter, adapter.rules.get(position(list, name))).onMenuItemClick(item);
        // Runs any work the action posted, such as showing a dialog, before the caller inspects
        // it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTaskMarkedDoneFromTheOverflowMenuIsStoredDone() throws Exception {
        // Type 1 makes this a task, due in two hours.
        Rule task = rule("Buy milk", 1, System.currentTimeMillis() + 2 * HOUR, null);
        RecyclerView list = mainList(1);

        overflow(list, "Buy milk", R.id.menu_task_done);
        WorkQueue.runAll();

        assertTrue(PiReminderApp.ruleDao.findById(task.getId()).isTaskDone());
    }

    @Test
    public void skippingAnOccurrenceAndSnoozingMoveTheReminderOn() throws Exception {
        long when = System.currentTimeMillis() + HOUR;
        Rule daily = rule("Stretch", 0, when, "FREQ=DAILY");
        Rule once = rule("Call Bob", 0, when + HOUR, null);
        RecyclerView list = mainList(2);

        // a repeating reminder's "skip this occurrence" moves it to the next day
        overflow(list, "Stretch", R.id.menu_task_done);
        WorkQueue.runAll();
        assertEquals(when + 24 * HOUR, (long) RuleActions.loadRule(daily.getId()).getEvent().getLongValue());

        // snooze: the first offered time becomes the reminder's stored time
        overflow(list, "Call Bob", R.id.menu_snooze);
        // Picks the first time offered in the snooze dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        WorkQueue.runAll();
        long snoozed = RuleActions.loadRule(once.getId()).getEvent().getLongValue();
        assertTrue(snoozed != when + HOUR);
        // The row in the list must show the same time as the stored rule, which shows the adapter
        // was refreshed.
        assertEquals((long) ((RuleListAdapter2) list.getAdapter()).rules.get(position(list, "Call Bob")).getEvent().getLongValue(), snoozed);
    }

    @Test
    public void aDeletedRowsTimeShowsAgainOnTheRowBelowThatSharedIt() throws Exception {
        // The reminders are for noon tomorrow, and two calls share the time one hour later. The
        // second and third rows are read from the adapter because the order of the two equal times
        // is not fixed here. The third row's time is hidden because it matches the row above it.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_YEAR, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        rule("Lunch", 0, noon.getTimeInMillis(), null);
        rule("Call Ann", 0, noon.getTimeInMillis() + HOUR, null);
        rule("Call Bob", 0, noon.getTimeInMillis() + HOUR, null);
        RecyclerView list = mainList(3);
        String second = ((RuleListAdapter2) list.getAdapter()).rules.get(1).getName();
        String third = ((RuleListAdapter2) list.getAdapter()).rules.get(2).getName();
        assertEquals(View.INVISIBLE, row(list, third).findViewById(R.id.event_value).getVisibility());

        overflow(list, second, R.id.menu_delete);
        // Confirms the delete dialog. Once it is gone, the former third row sits under the noon
        // row and must show its time again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        relayout(list, 2);

        assertEquals(View.VISIBLE, row(list, third).findViewById(R.id.event_value).getVisibility());
    }

    @Test
    public void rulesSelectedInActionModeAreDeletedTogether() throws Exception {
        long now = System.currentTimeMillis();
        Rule one = rule("One", 0, now + HOUR, null);
        Rule two = rule("Two", 0, now + 2 * HOUR, null);
        Rule three = rule("Three", 0, now + 3 * HOUR, null);
        RecyclerView list = mainList(3);

        // A long press on One starts action mode with One selected, and a tap on Three's
        // right-hand area adds Three to the selection.
        row(list, "One").findViewById(R.id.rule_row).performLongClick();
        ShadowLooper.idleMainLooper();
        row(list, "Three").findViewById(R.id.rule_row_right_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page(list).isActionModeActive());
        deleteSelected(list);
        // The deletes may finish after WorkQueue is drained, so this polls until both rules are
        // gone.
        OnlineFixture.waitFor("the deletes", () -> PiReminderApp.ruleDao.findById(one.getId()) == null
                && PiReminderApp.ruleDao.findById(three.getId()) == null);

        assertNull(PiReminderApp.ruleDao.findById(one.getId()));
        assertNull(PiReminderApp.ruleDao.findById(three.getId()));
        assertNotNull(PiReminderApp.ruleDao.findById(two.getId()));
        // Only Two remains, both in storage and in the list.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void remindersAddedWhileTheListShowsLeaveTheSelectionOnThePressedRows() throws Exception {
        long now = System.currentTimeMillis();
        Rule alpha = rule("Alpha", 0, now + HOUR, null);
        Rule charlie = rule("Charlie", 0, now + 3 * HOUR, null);
        RecyclerView list = mainList(2);
        // Bravo sorts in above Charlie's row after that row was bound
        Rule bravo = rule("Bravo", 0, now + 2 * HOUR, null);
        relayout(list, 3);

        row(list, "Charlie").findViewById(R.id.rule_row).performLongClick();
        ShadowLooper.idleMainLooper();
        // a reminder sorted in above the selected row while selecting
        Rule early = rule("Early", 0, now + HOUR / 2, null);
        relayout(list, 4);
        deleteSelected(list);
        OnlineFixture.waitFor("the delete", () -> PiReminderApp.ruleDao.findById(charlie.getId()) == null);

        assertNotNull(PiReminderApp.ruleDao.findById(alpha.getId()));
        assertNotNull(PiReminderApp.ruleDao.findById(bravo.getId()));
        assertNotNull(PiReminderApp.ruleDao.findById(early.getId()));
    }

    private static void relayout(RecyclerView list, int rows) throws Exception {
        // Runs posted adapter updates and waits for the row count. Laying out again then binds
        // view holders for rows that were added or moved.
        ShadowLooper.idleMainLooper();
        OnlineFixture.waitFor("the new row", () -> list.getAdapter().getItemCount() >= rows);
        list.layout(0, 0, 1080, 4000);
    }

    /** Taps Delete in the action mode's bar and confirms. */
    private static void deleteSelected(RecyclerView list) throws Exception {
        RuleListFragment page = page(list);
        // Reads the fragment's private fields by reflection, so the names must match the fields
        // declared in RuleListFragment.
        ActionMode mode = field(page, "actionMode");
        ActionMode.Callback callback = field(page, "actionModeCallback");
        // Calls the callback with the bar's delete item as a tap would, then confirms the dialog
        // that follows and drains the queue.
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        WorkQueue.runAll();
    }

    @Test
    public void aRuleMovedToALabelKeepsTheLabel() throws Exception {
        Label work = new Label();
        work.setName("Work");
        work.setUUId(UUID.randomUUID().toString());
        work.setServerId(-1L);
        PiReminderApp.labelDao.addLabel(work);
        Rule report = rule("Report", 0, System.currentTimeMillis() + HOUR, null);
        RecyclerView list = mainList(1);

        overflow(list, "Report", R.id.menu_move_to);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView labels = picker.findViewById(R.id.listView);
        // Ticks the checkbox on the first row of the label picker, then confirms the picker.
        labels.getAdapter().getView(0, null, labels).findViewById(R.id.checkbox).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        WorkQueue.runAll();

        // The label is read back from the stored rule, not from the list.
        ArrayList<Label> stored = PiReminderApp.ruleDao.findById(report.getId()).getLabels();
        assertEquals(1, stored.size());
        assertEquals("Work", stored.get(0).getName());
    }

    private static RuleListFragment page(RecyclerView list) {
        FragmentActivity activity = (FragmentActivity) list.getContext();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RuleListFragment) return (RuleListFragment) f;
        }
        throw new AssertionError("no rule list page");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}

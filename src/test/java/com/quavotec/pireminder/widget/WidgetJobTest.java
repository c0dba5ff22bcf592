/*
 * Runs the home-screen widget end to end under Robolectric: each test stores rules through the
 * app's DAOs, places a widget with the shadow AppWidgetManager, and checks the header text and the
 * rows that the WidgetService factory builds. setUp starts the manifest's providers and then
 * relaunches as guest, before any test touches the DAOs. The first test also fires the row-tap
 * template and the voice button and checks the activities they start. The second drives the
 * WidgetSettings dialog and reads back what it stored in AppPrefs and what the widget then shows.
 */
package com.quavotec.pireminder.widget;

import com.quavotec.pireminder.services.GuestFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.fragments.RuleListFragment;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.tasks.AlarmTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import app.support.AppPrefs;
import host.PhoneHost;

/** Job 20: the home-screen widget: its list of rules by mode, label and search, its buttons and its settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {
    private PiReminderApp app;
    /**
     * Creates widgets and keeps the views each one was last given; header() and the button clicks
     * read those views, so they see a change only after the provider has pushed new views.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        // The manifest's content providers are created here, as at a phone's process start, ahead
        // of the guest relaunch on the next line.
        PhoneHost.startProviders(app);
        GuestFixture.relaunchAsGuest(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Saves the event and the task first, so the rule refers to stored rows when it is inserted; a
     * null label leaves the rule's labels unset.
     */
    private Rule rule(String name, long when, Label label) {
        DateTimeEvent event = new DateTimeEvent();
        event.setValue(when);
        PiReminderApp.eventDao.saveEvent(event);
        AlarmTask task = new AlarmTask();
        PiReminderApp.taskDao.insertTask(task);
        Rule rule = new Rule();
        rule.setName(name);
        rule.setUserBy("me@me.com");
        rule.setUserFor("me@me.com");
        rule.setServerId(-1L);
        rule.setEvent(event);
        rule.setTask(task);
        if (label != null) rule.setLabels(new ArrayList<>(Collections.singletonList(label)));
        PiReminderApp.ruleDao.insertRule(rule);
        return rule;
    }

    /** A time today (from noon on), or later by whole days. */
    private static long at(int days, int hour) {
        // The day is moved first and then the hour is set; for example, at(1, 10) gives tomorrow
        // at 10:00, with seconds and milliseconds kept from now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    /**
     * Builds the service with the widget id as an extra, then runs the factory's onCreate and
     * onDataSetChanged in that order, as a launcher does before it reads rows.
     */
    private RemoteViewsService.RemoteViewsFactory list(int widgetId) {
        Intent intent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private String rowName(RemoteViewsService.RemoteViewsFactory factory, int position) {
        RemoteViews row = factory.getViewAt(position);
        // The RemoteViews are inflated into a throwaway FrameLayout so the name TextView can be
        // read like an ordinary view.
        View v = row.apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(R.id.widget_rule_name)).getText().toString();
    }

    private String header(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.header_title)).getText().toString();
    }

    @Test
    public void aPlacedWidgetListsTodaysRulesAndOpensOneOnTap() throws Exception {
        rule("Buy milk", at(0, 20), null);
        rule("Next week", at(7, 20), null);
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // a saved rule refreshes every widget, as the app does after a change
        PiReminderApp.updateWidget(app);
        // Runs the work that the update posted to the main looper, so the header checked next
        // reflects it.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.text_today), header(id));

        RemoteViewsService.RemoteViewsFactory factory = list(id);
        assertEquals(1, factory.getCount());
        assertEquals("Buy milk", rowName(factory, 0));

        // a tap on a row fills the list's template with the row's rule and opens it
        PendingIntent template = PendingIntent.getActivity(app, 0, new Intent(app, AlarmDialogActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // With FLAG_NO_CREATE, getActivity returns null unless an equal PendingIntent already
        // exists, so a non-null value proves the widget registered this template for
        // AlarmDialogActivity under request code 0.
        assertNotNull(template);
        // Takes the earliest rule by event time, the same one the list shows, to stand in for the
        // extras a tapped row would carry.
        Rule shown = PiReminderApp.ruleDao.findFiltered(RuleListFragment.buildQueryParams(18), "event.value asc", 10).get(0);
        // FLAG_MUTABLE lets send() fill the template with this intent's extras, the same way a
        // tapped row fills it.
        template.send(app, 0, new Intent().putExtra("rule", shown).putExtra("EXTRA_IS_ALARM", false));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmDialogActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Buy milk", ((Rule) opened.getSerializableExtra("rule")).getName());

        // the voice button opens the editor with its action
        widgets.getViewFor(id).findViewById(R.id.add_voice_rule_btn).performClick();
        Intent voice = shadowOf(app).getNextStartedActivity();
        assertEquals(AddRuleActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals("ACTION_VOICE", voice.getAction());
    }

    @Test
    public void theSettingsDialogSetsLabelAndSearchAndTheListFollows() throws Exception {
        Label work = new Label();
        work.setName("Work");
        work.setUUId(UUID.randomUUID().toString());
        work.setColor("#3366CC");
        work.setServerId(-1L);
        PiReminderApp.labelDao.addLabel(work);
        rule("Report", at(1, 10), work);
        rule("Slides", at(1, 11), work);
        rule("Buy milk", at(0, 20), null);
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // Before any settings are chosen, only today's "Buy milk" is listed; the two Work rules
        // fall tomorrow.
        assertEquals(1, list(id).getCount());

        // the header opens the settings of this widget
        widgets.getViewFor(id).findViewById(R.id.header_title).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetSettings.class.getName(), open.getComponent().getClassName());
        // setup() takes WidgetSettings to resumed, which shows the AlertDialog that is fetched
        // next as the latest dialog.
        Robolectric.buildActivity(WidgetSettings.class, open).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(R.id.list);
        // rows: home, today, pending, subscribed, then the labels
        RadioButton radio = rows.getAdapter().getView(4, null, rows).findViewById(R.id.radio);
        // Position 4 is the first row after the four fixed pages, so it holds the only label,
        // Work.
        assertEquals("Work", radio.getText().toString());
        radio.performClick();
        ((EditText) dialog.findViewById(R.id.search_term)).setText("Rep");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Choosing a label row stores mode 3 together with that label's UUID for this widget id.
        assertEquals(3, AppPrefs.getWidgetMode(app, id));
        assertEquals(work.getUUId(), AppPrefs.getWidgetLabelUuid(app, id));
        assertEquals("Work: Rep", header(id));
        RemoteViewsService.RemoteViewsFactory factory = list(id);
        assertEquals(1, factory.getCount());
        assertEquals("Report", rowName(factory, 0));

        // a fixed page clears the label
        widgets.getViewFor(id).findViewById(R.id.header_title).performClick();
        // The header's click is handled again, and the intent it started opens a fresh settings
        // activity.
        Robolectric.buildActivity(WidgetSettings.class, shadowOf(app).getNextStartedActivity()).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        rows = dialog.findViewById(R.id.list);
        // Row 0 is the home page; the empty search term set below clears the earlier "Rep".
        radio = rows.getAdapter().getView(0, null, rows).findViewById(R.id.radio);
        radio.performClick();
        ((EditText) dialog.findViewById(R.id.search_term)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing a fixed page resets the mode to 0, empties the stored label UUID and brings
        // back the home title.
        assertEquals(0, AppPrefs.getWidgetMode(app, id));
        assertEquals("", AppPrefs.getWidgetLabelUuid(app, id));
        assertEquals(app.getString(R.string.title_home), header(id));
    }
}

/*
 * Feeds a widget's list with rule rows. onDataSetChanged builds a new list outside any lock and
 * swaps it into rules while holding the list's monitor. getCount and getViewAt read under the same
 * monitor, so they see either the old or the new list whole. getViewAt then reloads missing event
 * or task values and builds the row's views and click intent outside the lock.
 */
package widgetlist;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.fragments.RuleListFragment;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.support.AppPrefs;
import app.support.RuleActions;
import app.support.StringUtils;

/**
 * The rows of one widget: the rules of the page the widget was set to in WidgetSettings (its
 * mode, its label for mode 3, and its search text), read from RuleDao the way the rule list reads
 * them, from the start of yesterday on. Each row's fill-in intent carries the rule, so a tap opens
 * it in AlarmDialogActivity for viewing.
 */
public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Cap passed to findFiltered as the row limit.
     */
    private static final int MAX_ROWS = 200;

    private final Context context;
    private final int appWidgetId;
    private final List<Rule> rules = new ArrayList<>();

    public WidgetListFactory(Context context, Intent intent, RemoteViewsService service) {
        this.context = context;
        // Without the extra the id is INVALID_APPWIDGET_ID, and the widget's settings are then
        // looked up under that id.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        List<Rule> loaded = new ArrayList<>();
        // When logged out, or before the rule DAO exists, an empty list is swapped in, which
        // clears the widget.
        if (PiReminderApp.isLoggedIn() && PiReminderApp.ruleDao != null) {
            int mode = AppPrefs.getWidgetMode(context, appWidgetId);
            // No stored mode shows today's rules, as the widget's title does.
            if (mode == -1) {
                mode = 18;
            }
            String searchText = AppPrefs.getWidgetSearchMode(context, appWidgetId);
            Label label = null;
            String labelUuid = AppPrefs.getWidgetLabelUuid(context, appWidgetId);
            // A label is only looked up for mode 3 with a stored uuid; other modes query with
            // none.
            if (mode == 3 && StringUtils.hasText(labelUuid)) {
                label = PiReminderApp.labelDao.getLabelByUuid(labelUuid);
            }
            // Midnight at the start of yesterday in the device time zone, so yesterday's rules
            // still show.
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DATE, -1);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            // Sorted by the event value, descending for modes isDescendingMode accepts and
            // ascending otherwise; completed rules follow the app-wide setting, not a per-widget
            // one.
            loaded.addAll(PiReminderApp.ruleDao.findFiltered(
                    RuleListFragment.buildQueryParams(mode, searchText, label, start.getTime(), null, AppPrefs.isShowCompleted(context)),
                    "event.value " + (RuleListFragment.isDescendingMode(mode) ? "desc" : "asc"), MAX_ROWS));
        }
        synchronized (rules) {
            rules.clear();
            rules.addAll(loaded);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (rules) {
            rules.clear();
        }
    }

    @Override
    public int getCount() {
        synchronized (rules) {
            return rules.size();
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Rule rule;
        synchronized (rules) {
            // A position outside the list yields no row.
            if (position < 0 || position >= rules.size()) {
                return null;
            }
            // Only the reference is taken under the lock; the reloads and view building below run
            // without it.
            rule = rules.get(position);
        }
        // An event or task read without its value is loaded again by id.
        if (rule.getEvent().getValue() == null) {
            rule.setEvent(PiReminderApp.eventDao.findById(rule.getEvent().getId()));
        }
        if (rule.getTask().getValue() == null) {
            rule.setTask(PiReminderApp.taskDao.findById(rule.getTask().getId()));
        }

        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
        row.setImageViewResource(R.id.widget_rule_icon, RuleActions.getRuleIcon(rule, false));
        row.setTextViewText(R.id.widget_rule_name, rule.getTokenizedName(context));
        row.setTextViewText(R.id.widget_rule_time, rule.getEvent().getMiniValueString(context));
        String taskText = rule.getTask().getTokenizedValue(context, rule.getEvent().getLongValue()).toString();
        // The task text is left blank when it equals the rule name ignoring case, so the row does
        // not show the name twice.
        row.setTextViewText(R.id.widget_rule_task, taskText.equalsIgnoreCase(rule.getName()) ? "" : taskText);

        Intent fillInIntent = new Intent();
        // Merged into the list's pending intent template, so a tap delivers this rule.
        fillInIntent.putExtra("rule", rule);
        // Marks the opening as a view of the rule rather than an alarm.
        fillInIntent.putExtra("EXTRA_IS_ALARM", false);
        row.setOnClickFillInIntent(R.id.widget_row, fillInIntent);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the system show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which is why hasStableIds answers false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}

/*
 * Shows the user's rules as a date-ordered RecyclerView list under a collapsible week/month
 * calendar, with a search box, a floating add menu and multi-select deletion. The int mode, an
 * optional label and the search text are turned by buildQueryParams into condition keys and values
 * that ruleDao.findFiltered runs. filterAndDecorateRules then attaches each rule's event and task,
 * drops rules that can't be shown, tallies per-day colours for the calendar dots and sorts the
 * page. The rules list is the shared state: paging prepends earlier pages, calendar taps insert
 * placeholder day rows with negative ids, insertInlineAds splices ad rows with id -1 into a page,
 * and RuleChangeReceiver patches the list in place as rule broadcasts arrive. fetchRules starts a
 * RuleLoaderThread for full loads, while a 60-second timer and a 500 ms search debounce run on
 * main-thread handlers.
 */
package com.quavotec.pireminder.fragments;

import app.support.AppLog;
import app.support.AppPrefs;
import app.support.StringUtils;
import app.support.LinkUtils;
import app.support.RuleActions;
import app.support.SyncManager;
import app.support.SystemSettingsHelper;
import app.support.ThemeUtils;
import app.ui.BaseListFragment;
import app.ui.ContactListFragment;
import app.rules.adapter.RuleListAdapter;
import share.ShareHelper;
import app.ui.CircleTransform;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wefika.calendar.manager.CalendarManager;
import com.wefika.calendar.manager.Month;
import com.google.android.material.appbar.AppBarLayout;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.AlarmTask;
import com.quavotec.pireminder.model.tasks.TaskBase;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.wefika.calendar.CollapseCalendarView;
import org.joda.time.LocalDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.wefika.calendar.manager.Week;

public class RuleListFragment extends BaseListFragment implements SearchView.OnQueryTextListener, View.OnClickListener, SearchView.OnSuggestionListener {

    private static final String LOG_TAG = RuleListFragment.class.getName();
    /**
     * The four search words that switch the list to a preset filter. buildQueryParams maps them,
     * ignoring case, to modes 18, 16, 17 and 13. loadRules still pages only when the search text
     * equals one of them exactly as written here.
     */
    private final static String[] QUICK_FILTERS = {"Today", "Incoming", "Outgoing", "Pending Tasks"};
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private ScrollView addRuleScroll;
    private View downArrowLayout;
    private View noAlertsText;
    private ImageButton noAlertsButton;
    private FloatingActionsMenu addRuleMenu;
    private FloatingActionButton addRuleButton;
    private FloatingActionButton addRuleVoiceButton;
    private FloatingActionButton addRuleOthersButton;
    private FloatingActionButton userAButton;
    private FloatingActionButton userBButton;
    private FloatingActionButton ruleAButton;
    private FloatingActionButton ruleBButton;
    // Picasso keeps targets only weakly, so the photo targets are held here until they load.
    private final List<Target> photoTargets = new ArrayList<>();
    private RecyclerView recyclerView;
    private androidx.appcompat.view.ActionMode actionMode;
    private boolean actionModeActive = false;
    /**
     * Rules ticked while the contextual action mode is open. Its size drives the action-mode title
     * and the select-all toggle, and a fresh empty set replaces it when the mode ends.
     */
    private Set<Rule> selectedRules = new HashSet<>();
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Set true by fetchRules before a loader starts; while it is true, non-refresh fetches are
     * skipped.
     */
    boolean fetching = false;
    /**
     * Start time of the last loader. Non-refresh fetches within five seconds of it are dropped,
     * and onPause zeroes it so the first fetch after returning is not throttled.
     */
    private long lastFetchTime = 0;
    RuleListAdapter ruleAdapter;
    /**
     * Rows in display order, mixing real rules with placeholder day rows and ad rows; the adapter
     * is built with this list and is notified after each change made here.
     */
    List<Rule> rules;
    /**
     * Filter selector used across the class. It picks the query conditions in buildQueryParams,
     * the in-memory check in matchesMode, the sort direction (modes 12 and 14 are newest-first)
     * and the type a new rule gets.
     */
    int mode = 0;
    int scrollPosition = 0;
    /**
     * Whether rules with synced value 8 are listed. Only modes 0 and 3 add that condition to the
     * query, which is why the menu item is visible only in those modes.
     */
    boolean showCompleted = true;
    private AppBarLayout appBarLayout;
    private CollapseCalendarView collapseCalendar;
    private LinearLayoutManager layoutManager;
    private boolean scrolledUp;
    private LinearLayout userListLayout;
    /**
     * Current search box text. Free text turns off paging in loadRules, and it is matched both by
     * the SQL search clause and again in memory by matchesQuery.
     */
    String searchText;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Optional label filter read from the "LABEL" argument. When set, it narrows modes 0, 3 and 14
     * to rules carrying its UUID, and it overrides row and calendar-dot colours.
     */
    Label label;
    CalendarManager calendarAdapter;
    private ShowcaseView showcaseView;
    private RuleChangeReceiver ruleReceiver;
    /**
     * Per-day tally keyed by an "MMddyyyy" day string, mapping each colour to how many loaded
     * rules on that day use it; applyDayColors turns it into calendar dots.
     */
    HashMap<String, HashMap<String, Integer>> dayColorCounts = new HashMap<>();
    /**
     * Random number drawn in setupRemoteConfig and again on each tab selection. Inline ads appear
     * only when the remote ad frequency is not greater than it.
     */
    private int adBucket;
    private ContactListFragment contactListFragment;
    private View transparentOverlay;
    private MenuItem showCompletedItem;
    private SearchView searchView;
    private SimpleCursorAdapter suggestionsAdapter;
    private Handler searchHandler;
    private Runnable searchRunnable;
    private Handler refreshHandler = new Handler();
    /**
     * Every minute, clears each event's cached mini value string and redraws the list so the
     * adapter rebuilds those strings. It reposts itself every time, including while rules is still
     * null.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (rules != null) {

                for (Rule rule : rules) {
                    if (rule != null && rule.getEvent() != null) {
                        rule.getEvent().setMiniValueString(null);
                    }
                }
                if (ruleAdapter != null) {
                    ruleAdapter.notifyDataSetChanged();
                }
            }
            // Schedule the next update in 60 seconds
            refreshHandler.postDelayed(this, 60000);
        }
    };

    public RuleListFragment() {
        super();
        searchHandler = new Handler();
        mode = 0;
    }

    /**
     * Linear scan by numeric id. A rule without an id never matches, so a rule that has no id yet
     * is never reported as listed.
     */
    private boolean containsRule(Rule rule) {
        for (Rule oldRule : rules) {
            if (rule.getId() != null && oldRule.getId() != null && rule.getId()
                    .longValue() == oldRule.getId().longValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads one page of rules ending at end, and starting at start when given, then decorates it.
     * isHistory appends the page after the existing rows; otherwise it is prepended as earlier
     * rules. Either way the adapter is notified of exactly the inserted range.
     */
    private void loadRules(Date start, Date end, boolean isHistory, int pageSize) {
        // Free-text searches are not paged. Only the four quick-filter words, compared with exact
        // case, continue past this check.
        if (StringUtils.hasText(searchText) && !Arrays.asList(QUICK_FILTERS).contains(searchText)) {
            return;
        }
        HashMap<String, String> queryParams =
                buildQueryParams(mode, searchText, label, start, end, showCompleted);
        // Normal modes query newest-first, so the page limit keeps the rules closest before end;
        // processRules then re-sorts the page into display order. Descending modes query
        // oldest-first.
        String sortColumn =
                "event.value " + (isDescendingMode(mode) ? "asc" : "desc");
        List<Rule> items = PiReminderApp.ruleDao.findFiltered(queryParams, sortColumn, pageSize);
        processRules(items);
        if (isHistory) {
            int oldSize = rules.size();
            rules.addAll(items);
            if (ruleAdapter != null) {
                ruleAdapter.notifyItemRangeInserted(oldSize, items.size());
            }
        } else {
            // Prepending at index 0 keeps the earlier rules above the rows already shown.
            rules.addAll(0, items);
            if (ruleAdapter != null) {
                ruleAdapter.notifyItemRangeInserted(0, items.size());
            }
            // When a bounded load finds nothing, a placeholder row for the start day is inserted
            // so the selected day still shows in the list.
            if (items.size() == 0 && start != null) {
                long desiredTime = start.getTime();
                insertCalendarRow(desiredTime);
            }
        }
        refreshEmptyState();
    }

    /**
     * Picks the lower bound for loading rules older than the first row. Example: the first row is
     * on day 10 and the calendar's selected date is day 3 of the same month. Midnight of day 10 is
     * after day 3, so start is day 3 and everything in between is loaded, up to 1000 rows. If the
     * selected date is day 12, start stays null and only the 50 rules just before the first row
     * load. An empty list also leaves start null.
     */
    void loadEarlierRules() {
        Date selectedDate = getSelectedDate();
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.setTime(selectedDate);
        Date start = null;
        if (rules != null && rules.size() > 0) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(rules.get(0).getEvent().getLongValue());
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            start = startCal.getTimeInMillis() <= selectedDate.getTime() ? null : selectedDate;
        }
        loadRulesFrom(start);
    }

    /**
     * The upper bound is the first row's event time, or now when the list is empty. A bounded
     * range may load up to 1000 rows; an open one loads only 50.
     */
    private void loadRulesFrom(Date start) {
        Date last = rules.size() > 0 ? new Date(rules.get(0).getEvent().getLongValue()) : new Date();
        loadRules(start, last, false, start != null ? 1000 : 50);
    }

    /**
     * Type -1 marks a rule whose type is still to be chosen. Task modes 13–15 and modes 0 and 3
     * give it type 1; every other mode gives type 0, so mode 1 yields 0. An active label filter
     * replaces the rule's labels with a list holding only that label before AddRuleActivity opens.
     */
    private void openAddRuleEditor(Rule rule, boolean inviteOthers, boolean isVoice) {
        if (rule == null) {
            rule = new Rule();
            rule.setType(-1);
        }
        if (rule.getType() == -1) {
            if (!isTaskMode() && mode != 0 && mode != 3) {
                rule.setType(0);
            } else {
                rule.setType(1);
            }
        }
        if (label != null) {
            ArrayList<Label> labels = new ArrayList<>();
            labels.add(label);
            rule.setLabels(labels);
        }
        startAddRuleActivity(getActivity(), rule, inviteOthers, isVoice);
    }

    /**
     * Modes 13, 14 and 15, which buildQueryParams restricts to rule type 1.
     */
    private boolean isTaskMode() {
        return mode == 13 || mode == 14 || mode == 15;
    }

    void processRules(List<Rule> items) {
        filterAndDecorateRules(items, true);
    }

    /**
     * Works in two passes. The first gathers event and task ids so each DAO is queried once. The
     * second attaches the loaded objects and removes rules that are marked deleted (mute 2), lack
     * an event or an event value, lack a task entry, or fail the search text. Surviving rules are
     * optionally tallied into dayColorCounts, and the list is sorted in place into display order.
     */
    private void filterAndDecorateRules(List<Rule> items, boolean populateColors) {

        long[] eventIds = new long[items.size()];
        long[] taskIds = new long[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Rule rule = items.get(i);
            // Rules with mute 2 leave id 0 in both arrays; the next pass removes them anyway.
            if (rule.getMute() != 2) {
                eventIds[i] = rule.getEvent().getId();
                taskIds[i] = rule.getTask().getId();
            }
        }
        HashMap<Long, EventBase> eventMap = PiReminderApp.eventDao.getEventsByIds(eventIds);
        HashMap<Long, TaskBase> taskMap = PiReminderApp.taskDao.getTasksByIds(taskIds);
        for (Iterator<Rule> iterator = items.iterator(); iterator.hasNext(); ) {
            Rule rule = iterator.next();

            if (rule.getMute() == 2) {
                //deleted
                AppLog.warnOnly(LOG_TAG, "refreshListUI rule is set to delete:" + rule.getId());
                iterator.remove();
                continue;
            }
            if (!eventMap.containsKey(rule.getEvent().getId())) {
                //no event
                AppLog.error(LOG_TAG, "refreshListUI null event for rule id:" + rule.getId());
                iterator.remove();
                continue;
            }
            EventBase event = eventMap.get(rule.getEvent().getId());
            if (event == null) {
                //no event
                AppLog.error(LOG_TAG, "refreshListUI null event for rule id:" + rule.getId());
                iterator.remove();
                continue;
            }
            if (event.getValue() == null) {
                //no value
                AppLog.error(LOG_TAG, "refreshListUI null event value for rule id:" + rule.getId());
                iterator.remove();
                continue;
            }
            event.getTypeString(getActivity());
            rule.setEvent(event);
            if (!taskMap.containsKey(rule.getTask().getId())) {
                //no task
                AppLog.error(LOG_TAG, "refreshListUI null event for rule id:" + rule.getId());
                iterator.remove();
                continue;
            }
            // A task key that maps to null does not drop the rule: a substitute AlarmTask carrying
            // the rule's name as its value keeps the row.
            TaskBase task = taskMap.get(rule.getTask().getId());
            if (task == null) {
                AppLog.error(LOG_TAG, "refreshListUI null task for rule id:" + rule.getId());
                task = new AlarmTask();
                task.setId(rule.getTask().getId());
                task.setValue(rule.getName());
                task.setName("T");
            }
            rule.setTask(task);
            // A second, in-memory check through matchesQuery drops rules the search text does not
            // match.
            if (StringUtils.hasText(searchText) && !matchesQuery(getActivity(), rule, searchText)) {
                iterator.remove();
                continue;
            }
            // With populateColors false, only filtering and sorting happen and dayColorCounts is
            // left untouched.
            if (!populateColors) {
                continue;
            }
            // Every rule on one calendar day shares a key. For example, two rules of colour A and
            // one of colour B on one day give that day's map {A: 2, B: 1}. With a label filter,
            // the label's colour is counted for every rule, and blank or "#009688" colours are
            // counted as "#4DB6AC".
            String dayKey = new SimpleDateFormat("MMddyyyy", Locale.US).format(new Date(rule.getEvent().getLongValue()));
            String color = (label != null) ? label.getColor() : rule.getColor();
            if (StringUtils.isBlank(color) || color.equals("#009688")) {
                color = "#4DB6AC";
            }
            HashMap<String, Integer> map = dayColorCounts.get(dayKey);
            if (map == null) {
                map = new HashMap<>();
            }
            Integer count = 0;
            if (map.get(color) != null) {
                count = map.get(color);
            }
            count = count + 1;
            map.put(color, count);
            dayColorCounts.put(dayKey, map);
        }
        // Ascending for normal modes, descending for modes 12 and 14.
        Collections.sort(items, new RuleDateComparator(!(isDescendingMode(mode))));

    }

    /**
     * Builds suggestion rows from stored search history whose text starts with the typed prefix,
     * or from all of it when the text is blank. Quick filters are then added only while fewer than
     * four rows exist; history rows themselves have no cap. Example: blank text and three history
     * entries give those three rows plus "Today" only.
     */
    private void updateSearchSuggestions(String text) {
        MatrixCursor suggestions = new MatrixCursor(new String[]{"_id", "search"});
        Set<String> historyTemp = AppPrefs.getGlobalSearchHistory(getActivity());
        String[] history;
        if (historyTemp != null && !historyTemp.isEmpty()) {
            history = historyTemp.toArray(new String[historyTemp.size()]);

            for (int i = 0; i < history.length; i++) {
                if (StringUtils.isBlank(text) || history[i].toLowerCase().startsWith(text.toLowerCase())) {
                    suggestions.addRow(new Object[]{i, history[i]});
                }
            }
        }
        for (int i = 0; i < QUICK_FILTERS.length; i++) {
            if (suggestions.getCount() >= 4) {
                break;
            }
            if (StringUtils.isBlank(text) || QUICK_FILTERS[i].toLowerCase().startsWith(text.toLowerCase())) {
                suggestions.addRow(new Object[]{i, QUICK_FILTERS[i]});
            }
        }
        suggestionsAdapter.changeCursor(suggestions);
        suggestionsAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the calendar in step with the list. It takes the first fully visible row, falls back
     * to the first partly visible one and then to row 0. It re-initialises the calendar on that
     * row's date when forced, or when that day of the year differs from the selected one, and
     * keeps the existing min and max dates.
     */
    void updateCalendarSelection(boolean forceUpdate) {
        if (calendarAdapter == null) {
            return;
        }
        int index = ((WrapContentLinearLayoutManager) recyclerView.getLayoutManager())
                .findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = ((WrapContentLinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstVisibleItemPosition();
        }
        if (index == -1) {
            index = 0;
        }
        if (index > -1) {
            Rule rule;
            if (rules.size() > index) {
                rule = rules.get(index);
                LocalDate newDate = new LocalDate(rule.getEvent().getLongValue());
                if (forceUpdate || calendarAdapter.getSelectedDay().getDayOfYear() != newDate.getDayOfYear()) {
                    calendarAdapter.init(newDate, calendarAdapter.getMinDate(), calendarAdapter.getMaxDate());
                    collapseCalendar.populateLayout();
                }
            }
        }
    }

    /**
     * refresh bypasses throttling. Otherwise the call only stops the refresh spinner when a fetch
     * is running, when the last one started at most five seconds ago, or when the mode is 23.
     * Example: a non-refresh call three seconds after the previous fetch does nothing else.
     * loadTodayRows is passed to the loader unchanged.
     */
    private void fetchRules(boolean refresh, boolean loadTodayRows) {
        if (!refresh && (fetching || System.currentTimeMillis() - lastFetchTime <= 5 * 1000 || mode == 23)) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        fetching = true;
        if (rules == null) {
            rules = new ArrayList<>();
        }
        RuleLoaderThread ruleLoaderThread = new RuleLoaderThread(this, loadTodayRows);
        ruleLoaderThread.start();
        // Stamped after the loader starts, so the five-second window counts from the start of this
        // fetch.
        lastFetchTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Convenience overloads: this one has no search text and no label; the next ones have no date
     * bounds, and the three-argument form shows completed rules.
     */
    public static HashMap<String, String> buildQueryParams(int mode) {
        return buildQueryParams(mode, null, null);
    }

    public static HashMap<String, String> buildQueryParams(int mode, String searchText,
                                                           Label label) {
        return buildQueryParams(mode, searchText, label, null, null, true);
    }

    public static HashMap<String, String> buildQueryParams(int mode, String searchText,
                                                           Label label, boolean showCompleted) {
        return buildQueryParams(mode, searchText, label, null, null, showCompleted);
    }

    /**
     * Turns the filter state into a map for ruleDao.findFiltered. Each key is a column expression
     * ending in its operator, and each value supplies the operand. Date bounds are epoch
     * milliseconds compared against event.value cast to int. In most modes a non-blank search
     * drops the date bounds, so matches are found across all dates.
     */
    public static HashMap<String, String> buildQueryParams(int mode, String searchText,
                                                           Label label,
                                                           Date start, Date end, boolean showCompleted) {
        HashMap<String, String> params = new HashMap<>();
        // Quick-filter words override the passed mode and clear the search text. "Today" typed in
        // any mode therefore behaves as mode 18 with no text clause.
        if (StringUtils.hasText(searchText)) {
            if (searchText.toLowerCase().equals("today")) {
                mode = 18;
                searchText = "";
            } else if (searchText.toLowerCase().equals("incoming")) {
                mode = 16;
                searchText = "";
            } else if (searchText.toLowerCase().equals("outgoing")) {
                mode = 17;
                searchText = "";
            } else if (searchText.toLowerCase().equals("pending tasks")) {
                mode = 13;
                searchText = "";
            }
        }
        switch (mode) {
            // Mode 0 with a label: only an upper date bound, plus a subquery matching the label
            // UUID anywhere in the rule's 'label' attribute. Without a label, both bounds apply.
            // Hiding completed rules excludes synced 8, and rules with mute 2 are always left out.
            case 0: {
                if (label != null) {
                    if (StringUtils.isBlank(searchText) && end != null) {
                        params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                    }
                    params.put("exists", "(select 1 from rule_attrs ra where ra.rule = rule._id and ra.name='label' and ra.value like '%" + label.getUUId() + "%')");
                } else {
                    if (StringUtils.isBlank(searchText)) {
                        if (end != null) {
                            params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                        }
                        if (start != null) {
                            params.put("cast(event.value as int)>=", String.valueOf(start.getTime()));
                        }
                    }
                }
                if (!showCompleted) {
                    params.put("rule.synced<>", "8");
                }
                params.put("rule.mute<>", "2");

                break;
            }
            case 1: {
                if (StringUtils.isBlank(searchText)) {
                    if (end != null) {
                        params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                    }
                    if (start != null) {
                        params.put("cast(event.value as int)>=", String.valueOf(start.getTime()));
                    }
                }
                params.put("rule.type=", "0");
                params.put("rule.mute<>", "2");

                break;
            }
            case 2: {
                if (StringUtils.isBlank(searchText) && end != null) {
                    params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                }
                params.put("rule.type=", "1");
                params.put("rule.mute<>", "2");
                break;
            }
            // Mode 9: type-0 rules whose event is now or later; the passed bounds are ignored.
            case 9: {
                params.put("rule.type=", "0");
                params.put("cast(event.value as int)>=", String.valueOf(System.currentTimeMillis()));
                params.put("rule.mute<>", "2");

                break;
            }
            // Mode 12: type-0 rules whose event is before now, paired with newest-first ordering
            // in isDescendingMode.
            case 12: {
                params.put("rule.type=", "0");
                params.put("cast(event.value as int)<", String.valueOf(System.currentTimeMillis()));
                params.put("rule.mute<>", "2");
                break;
            }
            // Mode 13: type-1 rules whose synced value is not 8, with an upper date bound only.
            case 13: {
                if (StringUtils.isBlank(searchText) && end != null) {
                    params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                }
                params.put("rule.type=", "1");
                params.put("rule.synced<>", "8");

                break;
            }
            // Mode 14 always has an upper bound: end when given and no search is active, otherwise
            // now. Like mode 13 it excludes synced 8, and it can also be narrowed to the current
            // label.
            case 14: {
                if (StringUtils.isBlank(searchText)) {
                    if (end != null) {
                        params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                    } else {
                        params.put("cast(event.value as int)<", String.valueOf(System.currentTimeMillis()));

                    }
                } else {
                    params.put("cast(event.value as int)<", String.valueOf(System.currentTimeMillis()));
                }
                params.put("rule.type=", "1");
                params.put("rule.synced<>", "8");
                params.put("rule.mute<>", "2");
                if (label != null) {
                    params.put("exists", "(select 1 from rule_attrs ra where ra.rule = rule._id and ra.name='label' and ra.value like '%" + label.getUUId() + "%')");
                }
                break;
            }
            // Mode 15 is the complement of mode 13 on synced: it keeps only type-1 rules with
            // synced 8.
            case 15: {
                if (StringUtils.isBlank(searchText) && end != null) {
                    params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                }
                params.put("rule.type=", "1");
                params.put("rule.synced=", "8");
                params.put("rule.mute<>", "2");
                break;
            }
            case 3: {
                if (label != null) {
                    if (StringUtils.isBlank(searchText) && end != null) {
                        params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                    }
                    params.put("exists", "(select 1 from rule_attrs ra where ra.rule = rule._id and ra.name='label' and ra.value like '%" + label.getUUId() + "%')");
                } else {
                    if (StringUtils.isBlank(searchText)) {
                        if (end != null) {
                            params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                        }
                        if (start != null) {
                            params.put("cast(event.value as int)>=", String.valueOf(start.getTime()));
                        }
                    }
                }
                if (!showCompleted) {
                    params.put("rule.synced<>", "8");
                }
                params.put("rule.mute<>", "2");

                break;
            }
            // Modes 16 and 17 split rules by whether user_for equals the current user's email.
            case 16: {
                if (StringUtils.isBlank(searchText)) {
                    if (start != null) {
                        params.put("cast(event.value as int)>=", String.valueOf(start.getTime()));
                    }
                    if (end != null) {
                        params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                    }
                }
                params.put("rule.user_for=", PiReminderApp.currentUser.getEmail());
                params.put("rule.mute<>", "2");

                break;
            }
            case 17: {
                if (StringUtils.isBlank(searchText)) {
                    if (start != null) {
                        params.put("cast(event.value as int)>=", String.valueOf(start.getTime()));
                    }
                    if (end != null) {
                        params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                    }
                }
                params.put("rule.user_for<>", PiReminderApp.currentUser.getEmail());
                params.put("rule.mute<>", "2");

                break;
            }
            // Mode 18 writes the generic bounds first. The ">=" key is then overwritten with
            // today's 00:00:00, and a "<=" bound of 23:59:59 is added, so the list covers today.
            // An "<" bound from end, if present, still applies alongside.
            case 18: {
                if (StringUtils.isBlank(searchText)) {
                    if (start != null) {
                        params.put("cast(event.value as int)>=", String.valueOf(start.getTime()));
                    }
                    if (end != null) {
                        params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                    }
                }
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                params.put("cast(event.value as int)>=", String.valueOf(cal.getTimeInMillis()));
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                params.put("cast(event.value as int)<=", String.valueOf(cal.getTimeInMillis()));
                params.put("rule.mute<>", "2");

                break;
            }
            // Mode 23 ignores start and end. It keeps rules for the current user whose event is
            // more than ten hours ago and whose synced value is below 4, leaving out copied and
            // subscribed ones. fetchRules never runs a non-refresh load in this mode.
            case 23: {
                params.put("rule.mute<>", "2");
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR_OF_DAY, -10);
                params.put("cast(event.value as int)<", String.valueOf(cal.getTimeInMillis()));
                params.put("rule.synced<", "4");
                params.put("rule.user_for=", PiReminderApp.currentUser.getEmail());
                //ignore copied and subscribed events
                params.put("not exists", "(select 1 from rule_attrs ra where ra.rule = rule._id and " +
                        "(ra.name='copied' or ra.name='subscribed'))");
                break;
            }
            // Modes 19 and 11 keep rules whose 'copied' or 'subscribed' attribute value sorts at
            // or after '1' as text; mode 10 keeps rules with social set to 1.
            case 19: {
                if (StringUtils.isBlank(searchText)) {
                    if (start != null) {
                        params.put("cast(event.value as int)>=", String.valueOf(start.getTime()));
                    }
                    if (end != null) {
                        params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                    }
                }
                params.put("exists", "(select 1 from rule_attrs ra where ra.rule = rule._id and ra.name='copied' and ra.value>='1')");
                params.put("rule.mute<>", "2");
                break;
            }
            case 11: {
                if (StringUtils.isBlank(searchText)) {
                    if (start != null) {
                        params.put("cast(event.value as int)>=", String.valueOf(start.getTime()));
                    }
                    if (end != null) {
                        params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                    }
                }
                params.put("exists", "(select 1 from rule_attrs ra where ra.rule = rule._id and ra.name='subscribed' and ra.value>='1')");
                params.put("rule.mute<>", "2");
                break;
            }
            case 10: {
                if (StringUtils.isBlank(searchText)) {
                    if (start != null) {
                        params.put("cast(event.value as int)>=", String.valueOf(start.getTime()));
                    }
                    if (end != null) {
                        params.put("cast(event.value as int)<", String.valueOf(end.getTime()));
                    }
                }
                params.put("rule.social=", "1");
                params.put("rule.mute<>", "2");
                break;
            }
        }
        // The search clause ORs the rule name, both user emails, the task text and the names of
        // the users behind either email. Its key opens a parenthesis that the value closes, so the
        // alternatives form one group.
        if (StringUtils.hasText(searchText)) {
            // Single quotes are doubled for the SQL string literal, so it's becomes it''s.
            searchText = searchText.replaceAll("'", "''");
            params.put("(rule.name", " like '%" + searchText + "%' OR rule.user_for like '%" + searchText + "%' OR rule.user_by like '%" + searchText + "%' "
                    + " OR task.value like '%" + searchText + "%' "
                    + " OR exists(select 1 from users u where rule.user_for=u.email and u.name like '%" + searchText + "%')" +
                    " OR exists(select 1 from users u where rule.user_by=u.email and u.name like '%" + searchText + "%'))");
        }
        return params;
    }

    /**
     * Modes 12 and 14, whose queries bound events to before now, are shown newest first; every
     * other mode is shown oldest first.
     */
    public static boolean isDescendingMode(int mode) {
        return mode == 12 || mode == 14;
    }

    /**
     * In-memory counterpart of buildQueryParams, used when a single rule arrives by broadcast.
     * Modes without a case, such as 23, match nothing, and a non-blank query must also pass
     * matchesQuery.
     */
    private boolean matchesMode(Rule rule, int filterMode, String query) {
        boolean matches = false;
        switch (filterMode) {
            case 0:
                matches = true;
                break;
            case 1:
                matches = rule.isReminder();
                break;
            case 2:
                matches = rule.isTask();
                break;
            // Compares each of the rule's labels with the current label by UUID, ignoring case.
            case 3: {
                ArrayList<Label> labels = rule.getLabels();
                if (labels != null) {
                    for (Label ruleLabel : labels) {
                        if (ruleLabel.getUUId().equalsIgnoreCase(label.getUUId())) {
                            matches = true;
                            break;
                        }
                    }
                }
                break;
            }
            case 9:
                matches = rule.isReminder() && rule.getEvent().getLongValue() >= System.currentTimeMillis();
                break;
            case 10:
                matches = rule.isSocial() && rule.getEvent().getLongValue() >= System.currentTimeMillis();
                break;
            case 11:
                matches = rule.isSubscribed();
                break;
            case 12:
                matches = rule.isReminder() && rule.getEvent().getLongValue() < System.currentTimeMillis();
                break;
            case 13:
            case 14:
                matches = rule.isTask() && !rule.isTaskDone();
                break;
            case 15:
                matches = rule.isTask() && rule.isTaskDone();
                break;
            case 16:
                matches = rule.isIncoming();
                break;
            case 17:
                matches = !rule.isIncoming();
                break;
            case 18:
                matches = DateUtils.isToday(rule.getEvent().getLongValue());
                break;
            case 19:
                matches = rule.isCopied();
                break;
            default:
                break;
        }
        return matches && (StringUtils.isBlank(query) || matchesQuery(getActivity(), rule, query));
    }

    public static boolean matchesQuery(Context context, Rule rule, String query) {
        String lowerQuery = query.toLowerCase();
        // "@name" matches rules carrying a label of that name
        if (lowerQuery.startsWith("@")) {
            ArrayList<Label> labels = rule.getLabels();
            if (labels != null) {
                for (Label ruleLabel : labels) {
                    if (ruleLabel.getName().equalsIgnoreCase(query.substring(1, query.length()))) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Keywords must match whole: "tasks" lists every task, while "task" falls through to the
        // text search.
        switch (lowerQuery) {
            case "copied":
                return rule.isCopied();
            case "pending tasks":
                return rule.isTask() && !rule.isTaskDone();
            case "completed tasks":
                return rule.isTask() && rule.isTaskDone();
            case "overdue tasks":
                return rule.isTask() && !rule.isTaskDone()
                        && rule.getEvent().getLongValue() < System.currentTimeMillis();
            case "outgoing":
                return !rule.isIncoming();
            case "incoming":
                return rule.isIncoming();
            case "tasks":
                return rule.isTask();
            case "today":
                return DateUtils.isToday(rule.getEvent().getLongValue());
            case "subscription":
                return rule.isSubscribed();
            // Recipient email and first name become empty strings when they are absent.
            default: {
                String name = rule.getName().toLowerCase();
                String userBy = rule.getUserBy().toLowerCase();
                String userByName = rule.getUserByObj(context).getFirstName().toLowerCase();
                String userFor = rule.getUserFor() != null ? rule.getUserFor().toLowerCase() : "";
                String userForName = "";
                if (rule.getUserForObj(context) != null) {
                    userForName = rule.getUserForObj(context).getFirstName().toLowerCase();
                }
                return name.contains(lowerQuery) || userFor.startsWith(lowerQuery)
                        || userForName.startsWith(lowerQuery) || userForName.contains(" " + lowerQuery)
                        || userBy.startsWith(lowerQuery) || userByName.startsWith(lowerQuery)
                        || userByName.contains(" " + lowerQuery);
            }
        }
    }

    /**
     * Returns the index of the first row, in list order, whose event is at or after time. It
     * returns 0 when none qualifies, so a time past the last row leads to the top.
     */
    int findPositionForTime(Calendar time) {
        for (int i = 0; i < rules.size(); i++) {
            Rule rule = rules.get(i);
            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(rule.getEvent().getLongValue());

            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(time.getTimeInMillis());
            if (cal1.getTimeInMillis() >= cal2.getTimeInMillis()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Refreshes showCompleted from preferences even before the menu exists. The item is shown,
     * with its check state, only in modes 0 and 3, because only their queries honour the setting.
     */
    private void updateShowCompletedItem() {
        if (!isAdded()) {
            return;
        }
        showCompleted = AppPrefs.isShowCompleted(getActivity());
        if (showCompletedItem == null) {
            return;
        }
        if (mode == 0 || mode == 3) {
            showCompletedItem.setVisible(true);
            showCompletedItem.setChecked(showCompleted);
        } else {
            showCompletedItem.setVisible(false);
        }
    }

    /**
     * Reads "MODE" (default 0), "SEARCH_TEXT" (default empty) and the "LABEL" uuid; a null bundle
     * leaves all three unchanged.
     */
    private void readArguments(Bundle bundle) {
        if (bundle != null) {
            mode = bundle.getInt("MODE", 0);
            searchText = bundle.getString("SEARCH_TEXT", "");
            restoreLabel(bundle);
        }
    }

    /**
     * The app bar gets its natural height and is expanded only for mode 0 when not offline;
     * otherwise its height is set to 0 so it takes no space. The contact strip is re-filtered with
     * the current search text.
     */
    private void updateFabLayout() {
        boolean expanded = (mode == 0 && !PiReminderApp.isOfflineMode());
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        layoutParams.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        appBarLayout.setLayoutParams(layoutParams);
        appBarLayout.setExpanded(expanded, false);
        appBarLayout.setVisibility(View.VISIBLE);
        contactListFragment.filterContacts(searchText);
    }

    /**
     * Removes the placeholder row for time's day, if there is one, using a Rule carrying the same
     * negative day id as the lookup key.
     */
    private void removeCalendarRow(long time) {
        Date date = new Date(time);
        String dayKey = new SimpleDateFormat("MMddyyyy", Locale.US).format(date);
        Rule rule = new Rule();
        // parseInt drops the leading zero of months before October, so a key of the form 0315YYYY
        // gives 315YYYY and the id -315YYYY. Each day still gets its own id.
        rule.setId(Integer.parseInt(dayKey) * -1L);
        int index = rules.indexOf(rule);
        if (index > -1) {
            rules.remove(index);
            ruleAdapter.notifyItemRemoved(index);
        }
        refreshEmptyState();
    }

    /**
     * Starts AddRuleActivity for a new date-time rule on the given day at 10:00, tagged with cat
     * when given. If 10:00 on that day has already passed, the hour becomes the current hour plus
     * one. For example, a midnight date for today opened at 14:20 yields 15:00. At 23:xx, hour 24
     * rolls over to the next midnight in a lenient Calendar.
     */
    public static void openAddRuleForDate(Context context, long date, Label cat) {
        Rule rule = new Rule();
        EventBase eventBase = new DateTimeEvent();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.set(Calendar.HOUR_OF_DAY, 10);
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1);
        }
        eventBase.setValue(cal.getTimeInMillis());
        rule.setEvent(eventBase);
        if (cat != null) {
            ArrayList<Label> labels = new ArrayList<>();
            labels.add(cat);
            rule.setLabels(labels);
        }
        startAddRuleActivity(context, rule, false, false);
    }

    /**
     * The keyboard is requested unless the editor opens for voice input or the app has been
     * launched at most twice; for example, launch count 3 without voice shows it.
     */
    private static void startAddRuleActivity(Context context, Rule rule, boolean inviteOthers,
                                             boolean isVoice) {
        Intent intent = new Intent(context, AddRuleActivity.class);
        intent.putExtra("rule", rule);
        if (isVoice) {
            intent.setAction("ACTION_VOICE");
        }
        if (inviteOthers) {
            intent.putExtra("contactChooser", true);
        }
        intent.putExtra("EXTRA_SHOW_KEYBOARD", !(isVoice || AppPrefs.getAppLaunchCount(context) <= 2));
        context.startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ruleReceiver = new RuleChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("RULE_ADDED_CLIENT");
        filter.addAction("RULE_DELETED_CLIENT");
        filter.addAction("RULE_CHANGED_CLIENT");
        filter.addAction("RULE_ADDED_SERVER");
        filter.addAction("RULE_DELETED_SERVER");
        filter.addAction("RULE_CHANGED_SERVER");
        filter.addAction("RULE_ACTION_REFRESH");
        filter.addAction("RULE_MULTI_DELETED_SERVER");
        filter.addAction("RULE_MULTI_DELETED_CLIENT");
        filter.addAction("RULE_EXISTS_CLIENT");
        // The receiver registered here and the timer started next are both undone in onDestroy.
        getActivity().registerReceiver(ruleReceiver, filter);
        startRefreshTimer();
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Restores the current search text into an expanded SearchView without keeping focus. The
     * suggestion threshold is set to 0 so suggestions can appear before anything is typed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.rule_list_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSearchClickListener(this);
        searchView.setOnSuggestionListener(this);
        if (StringUtils.hasText(searchText)) {
            searchView.setIconified(false);
            searchView.setQuery(searchText, true);
            searchView.clearFocus();
        }

        SearchView.SearchAutoComplete searchAutoCompleteTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        if (searchAutoCompleteTextView != null) {
            searchAutoCompleteTextView.setThreshold(0);
        }
        showCompletedItem = menu.findItem(R.id.action_show_completed);
        updateShowCompletedItem();
    }

    /**
     * Inflates the list, picks the add-menu layout by layout direction, and wires the scroll,
     * refresh and button listeners. Arguments are read before setupAdapter, which uses mode and
     * label and starts the first fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rule_list, container, false);
        RelativeLayout menuAddRuleBlock = (RelativeLayout) rootView.findViewById(R.id.menu_addrule_block);
        addRuleMenu = (FloatingActionsMenu) inflater.inflate(
                LinkUtils.isRtl(getActivity()) ? R.layout.layout_fab_left : R.layout.layout_fab_right, container, false);
        menuAddRuleBlock.addView(addRuleMenu);

        // The preference is read first so showCompleted is set before that first fetch.
        showCompleted = AppPrefs.isShowCompleted(getActivity());
        if (getArguments() != null) {
            readArguments(getArguments());
        }
        setupCalendar();
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rule_list);
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load older rules near the top, or when dragging at the very top
                if ((newState != 1 && scrolledUp
                        && layoutManager.findFirstVisibleItemPosition() < 2)
                        || (newState == 1
                        && layoutManager.findFirstVisibleItemPosition()
                        == 0)) {

                    // Older rules load in two cases: when a fling or settle ends after upward
                    // motion with row 0 or 1 first visible, or when a drag starts with row 0
                    // already at the top. State value 1 is RecyclerView's dragging state.
                    loadEarlierRules();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Records the direction of the latest scroll step, which is read when the scroll
                // state next changes; each step also re-syncs the calendar.
                scrolledUp = dy < 0;
                updateCalendarSelection(false);
            }
        });
        noAlertsText = rootView.findViewById(R.id.no_alerts_text);
        downArrowLayout = rootView.findViewById(R.id.layout_down_arrow);
        noAlertsButton = (ImageButton) rootView.findViewById(R.id.no_alerts_button);
        addRuleMenu = (FloatingActionsMenu) rootView.findViewById(R.id.menu_addrule);
        addRuleButton = (FloatingActionButton) rootView.findViewById(R.id.button_addrule);
        addRuleVoiceButton = (FloatingActionButton) rootView.findViewById(R.id.button_addrule_voice);
        addRuleOthersButton =
                (FloatingActionButton) rootView.findViewById(R.id.button_addrule_others);
        userAButton =
                (FloatingActionButton) rootView.findViewById(R.id.button_for_usera);
        userBButton =
                (FloatingActionButton) rootView.findViewById(R.id.button_for_userb);
        ruleAButton =
                (FloatingActionButton) rootView.findViewById(R.id.button_for_rulea);
        ruleBButton =
                (FloatingActionButton) rootView.findViewById(R.id.button_for_ruleb);
        transparentOverlay = rootView.findViewById(R.id.transparentOverlay);
        addRuleScroll = (ScrollView) rootView.findViewById(R.id.menu_addrule_scroll);
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        userListLayout = (LinearLayout) rootView.findViewById(R.id.user_list_fragment_layout);
        rules = new ArrayList<>();
        setupAdapter();
        setHasOptionsMenu(true);
        // An initial sync runs off the main thread, and is skipped if the fragment is no longer
        // attached when the thread starts.
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                SyncManager.syncAll(getActivity().getApplicationContext(), true, false);
            }
        };
        thread.start();
        // Pull-to-refresh calls syncAll and then forces a fetch past the throttle.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //sync before refresh
                SyncManager.syncAll(getActivity().getApplicationContext(), true, false);
                refreshRules(true);
            }
        });
        noAlertsText.setOnClickListener(this);
        noAlertsButton.setOnClickListener(this);

        addRuleButton.setOnClickListener(this);
        addRuleVoiceButton.setOnClickListener(this);
        addRuleOthersButton.setOnClickListener(this);
        addRuleMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuCollapsed() {
                hideFabs();
                transparentOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onMenuExpanded() {
                if (showcaseView != null && showcaseView.isShowing()) {
                    showcaseView.hide();
                }
                // When offline the menu never opens: it collapses at once and the editor opens
                // directly.
                if (PiReminderApp.isOfflineMode()) {
                    addRuleMenu.collapseImmediately();
                    openAddRuleEditor(null, false, false);
                } else {
                    showFabs();
                    transparentOverlay.setVisibility(View.VISIBLE);
                    // Scrolls the button column to its bottom 200 ms after the buttons are shown.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addRuleScroll.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 200);
                }
            }
        });
        transparentOverlay.setOnClickListener(this);
        // Suggestions display the "search" column of the cursor built by updateSearchSuggestions.
        suggestionsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.simple_list_item_1,
                null,
                new String[]{"search"},
                new int[]{android.R.id.text1},
                2);
        setupRemoteConfig();
        setupContactList();
        updateFabLayout();
        return rootView;
    }

    /**
     * Fetches remote config with a one-hour cache window. The values are activated only if the
     * fetch succeeded and the fragment is still attached. The ad bucket is drawn here as well.
     */
    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig
                .fetch(3600L)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!isAdded()) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            remoteConfig.activate();
                        }
                    }
                });
        adBucket = LinkUtils.randomInt(0, 100);
    }

    /**
     * rules must already exist here. The adapter gets the label colour as its override, and the
     * initial fetch is forced, with today rows requested only for oldest-first, non-task modes.
     */
    private void setupAdapter() {
        ruleAdapter = new RuleListAdapter(rules,
                R.layout.rule_list_row, this, rootView);
        ruleAdapter.setColorOverride((label != null) ? label.getColor() : null);
        scrollPosition = 0;
        recyclerView.setAdapter(ruleAdapter);
        fetchRules(true, !isDescendingMode(mode) && !isTaskMode());
    }

    /**
     * Adds a horizontal ContactListFragment as a child inside user_list_fragment_layout;
     * updateFabLayout and onQueryTextChange filter it.
     */
    private void setupContactList() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        contactListFragment = new ContactListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ContactListFragment.ORIENTATION_EXTRA, ContactListFragment.HORIZONTAL_CODE);
        contactListFragment.setArguments(bundle);
        ft.add(R.id.user_list_fragment_layout, contactListFragment, "ContactListFragment");
        ft.commit();
    }

    /**
     * Splices ad rows into a page. Nothing is added when the fragment is detached, when an active
     * plan exists, when offline, when remote config disables it, or when the mode is not in the
     * configured page list. It is also skipped when the configured frequency exceeds adBucket:
     * frequency 30 with bucket 45 shows ads, but with bucket 20 it does not.
     */
    void insertInlineAds(List<Rule> items, int pageIndex) {
        if (!isAdded() || getActivity() == null || UpgradeActivity.hasActivePlan(getActivity(), false)) {
            return;
        }
        try {
            if (PiReminderApp.isNetworkAvailable(getActivity())
                    && remoteConfig.getBoolean("ad_enabled_rule_inline")) {
                long adFrequency = remoteConfig.getLong("ad_freq_rule_inline");
                String[] pages = remoteConfig.getString("ad_pages_rule_inline").split(",");
                ArrayList<Integer> pageList = new ArrayList<>();
                for (String p : pages) {
                    pageList.add(Integer.parseInt(p));
                }
                if (!pageList.contains(mode) || adFrequency > adBucket) {
                    return;
                }
                String[] adPos = remoteConfig.getString("ad_pos_rule_inline").split(",");
                for (String adP : adPos) {
                    int adPosition = Integer.parseInt(adP);
                    Rule rule = new Rule();
                    String adId =
                            remoteConfig.getString("ad_unit_id_rule_inline_" + mode);
                    if (!StringUtils.hasText(adId)) {
                        adId = "ca-app-pub-0000000000000000/0000000000";
                    }
                    rule.setAdUnitId(adId);
                    rule.setId(-1L);
                    rule.setName("AD_VIEW");
                    rule.setAdView(1);
                    EventBase eventBase = new DateTimeEvent();
                    eventBase.setValue(System.currentTimeMillis());
                    rule.setEvent(eventBase);
                    TaskBase taskBase = new AlarmTask();
                    taskBase.setValue("");
                    rule.setTask(taskBase);
                    // Positions are offsets from pageIndex, counted in the list as it grows.
                    // Example: positions "3,8", page index 0 and 5 items. The first ad goes in at
                    // index 3, making 6 items, and 8 is past the end, so it is dropped. A position
                    // exactly equal to the size is appended.
                    int pos = adPosition + pageIndex;
                    // The ad takes the event value of the item just before it, so date sorting
                    // keeps it beside that item.
                    Rule oldItem = (pos - 1 > -1 && pos - 1 < items.size()) ? items.get(pos - 1) : null;
                    if (oldItem != null) {
                        eventBase.setValue(oldItem.getEvent().getValue());
                    }
                    if (pos < items.size()) {
                        items.add(pos, rule);
                    } else {
                        if (pos == items.size()) {
                            items.add(rule);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or config error is logged, and ads added before it stay in the list.
            AppLog.error(LOG_TAG, "exception: " + e.getMessage());
        }
    }

    /**
     * The calendar starts in week view around today, limited to three months on either side. The
     * header fades in only in month view, and every state change repaints the day dots.
     */
    private void setupCalendar() {
        collapseCalendar = (CollapseCalendarView) rootView.findViewById(R.id.calendar);
        collapseCalendar.setVisibility(View.VISIBLE);
        collapseCalendar.setBackgroundColor(
                ThemeUtils.resolveThemeColor(android.R.attr.colorPrimary, getActivity(), R.color.colorPrimary));
        collapseCalendar.findViewById(R.id.header).setVisibility(View.GONE);
        collapseCalendar.setListener(new CollapseCalendarView.OnDateSelect() {
            @Override
            public void onStateChanged() {
                collapseCalendar.setVisibility(View.VISIBLE);
                collapseCalendar.findViewById(R.id.weeks).setVisibility(View.VISIBLE);
                View header = collapseCalendar.findViewById(R.id.header);
                if (calendarAdapter.getState() == CalendarManager.State.MONTH) {
                    LinkUtils.fadeIn(header, getActivity());
                } else {
                    LinkUtils.fadeOut(header, getActivity());
                }
                applyDayColors();
            }

            @Override
            public void onWeekChange(Week week) {

            }

            @Override
            public void onDateSelected(LocalDate date) {
                // A tapped day loads earlier rules when it precedes the first row. It then scrolls
                // to the first row on the same day and year, or else inserts a placeholder row for
                // that day.
                if (rules == null || recyclerView == null) {
                    return;
                }
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date.toDate());
                //load older rules
                if (rules.size() == 0 || cal1.getTimeInMillis() < rules.get(0).getEvent().getLongValue()) {
                    loadEarlierRules();
                }
                // loadEarlierRules runs synchronously, so rows it just loaded are part of this
                // scan.
                for (int i = 0; i < rules.size(); i++) {
                    Rule rule = rules.get(i);
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTimeInMillis(rule.getEvent().getLongValue());
                    if (date.getDayOfYear() == cal2.get(Calendar.DAY_OF_YEAR)
                            && date.getYear() == cal2.get(Calendar.YEAR)) {
                        scrollToPosition(i, false);
                        return;
                    }
                }
                insertCalendarRow(cal1.getTimeInMillis());
            }

            // Long-press opens the editor for that day with the current label and gives a 100 ms
            // vibration; a failed vibration is only logged.
            @Override
            public void onDateLongClick(LocalDate date) {
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date.toDate());
                openAddRuleForDate(getActivity(), cal1.getTimeInMillis(), label);
                try {
                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        v.vibrate(100);
                    }
                } catch (Exception e) {
                    AppLog.error(LOG_TAG, "exception onDateLongClick " + e);
                }


            }

            // Month paging follows the same flow as a tapped day but matches the first row in the
            // month. The month's first day is used for loading and for the placeholder.
            @Override
            public void onMonthChange(Month month) {
                if (rules == null || recyclerView == null) {
                    return;
                }
                Calendar cal1 = Calendar.getInstance();
                LocalDate date = month.getFrom();
                cal1.setTime(month.getFrom().toDate());
                //load older rules
                if (rules.size() == 0 || cal1.getTimeInMillis() < rules.get(0).getEvent().getLongValue()) {
                    loadEarlierRules();
                }
                for (int i = 0; i < rules.size(); i++) {
                    Rule rule = rules.get(i);
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTimeInMillis(rule.getEvent().getLongValue());
                    // Calendar months start at 0 while Joda months start at 1, hence the +1.
                    if (date.getMonthOfYear() == cal2.get(Calendar.MONTH) + 1 && date.getYear() == cal2.get(Calendar.YEAR)) {
                        scrollToPosition(i, false);
                        return;
                    }
                }
                insertCalendarRow(cal1.getTimeInMillis());
            }
        });
        LocalDate startDate = LocalDate.now().minusMonths(3);
        LocalDate endDate = LocalDate.now().plusMonths(3);
        calendarAdapter = new CalendarManager(LocalDate.now(),
                CalendarManager.State.WEEK,
                startDate, endDate);
        collapseCalendar.init(calendarAdapter);
    }

    /**
     * Adds a placeholder row for a day with no rules: a negative day-derived id, server id -1,
     * calView set and an event at time. After sorting, the adapter is told of the insert, the
     * preceding row is rebound, and the list scrolls to the new row.
     */
    private void insertCalendarRow(long time) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        Date date = new Date(time);
        String dayKey = new SimpleDateFormat("MMddyyyy", Locale.US).format(date);
        Rule rule = new Rule();
        // a negative id derived from the day marks the calendar placeholder row
        rule.setId(Integer.parseInt(dayKey) * -1L);
        rule.setServerId(-1L);
        rule.setName("CAL_VIEW");
        rule.setCalView(1);
        EventBase eventBase = new DateTimeEvent();
        eventBase.setValue(time);
        rule.setEvent(eventBase);
        TaskBase taskBase = new AlarmTask();
        taskBase.setValue("");
        rule.setTask(taskBase);
        rules.add(rule);
        Collections.sort(rules, new RuleDateComparator(!(isDescendingMode(mode))));
        int oldIndex = rules.indexOf(rule);

        ruleAdapter.notifyItemInserted(oldIndex);
        if (oldIndex - 1 > -1 && oldIndex - 1 < rules.size()) {
            ruleAdapter.notifyItemChanged(oldIndex - 1);
        }
        scrollToPosition(oldIndex, false);
        refreshEmptyState();
    }

    /**
     * Copies dayColorCounts into the dots of each displayed day: every week of the month in month
     * view, or the single week otherwise. Days without an entry keep their current dots. Counts
     * and colours are filled in the same loop, so index i of both arrays describes one colour.
     */
    void applyDayColors() {
        if (calendarAdapter == null) {
            return;
        }
        if (calendarAdapter.getState() == CalendarManager.State.MONTH) {
            Month month = (Month) calendarAdapter.getUnits();
            for (int i = 0; i < month.getWeeks().size(); i++) {
                Week week = month.getWeeks().get(i);
                for (int j = 0; j < week.getDays().size(); j++) {
                    String dayKey = new SimpleDateFormat("MMddyyyy", Locale.US).format(week.getDays().get(j).getDate().toDate());
                    HashMap<String, Integer> map = dayColorCounts.get(dayKey);
                    if (map == null) {
                        continue;
                    }
                    ArrayList<String> colors = new ArrayList<String>();
                    ArrayList<Integer> counts = new ArrayList<Integer>();
                    for (String k : map.keySet()) {
                        counts.add(map.get(k));
                        colors.add(k);
                    }
                    String[] colorArray = colors.toArray(new String[colors.size()]);
                    Integer[] countArray = counts.toArray(new Integer[counts.size()]);
                    week.getDays().get(j).setDotCounts(countArray);
                    week.getDays().get(j).setDotColors(colorArray);
                }
            }
        } else {
            Week week = (Week) calendarAdapter.getUnits();
            for (int j = 0; j < week.getDays().size(); j++) {
                String dayKey = new SimpleDateFormat("MMddyyyy", Locale.US).format(week.getDays().get(j).getDate().toDate());
                HashMap<String, Integer> map = dayColorCounts.get(dayKey);
                if (map == null) {
                    continue;
                }
                ArrayList<String> colors = new ArrayList<String>();
                ArrayList<Integer> counts = new ArrayList<Integer>();
                for (String k : map.keySet()) {
                    counts.add(map.get(k));
                    colors.add(k);
                }
                String[] colorArray = colors.toArray(new String[colors.size()]);
                Integer[] countArray = counts.toArray(new Integer[counts.size()]);
                week.getDays().get(j).setDotCounts(countArray);
                week.getDays().get(j).setDotColors(colorArray);
            }
        }
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration and timer start in onCreate.
        getActivity().unregisterReceiver(ruleReceiver);
        stopRefreshTimer();
        super.onDestroy();
    }


    /**
     * Show-completed flips the item's previous check state, stores it and forces a reload. Pin
     * uses the activity title plus the search text. Print hands over the loaded rows with the
     * label colour. Every item still reaches super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title;
        switch (item.getItemId()) {
            case R.id.action_show_completed:
                showCompleted = !item.isChecked();
                item.setChecked(showCompleted);
                AppPrefs.setShowCompleted(getActivity(), showCompleted);
                refreshRules(true);
                break;
            case R.id.action_pin:
                title = (getActivity() != null && getActivity().getTitle() != null) ?
                        getActivity().getTitle().toString() : "";
                if (StringUtils.hasText(searchText)) {
                    title += ": " + searchText;
                }
                ThemeUtils.pinLink(getActivity(), title, "", null);
                break;
            case R.id.action_print:
                title = (getActivity() != null && getActivity().getTitle() != null) ?
                        getActivity().getTitle().toString() : "";
                RuleActions.printRules(getActivity(), title, (label != null) ? label.getColor() : null,
                        rules);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Zeroing the stamp lets the next non-refresh fetch run right away.
        lastFetchTime = 0;
        collapseFabMenu();
    }

    /**
     * Starts the support action mode on the host AppCompatActivity; the callback stores the new
     * mode in actionMode when it is created.
     */
    public void startActionMode() {
        androidx.appcompat.view.ActionMode startedMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        if (startedMode != null) {
            startedMode.invalidate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideFabs();
    }


    /**
     * The Firebase user action begun here and ended in onStop is built the same way both times: a
     * label action for mode 3 with a label, otherwise a page action for the mode.
     */
    @Override
    public void onStart() {
        SystemSettingsHelper.checkBatteryOptimization(getActivity());
        FirebaseUserActions.getInstance(getActivity()).start(
                (mode == 3 && label != null) ? LinkUtils.createLabelAction(getActivity(), label)
                        : LinkUtils.createPageAction(getActivity(), mode));
        super.onStart();
    }


    /**
     * Re-applies the arguments when the tab is chosen. It resets the calendar to today ±3 months,
     * updates the highlight and colour override, scrolls to the top, draws a new ad bucket, clears
     * and reloads, and syncs if attached. Without arguments nothing happens.
     */
    @Override
    public void onTabSelected() {
        if (getArguments() != null) {
            readArguments(getArguments());
            if (calendarAdapter != null) {
                LocalDate startDate = LocalDate.now().minusMonths(3);
                LocalDate endDate = LocalDate.now().plusMonths(3);
                calendarAdapter.init(LocalDate.now(), startDate, endDate);
                collapseCalendar.populateLayout();
            }
            if (ruleAdapter != null) {
                ruleAdapter.setHighlightIndex(mode);
                ruleAdapter.setColorOverride((label != null) ? label.getColor() : null);
            }
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
            scrollPosition = 0;
            adBucket = LinkUtils.randomInt(0, 100);
            reloadRules(true, !isDescendingMode(mode) && !isTaskMode());
            if (isAdded()) {
                updateFabLayout();
                updateShowCompletedItem();
                SyncManager.syncAll(getActivity().getApplicationContext(), true, false);
            }
        }
    }

    @Override
    public void onStop() {
        PiReminderApp.doNothing();
        FirebaseUserActions.getInstance(getActivity()).end(
                (mode == 3 && label != null) ? LinkUtils.createLabelAction(getActivity(), label)
                        : LinkUtils.createPageAction(getActivity(), mode));
        super.onStop();
    }

    /**
     * Returns whether a search was active before this call clears it. Setting the SearchView query
     * to empty also reaches onQueryTextChange, which schedules a reload.
     */
    @Override
    public boolean isSearchEnabled() {
        boolean isHidden = StringUtils.hasText(searchText);
        collapseFabMenu();
        clearSearchView();
        scrollToTop();
        return isHidden;
    }

    /**
     * Oldest-first lists jump to the first row at or after now; newest-first and task lists go to
     * row 0. The app bar opens only for mode 0.
     */
    @Override
    public void scrollToTop() {
        recyclerView.stopScroll();
        if (isDescendingMode(mode) || isTaskMode()) {
            recyclerView.smoothScrollToPosition(0);
        } else {
            scrollToNow(true);
        }
        appBarLayout.setExpanded(mode == 0, false);
        collapseFabMenu();
    }

    private void collapseFabMenu() {
        addRuleMenu.collapse();
        transparentOverlay.setVisibility(View.GONE);
    }

    /**
     * Clears the query without submitting and collapses the view to its icon.
     */
    private void clearSearchView() {
        if (searchView == null) {
            return;
        }
        searchView.setQuery("", false);
        searchView.setIconified(true);
        searchView.clearFocus();
    }


    public boolean isActionModeActive() {
        return actionModeActive;
    }

    public void setActionModeActive(boolean actionModeActive) {
        this.actionModeActive = actionModeActive;
    }


    /**
     * Ad and calendar placeholder rows can't be selected. The title shows the selection count
     * while an action mode exists, and an empty selection ends the action mode.
     */
    public void selectRule(int position, boolean selected) {
        Rule rule = rules.get(position);
        if (rule.isAdView() || rule.isCalView()) {
            return;
        }
        if (selected) {
            selectedRules.add(rule);
        } else {
            selectedRules.remove(rule);
        }
        if (selectedRules.size() > 0 && actionMode != null) {
            actionMode.setTitle(getResources().getString(R.string.text_item_selected, selectedRules.size()));
        } else {
            finishActionMode();
        }
        rule.setSelected(selected);
        ruleAdapter.notifyItemChanged(position);

    }

    /**
     * Selects the run of consecutive rows, starting at position, that fall on date's day and year,
     * and stops at the first row on another day. The date sort makes those rows adjacent.
     */
    public void selectRulesOnDay(Long date, int position) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(date);

        for (int i = position; i < rules.size(); i++) {
            Calendar ruleDay = Calendar.getInstance();
            ruleDay.setTimeInMillis(rules.get(i).getEvent().getLongValue());
            if (day.get(Calendar.DAY_OF_YEAR) == ruleDay.get(Calendar.DAY_OF_YEAR) &&
                    day.get(Calendar.YEAR) == ruleDay.get(Calendar.YEAR)) {
                selectRule(i, true);
            } else {
                break;
            }
        }
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_search: {
                updateSearchSuggestions(searchText);
                break;
            }
            case R.id.button_addrule: {
                if (showcaseView != null && showcaseView.isShowing()) {
                    showcaseView.hide();
                }
                // The main button addresses the new rule to the current user, the others button
                // asks the editor for the contact chooser, and the voice button sets the voice
                // action.
                Rule rule = new Rule();
                rule.setType(-1);
                rule.setUserFor(PiReminderApp.currentUser.getEmail());
                openAddRuleEditor(rule, false, false);
                collapseFabMenu();
                break;
            }
            case R.id.button_addrule_others: {
                if (showcaseView != null && showcaseView.isShowing()) {
                    showcaseView.hide();
                }
                openAddRuleEditor(null, true, false);
                collapseFabMenu();
                break;
            }
            case R.id.button_addrule_voice: {
                if (showcaseView != null && showcaseView.isShowing()) {
                    showcaseView.hide();
                }
                openAddRuleEditor(null, false, true);
                collapseFabMenu();
                break;
            }
            case R.id.button_for_usera: {
                Rule rule = new Rule();
                rule.setType(-1);
                User user = (User) v.getTag();
                rule.setUserFor(user.getEmail());
                rule.setUserForObj(user);
                openAddRuleEditor(rule, false, false);
                break;
            }
            case R.id.button_for_userb: {
                Rule rule = new Rule();
                rule.setType(-1);
                User user = (User) v.getTag();
                rule.setUserFor(user.getEmail());
                rule.setUserForObj(user);
                openAddRuleEditor(rule, false, false);
                break;
            }
            case R.id.button_for_rulea: {
                // Quick-rule buttons reuse the tagged rule as a template, clearing its ids and
                // recipient so the editor creates a new rule.
                Rule rule = (Rule) v.getTag();
                rule.setId(null);
                rule.setServerId(null);
                rule.setUserFor(null);
                rule.setUserForObj(null);
                openAddRuleEditor(rule, false, false);
                break;
            }
            case R.id.button_for_ruleb: {
                Rule rule = (Rule) v.getTag();
                rule.setId(null);
                rule.setServerId(null);
                rule.setUserFor(null);
                rule.setUserForObj(null);
                openAddRuleEditor(rule, false, false);
                break;
            }
            case R.id.no_alerts_text: {
                refreshRules(true);
                break;
            }
            case R.id.no_alerts_button: {
                Rule rule = new Rule();
                rule.setType(-1);
                rule.setUserFor(PiReminderApp.currentUser.getEmail());
                openAddRuleEditor(rule, false, false);
                break;
            }
            case R.id.transparentOverlay: {
                collapseFabMenu();
                break;
            }
        }
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return true;
    }

    /**
     * Hides the keyboard and copies the tapped suggestion, cursor column 1, into the query without
     * submitting; the text change then follows the usual debounced path.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        MatrixCursor c = (MatrixCursor) suggestionsAdapter.getItem(position);
        String suggestionText = c.getString(1);
        searchView.setQuery(suggestionText, false);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }


    /**
     * Unchanged text is ignored. Otherwise any pending reload is cancelled and a new one is
     * scheduled 500 ms later, so only the last of a quick burst of keystrokes reloads. The reload
     * asks for today rows only when the search is blank, and non-blank text is saved to search
     * history.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        if (searchText != null && searchText.equals(newText)) {
            return false;
        }
        searchText = newText;
        searchHandler.removeCallbacks(searchRunnable);
        scrollPosition = 0;
        // debounce the reload while the user is typing
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                reloadRules(true, StringUtils.isBlank(searchText));
                if (StringUtils.hasText(searchText)) {
                    AppPrefs.addGlobalSearchHistory(getActivity(), searchText);
                }
            }
        };
        searchHandler.postDelayed(searchRunnable, 500);
        updateSearchSuggestions(newText);
        contactListFragment.filterContacts(newText);
        return false;
    }

    private void refreshRules(boolean refresh) {
        fetchRules(refresh, false);
    }

    /**
     * Clears the list and shows the spinner before fetching so old rows don't remain visible.
     * listInTemp becomes fetchRules' refresh flag and forceReload its loadTodayRows flag.
     */
    private void reloadRules(boolean listInTemp, boolean forceReload) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (rules != null) {
            rules.clear();
        }
        if (ruleAdapter != null) {
            ruleAdapter.notifyDataSetChanged();
        }
        fetchRules(listInTemp, forceReload);
    }

    /**
     * Always stops the refresh spinner. An empty list is replaced by the empty-state text and add
     * button, plus the down arrow in left-to-right layouts.
     */
    void refreshEmptyState() {
        swipeRefresh.setRefreshing(false);
        if (rules.size() == 0) {
            noAlertsText.setVisibility(View.VISIBLE);
            noAlertsButton.setVisibility(View.VISIBLE);
            if (!LinkUtils.isRtl(getActivity())) {
                downArrowLayout.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            noAlertsText.setVisibility(View.GONE);
            downArrowLayout.setVisibility(View.GONE);
            noAlertsButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the date the calendar points at: today when there is no calendar, the first day of
     * the shown week in week view, or the first day of the first week in month view.
     */
    Date getSelectedDate() {
        if (calendarAdapter == null) {
            return new Date();
        }
        if (calendarAdapter.getState() != CalendarManager.State.MONTH) {
            return calendarAdapter.getUnits().getFrom().toDate();
        }
        Month month = (Month) calendarAdapter.getUnits();
        return month.getWeeks().size() > 0 ? month.getWeeks().get(0).getFrom().toDate() : new Date();
    }

    private void scrollToNow(boolean smooth) {
        Calendar today = Calendar.getInstance();
        scrollPosition = findPositionForTime(today);
        scrollToPosition(scrollPosition, smooth);
    }

    /**
     * Jumps of more than 50 rows are never animated. Example: first visible row 10 and target 80
     * give a diff of 70, so the row is placed directly at the top with offset 0.
     */
    void scrollToPosition(int position, boolean smooth) {
        int diff = position - layoutManager.findFirstVisibleItemPosition();
        if (diff > 50 || diff < -50) {
            smooth = false;
        }
        if (smooth) {
            recyclerView.smoothScrollToPosition(position);
        } else {
            ((WrapContentLinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    private void hideFabs() {
        addRuleButton.setVisibility(View.GONE);
        addRuleOthersButton.setVisibility(View.GONE);
        addRuleVoiceButton.setVisibility(View.GONE);
        userAButton.setVisibility(View.GONE);
        userBButton.setVisibility(View.GONE);
        ruleAButton.setVisibility(View.GONE);
        ruleBButton.setVisibility(View.GONE);
    }

    /**
     * In landscape the voice button is hidden and the photo and quick-rule buttons are skipped.
     */
    private void showFabs() {
        addRuleButton.setVisibility(View.VISIBLE);
        addRuleOthersButton.setVisibility(View.VISIBLE);
        if (LinkUtils.isLandscape(getActivity())) {
            addRuleVoiceButton.setVisibility(View.GONE);
        } else {
            addRuleVoiceButton.setVisibility(View.VISIBLE);
            loadFabPhotos();
            showQuickAddRules();
        }
    }

    /**
     * Fills the two quick-rule buttons from the first two rules that getRulesForUser returns for
     * the current user, loading each one's event and task. Clipboard text then takes over the
     * second button: up to 250 characters becomes the name, longer text becomes the task value.
     * The title is cut to 30 characters plus "...", so a 40-character clip shows its first 30.
     */
    private void showQuickAddRules() {
        List<Rule> recentRules = PiReminderApp.ruleDao.getRulesForUser(PiReminderApp.currentUser.getEmail());
        if (recentRules.size() > 0) {
            Rule rule = recentRules.get(0);
            EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
            rule.setEvent(event);
            TaskBase task = PiReminderApp.taskDao.findById(rule.getTask().getId());
            rule.setTask(task);
            String title = rule.getName();
            ruleAButton.setTag(rule);
            ruleAButton.setTitle(title);
            ruleAButton.setVisibility(View.VISIBLE);
            ruleAButton.setOnClickListener(this);
        }
        if (recentRules.size() > 1) {
            Rule rule = recentRules.get(1);
            EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
            rule.setEvent(event);
            TaskBase task = PiReminderApp.taskDao.findById(rule.getTask().getId());
            rule.setTask(task);
            String title = rule.getName();
            ruleBButton.setTag(rule);
            ruleBButton.setTitle(title);
            ruleBButton.setVisibility(View.VISIBLE);
            ruleBButton.setOnClickListener(this);
        }

        String clipText = LinkUtils.getClipboardText(getActivity());
        if (StringUtils.hasText(clipText)) {
            Rule rule = new Rule();
            if (clipText.length() <= 250) {
                rule.setName(clipText);
            } else {
                TaskBase task = new AlarmTask();
                task.setValue(clipText);
                rule.setTask(task);
            }
            ruleBButton.setTag(rule);
            if (clipText.length() > 30) {
                clipText = clipText.substring(0, 30) + "...";
            }
            ruleBButton.setTitle(clipText);
            ruleBButton.setVisibility(View.VISIBLE);
            ruleBButton.setOnClickListener(this);
        }
    }

    /**
     * Reloads the rule's event and task and swaps the rule into its position. An empty list gets
     * the rule added. It returns true whenever both event and task were found, including when a
     * non-empty list doesn't hold the rule.
     */
    private boolean replaceRule(Rule rule) {
        if (rule == null) {
            return false;
        }
        EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
        TaskBase task = PiReminderApp.taskDao.findById(rule.getTask().getId());
        if (event != null && task != null) {
            rule.setEvent(event);
            rule.setTask(task);
            int index = rules.indexOf(rule);
            if (rules.size() == 0) {
                rules.add(rule);
            } else if (index > -1) {
                rules.set(index, rule);
            }
            return true;
        }
        return false;
    }

    /**
     * Adds a pushed rule only if it fits the list. Oldest-first modes take only events from now
     * on, and newest-first modes only earlier ones; for example, in mode 0 an event an hour ago is
     * refused. Deleted rules and rules failing matchesMode are refused too. On success the day's
     * placeholder row is removed; the caller sorts afterwards.
     */
    private boolean addRule(Rule rule) {
        EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
        TaskBase task = PiReminderApp.taskDao.findById(rule.getTask().getId());
        if (event != null && task != null) {
            long time = event.getLongValue();
            // skip rules outside the time direction of the current list
            if (!isDescendingMode(mode) && time < Calendar.getInstance().getTimeInMillis()
                    || isDescendingMode(mode) && time >= Calendar.getInstance().getTimeInMillis()) {
                return false;
            }
            if (rule.isDeleted()) {
                return false;
            }
            rule.setEvent(event);
            rule.setTask(task);
            if (!matchesMode(rule, mode, searchText)) {
                return false;
            }
            rules.add(rule);
            removeCalendarRow(time);
            return true;
        }
        return false;
    }

    /**
     * Loads round photos for the main button and, for the first two common emails other than the
     * current user's, for the user buttons, labelled "For" plus the first name. The targets list
     * is reset first so it holds only this round's loads.
     */
    private void loadFabPhotos() {
        photoTargets.clear();
        Target target = new Target() {
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap == null) {
                    return;
                }
                if (!isAdded()) {
                    return;
                }
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getActivity().getResources(), bitmap);
                addRuleButton.setColorNormalResId(android.R.color.transparent);
                addRuleButton.setImageDrawable(bitmapDrawable);
            }
        };
        Picasso
                .get()
                .load(PiReminderApp.currentUser.getPhotoUri())
                .transform(new CircleTransform())
                .into(target);
        photoTargets.add(target);
        Set<String> emails = AppPrefs.getCommonEmails(getActivity());
        List<String> otherEmails = new ArrayList<>();
        for (String email : emails) {
            if (email.equalsIgnoreCase(PiReminderApp.currentUser.getEmail())) {
                continue;
            }
            otherEmails.add(email);
        }
        if (otherEmails.size() > 0) {
            final String email = otherEmails.get(0);
            User user = PiReminderApp.getUserByEmail(getActivity(), email);
            Target targetA = new Target() {
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (!isAdded() || bitmap == null) {
                        return;
                    }
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getActivity().getResources(), bitmap);
                    userAButton.setColorNormalResId(android.R.color.transparent);
                    userAButton.setImageDrawable(bitmapDrawable);
                }
            };
            Picasso
                    .get()
                    .load(user.getPhotoUri())
                    .transform(new CircleTransform())
                    .into(targetA);
            photoTargets.add(targetA);
            userAButton.setTag(user);
            userAButton.setTitle("For " + user.getFirstName());
            userAButton.setVisibility(View.VISIBLE);
            userAButton.setOnClickListener(this);
        }
        if (otherEmails.size() > 1) {
            final String email = otherEmails.get(1);
            User user = PiReminderApp.getUserByEmail(getActivity(), email);
            Target targetB = new Target() {
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap == null) {
                        return;
                    }
                    if (!isAdded()) {
                        return;
                    }
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getActivity().getResources(), bitmap);
                    userBButton.setColorNormalResId(android.R.color.transparent);
                    userBButton.setImageDrawable(bitmapDrawable);
                }
            };
            Picasso
                    .get()
                    .load(user.getPhotoUri())
                    .transform(new CircleTransform())
                    .into(targetB);
            photoTargets.add(targetB);

            userBButton.setTag(user);
            userBButton.setTitle("For " + user.getFirstName());
            userBButton.setVisibility(View.VISIBLE);
            userBButton.setOnClickListener(this);
        }
    }

    /**
     * A blank or missing "LABEL" clears the label. Otherwise the label is looked up by UUID and
     * passed to the adapter when one exists.
     */
    private void restoreLabel(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String labelUuid = savedInstanceState.getString("LABEL", "");
            label = null;
            if (StringUtils.hasText(labelUuid)) {
                label = PiReminderApp.labelDao.getLabelByUuid(labelUuid);
            }
            if (ruleAdapter != null) {
                ruleAdapter.setLabel(label);
            }
        }
    }

    /**
     * The first tick comes 60 s after onCreate; stopRefreshTimer removes any pending tick.
     */
    private void startRefreshTimer() {
        refreshHandler.postDelayed(refreshRunnable, 60000L);
    }

    private void stopRefreshTimer() {
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Updates the list as rule broadcasts arrive; every action ends with refreshEmptyState.
     */
    private class RuleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The server confirmed a new rule: the stored copy is swapped in, its row redrawn, and
            // it is shared when the intent asks.
            if (action.equals("RULE_ADDED_SERVER")) {
                boolean error = intent.getBooleanExtra("error", false);
                long id = intent.getLongExtra("id", 0L);
                if (!error && id > 0) {
                    Rule rule = PiReminderApp.ruleDao.findById(id);
                    if (replaceRule(rule)) {
                        ruleAdapter.notifyItemChanged(rules.indexOf(rule));
                        if (intent.getBooleanExtra("share", false)) {
                            ShareHelper.shareRule(getActivity(), rule);
                        }
                    }
                }
            } else if (action.equals("RULE_ADDED_CLIENT")) {
                // Local add. A rule that is already listed is re-sorted and the whole list
                // redrawn. A new rule must pass addRule, then it is sorted into place and animated
                // in. The alarm and battery settings check follows in both cases.
                boolean error = intent.getBooleanExtra("error", false);
                if (!error) {
                    long id = intent.getLongExtra("id", 0L);
                    if (id > 0) {
                        Rule rule = PiReminderApp.ruleDao.findById(id);
                        boolean listed = rule != null && containsRule(rule);
                        if (rule != null && (listed || addRule(rule))) {
                            Collections.sort(rules, new RuleDateComparator(!(isDescendingMode(mode))));
                            int index = rules.indexOf(rule);
                            if (index > -1 && !listed) {
                                ruleAdapter.notifyItemInserted(index);
                            } else {
                                ruleAdapter.notifyDataSetChanged();
                            }
                            SystemSettingsHelper.checkAlarmAndBattery(getActivity());
                        }
                    }
                }
            } else if (action.equals("RULE_CHANGED_SERVER")) {
                // Server change: the stored copy replaces the row, everything is redrawn, and the
                // rule is shared when the intent asks.
                boolean error = intent.getBooleanExtra("error", false);
                long id = intent.getLongExtra("id", 0L);
                if (!error && id > 0) {
                    Rule rule = PiReminderApp.ruleDao.findById(id);
                    if (replaceRule(rule)) {
                        ruleAdapter.notifyDataSetChanged();
                        if (intent.getBooleanExtra("share", false)) {
                            ShareHelper.shareRule(getActivity(), rule);
                        }
                    }
                }
            } else if (action.equals("RULE_CHANGED_CLIENT")) {
                // Local change: an error shows a toast, but the stored copy is still applied and
                // the list re-sorted.
                boolean error = intent.getBooleanExtra("error", false);
                if (error) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_save),
                            Toast.LENGTH_LONG).show();
                }
                long id = intent.getLongExtra("id", 0L);
                if (id > 0) {
                    Rule rule = PiReminderApp.ruleDao.findById(id);
                    if (replaceRule(rule)) {
                        Collections.sort(rules, new RuleDateComparator(!(isDescendingMode(mode))));
                        int index = rules.indexOf(new Rule(id));
                        if (index > -1) {
                            ruleAdapter.notifyItemChanged(rules.indexOf(rule));
                        } else {
                            ruleAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (action.equals("RULE_DELETED_SERVER")) {
                // A server delete error triggers a non-forced refresh, which the five-second
                // throttle may skip.
                boolean error = intent.getBooleanExtra("error", false);
                if (error) {
                    refreshRules(false);
                }
            } else if (action.equals("RULE_DELETED_CLIENT")) {
                // Local delete removes the row through the adapter when the id is listed and no
                // error is reported.
                long id = intent.getLongExtra("id", 0L);
                boolean error = intent.getBooleanExtra("error", false);
                final int index = rules.indexOf(new Rule(id));
                if (!error && index > -1) {
                    ruleAdapter.removeAt(index);
                }
            } else if (action.equals("RULE_EXISTS_CLIENT")) {
                Toast.makeText(getActivity(), getResources().getString(R.string
                        .validation_rule_exists), Toast.LENGTH_LONG).show();
            } else if (action.equals("RULE_MULTI_DELETED_CLIENT")) {
                // Non-forced refresh, subject to the throttle.
                refreshRules(false);
            } else {
                // The remaining actions, refresh and server multi-delete, force a reload.
                refreshRules(true);
            }
            refreshEmptyState();
        }
    }

    /**
     * Contextual action bar for the selected rules, offering delete with confirmation and
     * select-all.
     */
    private class ActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {

        private final String tag = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.rule_long_click_context, menu);
            actionMode = mode;
            return true;
        }

        /**
         * Returning false reports that the menu needed no update.
         */
        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    DialogInterface.OnClickListener listener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only the positive button acts. Rules already on the server
                                    // (serverId above 0) are marked mute 2 locally and sent by
                                    // server id for deletion on both sides. Rules never synced are
                                    // sent whole for local deletion. The rows then leave the list
                                    // and the action mode ends.
                                    if (i == AlertDialog.BUTTON_POSITIVE) {
                                        ArrayList<Long> serverIds = new ArrayList<>();
                                        ArrayList<Rule> itemsToSave = new ArrayList<>();
                                        List<Rule> itemsToDelete = new ArrayList<>();
                                        Iterator<Rule> iterator = selectedRules.iterator();
                                        while (iterator.hasNext()) {
                                            Rule item = iterator.next();
                                            itemsToDelete.add(item);
                                            if (item.getServerId() > 0) {
                                                serverIds.add(item.getServerId());
                                                item.setMute(2);
                                                PiReminderApp.ruleDao.setMute(item.getId(), item.getMute());
                                            } else {
                                                itemsToSave.add(item);
                                            }
                                        }
                                        rules.removeAll(itemsToDelete);
                                        PiReminderApp.saveRules(getActivity(), itemsToSave, "DELETE_MULTI_CLIENT", true);
                                        PiReminderApp.saveRules(getActivity(), serverIds, "DELETE_MULTI_BOTH", true);
                                        ruleAdapter.notifyDataSetChanged();
                                        finishActionMode();
                                        refreshEmptyState();
                                    }
                                }
                            };
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getResources().getString(R.string.text_delete_selected))
                            .setPositiveButton(getResources().getString(R.string.text_delete), listener)
                            .setNegativeButton(getResources().getString(R.string.text_no), listener)
                            .setTitle(getResources().getString(R.string.text_delete))
                            .show();
                    return true;
                case R.id.menu_select_all:
                    // Toggles by the count taken before the loop: unless every row is already
                    // selected, all rows are selected, otherwise all are cleared. Example: 3 of 10
                    // selected leads to all 10 selected.
                    int selectedCount = selectedRules.size();
                    for (int i = 0; i < rules.size(); i++) {
                        if (rules.size() != selectedCount) {
                            selectRule(i, true);
                        } else {
                            selectRule(i, false);
                        }
                    }
                    return true;
            }
            return false;
        }

        /**
         * Ends the selection: the flag is turned off, rows are redrawn, and a new empty set
         * replaces selectedRules.
         */
        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            setActionModeActive(false);
            ruleAdapter.notifyDataSetChanged();
            selectedRules = new HashSet<>();
            actionMode = null;
        }
    }

    /**
     * Orders rules by event time, ascending or descending. When either event value is null, the
     * pair compares as equal.
     */
    public class RuleDateComparator implements Comparator<Rule> {
        boolean ascending;

        RuleDateComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(Rule lhs, Rule rhs) {
            if (lhs.getEvent().getValue() == null || rhs.getEvent().getValue() == null) {
                return 0;
            }
            Date date1 = new Date(lhs.getEvent().getLongValue());
            Date date2 = new Date(rhs.getEvent().getLongValue());
            if (ascending) {
                return date1.compareTo(date2);
            }
            return date2.compareTo(date1);
        }
    }

    /**
     * Layout manager for the list. Smooth scrolls go through SmoothScroller, and an
     * IndexOutOfBoundsException during layout is logged instead of propagating.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                AppLog.error(LOG_TAG, "meet a IOOBE in RecyclerView " + e.getMessage());
            }
        }

        private class SmoothScroller extends LinearSmoothScroller {
            SmoothScroller(Context context) {
                super(context);
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return WrapContentLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            /**
             * SmoothScroller is used for every smooth scroll started through smoothScrollToPosition.
             */
            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START puts the target row at the top edge, matching the offset 0 that
                // scrollToPosition uses for jumps.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        }
    }
}

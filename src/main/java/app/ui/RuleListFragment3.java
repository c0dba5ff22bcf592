/*
 * Shows one user's reminder rules in a scrolling list, merging rules read from the local DAOs with
 * that user's public rules fetched from a server. refreshListUI is the entry point: behind the
 * loading flag it clears the shared rules list, loads local rules, then calls fetchRules, which
 * either reuses the cached serverRules or sends a paged request whose success handler parses,
 * caches and passes them to loadServerRules. Both paths sort the list by event time ascending,
 * refresh the empty state and scroll to the first upcoming rule. The list is changed in place
 * rather than replaced after the adapter is built. A broadcast receiver triggers refreshes and
 * patches comment counts.
 */
package app.ui;

import app.rules.adapter.SimpleRuleAdapter;
import app.support.AnalyticsHelper;
import app.support.AppLog;
import app.support.AppPrefs;
import app.support.LinkUtils;
import app.support.RuleActions;
import app.support.StringUtils;
import app.support.SyncManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.Gson;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.fragments.RuleListFragment;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.AlarmTask;
import com.quavotec.pireminder.model.tasks.TaskBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class RuleListFragment3 extends BaseListFragment {

    private static final String TAG = "RuleListFragment3";

    private SwipeRefreshLayout refreshLayout;
    private FloatingActionsMenu fabMenu;
    private FloatingActionButton addButton;
    private FloatingActionButton othersButton;
    private FloatingActionButton voiceButton;
    private ImageButton emptyButton;
    private View emptyView;
    private TextView emptyText;

    private LinearLayoutManager layoutManager;
    private RuleChangeReceiver receiver;
    private List<Rule> rules = new ArrayList<>();
    private SimpleRuleAdapter adapter;
    private RecyclerView recyclerView;
    private View rootView;
    /**
     * Cache of the last successful server fetch. Once it is non-null, fetchRules reuses it and
     * sends no further request, even if the cached list is empty.
     */
    private List<Rule> serverRules;
    /**
     * Set from the server response's totalCount. It starts at 999 until the first successful fetch
     * replaces it.
     */
    private int totalCount;
    /**
     * Guards refreshListUI against overlapping runs. It is cleared by the server success and
     * failure handlers, by loadServerRules, and by fetchRules when the user has no server id.
     */
    private boolean loading;
    /**
     * A value of -1 means no scroll is pending. updateEmptyState uses it only while it is inside
     * the list's bounds, then resets it to -1.
     */
    private int pendingScrollPosition = -1;
    private MenuItem showCompletedItem;
    private User user;

    /**
     * Passed to the local query to decide whether completed rules are included. It is re-read from
     * preferences in onCreateView and syncShowCompletedMenu.
     */
    private boolean showCompleted;
    private View overlay;

    public RuleListFragment3() {
        super();
        loading = false;
        totalCount = 999;
        showCompleted = true; // default
    }

    /**
     * Orders rules by their event time. If either rule has a null event value, the pair compares
     * as equal. For example, values 1000 and 2000 give a negative result when ascending, so 1000
     * comes first; descending negates that result.
     */
    public class RuleDateComparator implements Comparator<Rule> {
        boolean ascending;

        RuleDateComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(final Rule lhs, final Rule rhs) {
            if (lhs.getEvent().getValue() == null || rhs.getEvent().getValue() == null) {
                return 0;
            }
            final Date date1 = new Date(lhs.getEvent().getLongValue());
            final Date date2 = new Date(rhs.getEvent().getLongValue());

            if (this.ascending) {
                return date1.compareTo(date2);
            } else {
                return -1 * date1.compareTo(date2);
            }
        }
    }

    /**
     * Loads local rules only when the user has an email; otherwise nothing is added. The query
     * asks for event.value descending and caps the result at 200 rows. The rows are re-sorted
     * ascending afterwards, so scrollToDate can find the first upcoming rule by a forward scan.
     */
    private void loadLocalRules(final boolean scroll) {
        final List<Rule> ruleLocal = new ArrayList<Rule>();

        if (StringUtils.hasText(this.user.getEmail())) {
            ruleLocal.addAll(PiReminderApp.ruleDao.findFiltered(RuleListFragment.buildQueryParams(0, this.user.getEmail(), null, null, null, this.showCompleted), "event.value desc", 200));
        }
        for (final Iterator<Rule> iter = ruleLocal.iterator(); iter.hasNext();) {
            Rule rule = iter.next();
            // Each rule's event and task are reloaded by id from their own DAOs and attached to
            // the rule. A rule whose event row is missing is dropped from the list entirely.
            EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
            if (event == null) {
                AppLog.error(TAG, "refreshListUI null event for rule id:" + rule.getId());
                iter.remove();
                continue;
            }
            event.getMiniValueString(this.getActivity());
            event.getTypeString(this.getActivity());
            rule.setEvent(event);

            TaskBase task = PiReminderApp.taskDao.findById(rule.getTask().getId());
            if (task == null) {
                AppLog.error(TAG, "refreshListUI null task for rule id:" + rule.getId());
                // placeholder task so the rule never carries a null task
                task = new AlarmTask();
                task.setId(rule.getTask().getId());
                task.setValue(rule.getName());
                task.setName("T");
            }
            rule.setTask(task);
        }
        Collections.sort(ruleLocal, new RuleDateComparator(true));
        // Appends to the shared list that refreshListUI has just cleared. Server rules are merged
        // into the same list later.
        this.rules.addAll(ruleLocal);
        // The empty-state and scroll updates touch views, so they are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateEmptyState(getResources().getString(R.string.text_no_reminders));
                if (scroll) {
                    scrollToDate(Calendar.getInstance(), false);
                }
            }

        });
    }

    /**
     * Appends a fetched rule only when no local rule carries its server id, so rules already
     * loaded from the local store are not shown twice. The merged list is then sorted again and
     * the empty state and scroll position are refreshed.
     */
    private void loadServerRules(final List<Rule> serverRules) {
        try {
            for (int i = 0; i < serverRules.size(); i++) {
                Rule rule = serverRules.get(i);
                if (!PiReminderApp.ruleDao.existsByServerId(rule.getServerId()) || PiReminderApp.ruleDao.findByServerId(rule.getServerId()) == null) {
                    // A rule that has an id but no server id takes its id as the server id before
                    // that id is copied into copyFrom.
                    if (rule.getId() != null && rule.getServerId() == null) {
                        rule.setServerId(rule.getId());
                    }
                    rule.setCopyFrom(rule.getServerId());
                    // Adjusts the event value from its no-time-zone form before the rule is sorted
                    // against the local rules.
                    rule.getEvent().updateEventValueBasedOnNoTZValue();
                    this.rules.add(rule);
                }
            }

            Collections.sort(this.rules, new RuleDateComparator(true));
            updateEmptyState(getResources().getString(R.string.text_no_reminders));
            scrollToDate(Calendar.getInstance(), false);
            // Not reached when an exception is thrown above, so the catch clears the flag too.
            this.loading = false;
        } catch (Exception ep) {
            AppLog.error(TAG, "loadServerRules() " + ep.getMessage());
            this.loading = false;
        }
    }

    /**
     * The skip and take values are used only by the server request; the local load ignores them.
     * If a refresh is already running, the call returns at once and its request is not queued. For
     * example, a broadcast that arrives mid-fetch is dropped.
     */
    private void refreshListUI(int skip, int take) {
        if (this.loading) {
            return;
        }
        AppLog.debug(TAG, "refreshListUI() START");
        this.loading = true;
        if (this.rules == null) {
            this.rules = new ArrayList<Rule>();
        }
        // The adapter is notified right after clearing, so stale rows are not shown while the
        // reload runs.
        this.rules.clear();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        reloadRules();
        fetchRules(skip, take);
        AppLog.debug(TAG, "refreshListUI() END");
    }

    private void reloadRules() {
        // Clears any earlier error text first; the empty view shows the normal no-reminders
        // message only after the local load.
        updateEmptyState("");
        loadLocalRules(true);
    }

    /**
     * Fetches only for a user with a positive server id; otherwise it stops the spinner and clears
     * the loading flag. The user's server id is sent as the userById query parameter.
     */
    private void fetchRules(int skip, int take) {
        HashMap<String, Object> customQueryParams = new HashMap<String, Object>();
        if (this.user.getServerId() > 0) {
            customQueryParams.put("userById", this.user.getServerId());
            // server rules already loaded once are reused
            if (this.serverRules != null) {
                this.refreshLayout.setRefreshing(false);
                loadServerRules(this.serverRules);
                return;
            }
            // Posted to the layout's message queue rather than set directly, so the spinner is
            // switched on from a later pass on the UI thread.
            this.refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
            PiReminderApp.session.fetchPublicRules(skip, take, customQueryParams, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int pStatusCode, Header[] pHeaders, String pResponseString, Throwable pThrowable) {
                    super.onFailure(pStatusCode, pHeaders, pResponseString, pThrowable);
                    // Each callback returns early once the fragment is no longer added, before it
                    // touches resources or views.
                    if (!RuleListFragment3.this.isAdded()) {
                        return;
                    }
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    updateEmptyState(RuleListFragment3.this.getResources().getString(R.string.error_load_rule));
                }

                @Override
                public void onFailure(int pStatusCode, Header[] pHeaders, Throwable pThrowable, JSONObject pErrorResponse) {
                    super.onFailure(pStatusCode, pHeaders, pThrowable, pErrorResponse);
                    if (!RuleListFragment3.this.isAdded()) {
                        return;
                    }
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    updateEmptyState(RuleListFragment3.this.getResources().getString(R.string.error_load_rule));
                }

                @Override
                public void onSuccess(int pStatusCode, Header[] pHeaders, JSONObject pResponse) {
                    if (!RuleListFragment3.this.isAdded()) {
                        return;
                    }

                    try {
                    	refreshLayout.setRefreshing(false);
                        // The response carries an error flag. When it is false, totalCount and the
                        // rules array are read; when it is true, its message is shown as a toast.
                        if (!pResponse.getBoolean("error")) {
                            RuleListFragment3.this.serverRules = new ArrayList<Rule>();
                            RuleListFragment3.this.totalCount = pResponse.getInt("totalCount");
                            // A totalCount of zero leaves serverRules as an empty cached list, so
                            // later refreshes reuse it without calling the server.
                            if (RuleListFragment3.this.totalCount > 0) {
                                for (int i = 0; i < pResponse.getJSONArray("rules").length(); i++) {
                                    JSONObject resultObject = pResponse.getJSONArray("rules").getJSONObject(i);
                                    Rule rule = new Gson().fromJson(resultObject.toString(), Rule.class);
                                    // Ids in the response are server ids. They are copied to
                                    // serverId on the rule, its event and its task, so the
                                    // duplicate check in loadServerRules can match them.
                                    rule.setServerId(rule.getId());
                                    rule.getEvent().setServerId(rule.getEvent().getId());
                                    rule.getTask().setServerId(rule.getTask().getId());
                                    RuleListFragment3.this.serverRules.add(rule);
                                }
                                RuleListFragment3.this.loadServerRules(RuleListFragment3.this.serverRules);
                            }
                        } else {
                            String message = pResponse.getString("message");
                            Toast.makeText(RuleListFragment3.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A malformed response shows the load error, but only if the list is
                        // empty, because updateEmptyState shows its message only then.
                        updateEmptyState(RuleListFragment3.this.getResources().getString(R.string.error_load_rule));
                    }
                    RuleListFragment3.this.loading = false;
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Runs after the success or failure callback and smoothly scrolls to the first
                    // rule at or after the current time.
                    scrollToDate(Calendar.getInstance(), true);
                }
            }, getActivity());
        } else {
        	refreshLayout.setRefreshing(false);
            this.loading = false;
        }
    }

    /**
     * Reads the preference even when the menu item does not exist yet, so showCompleted stays
     * current before the menu is created.
     */
    private void syncShowCompletedMenu() {
        if (!this.isAdded()) {
            return;
        }
        this.showCompleted = AppPrefs.isShowCompleted(this.getActivity());
        if (this.showCompletedItem == null) {
            return;
        }
        this.showCompletedItem.setChecked(this.showCompleted);
    }

    /**
     * Scans forward for the first rule whose event time is at or after the given time; if there is
     * none, the list does not move. For example, with rules at 9:00 and 11:00 and a time of 10:00,
     * it scrolls to index 1. The jump variant places that row 20 pixels from the top.
     */
    private void scrollToDate(final Calendar calendar, boolean smoothScrolling) {
        for (int i = 0; i < this.rules.size(); i++) {
            if (this.rules.get(i).getEvent().getLongValue() >= calendar.getTimeInMillis()) {

                if (smoothScrolling) {
                    recyclerView.smoothScrollToPosition(i);
                } else {
                    ((LinearLayoutManager) this.recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 20);
                }
                return;
            }
        }
    }

    /**
     * Search is never offered here. The floating menu is collapsed as a side effect of this call.
     */
    @Override
    public boolean isSearchEnabled() {
        hideFabMenu();
        return false;
    }

    /**
     * The message is shown only when the list is empty. Otherwise the adapter is refreshed, any
     * pending scroll is applied, and the list replaces the empty view.
     */
    private void updateEmptyState(final String emptyMsg) {
        if (rules.size() > 0) {
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
                if (this.pendingScrollPosition != -1 && this.pendingScrollPosition < rules.size()) {
                    this.recyclerView.scrollToPosition(this.pendingScrollPosition);
                    this.pendingScrollPosition = -1;
                }
            }
            this.recyclerView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
        } else {
            this.emptyText.setText(emptyMsg);
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        }
    }

    private void hideFabMenu() {
        this.fabMenu.collapse();
        this.overlay.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Registered here and unregistered in onDestroy, so each registration is released with the same
        // receiver instance.
        this.receiver = new RuleChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("RULE_ADDED_CLIENT");
        filter.addAction("RULE_CHANGED_CLIENT");
        filter.addAction("RULE_ADDED_SERVER");
        filter.addAction("RULE_MULTI_DELETED_CLIENT");
        filter.addAction("RULE_DELETED_CLIENT");
        filter.addAction("RULE_ACTION_REFRESH");
        filter.addAction("com.quavotec.pireminder.action.COMMENTS_COUNT");
        this.getActivity().registerReceiver(this.receiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.rule_list_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false);
        this.showCompletedItem = menu.findItem(R.id.action_show_completed);
        syncShowCompletedMenu();
    }

    /**
     * The user comes from the "user" argument. If it is missing, or has the same server id as the
     * current user, the current user object is used instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = this.getArguments();
        if (args != null && args.containsKey("user")) {
            this.user = (User) args.getSerializable("user");
        }
        if (this.user == null || this.user.getServerId() == PiReminderApp.currentUser.getServerId()) {
            this.user = PiReminderApp.currentUser;
        }
        this.rootView = inflater.inflate(R.layout.fragment_rule_list, container, false);

        // fab menu
        {
            final RelativeLayout menu_addrule_block = (RelativeLayout) rootView.findViewById(R.id.menu_addrule_block);
            boolean isRtl = LinkUtils.isRtl(this.getActivity());
            // Right-to-left layouts get the left-aligned floating menu layout, and other layouts
            // get the right-aligned one.
            int layoutAddRule = isRtl ? R.layout.layout_fab_left : R.layout.layout_fab_right;

            this.fabMenu = (FloatingActionsMenu) inflater.inflate(layoutAddRule, container, false);
            menu_addrule_block.addView(this.fabMenu);

            this.refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
            this.recyclerView = (RecyclerView) rootView.findViewById(R.id.rule_list);

            this.recyclerView.setItemAnimator(new DefaultItemAnimator());
            this.layoutManager = new LinearLayoutManager(this.getActivity());
            this.recyclerView.setLayoutManager(this.layoutManager);

            this.emptyView = (View) rootView.findViewById(R.id.no_alerts_text);
            this.emptyText = (TextView) rootView.findViewById(R.id.no_alerts_text_view);
            this.emptyButton = (ImageButton) rootView.findViewById(R.id.no_alerts_button);
            this.fabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.menu_addrule);
            this.addButton = (FloatingActionButton) rootView.findViewById(R.id.button_addrule);
            this.voiceButton = (FloatingActionButton) rootView.findViewById(R.id.button_addrule_voice);
            this.othersButton = (FloatingActionButton) rootView.findViewById(R.id.button_addrule_others);
        }

        // clicks
        {
            this.emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshListUI(RuleListFragment3.this.rules.size(), 20);
                }
            });

            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // A pull to refresh starts a full sync and then reloads the first page of 20.
                    SyncManager.syncAll(getActivity().getApplicationContext(), true, false);
                    refreshListUI(0, 20);
                }
            });

            this.emptyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Rule rule = new Rule();
                    rule.setUserForObj(user);
                    rule.setUserFor(user.getEmail());

                    Intent intent = new Intent(getActivity(), AddRuleActivity.class);
                    intent.putExtra("rule", rule);
                    startActivity(intent);
                }
            });

            // Expanding the menu collapses it immediately and opens the add-rule screen for this
            // user, so the menu behaves as a single add button.
            this.fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() {
                    fabMenu.collapseImmediately();
                    Rule rule = new Rule();
                    rule.setUserForObj(user);
                    rule.setUserFor(user.getEmail());
                    Intent intent = new Intent(getActivity(), AddRuleActivity.class);
                    intent.putExtra("rule", rule);
                    startActivity(intent);
                }

                @Override
                public void onMenuCollapsed() {
                    overlay.setVisibility(View.GONE);
                }

            });

            this.overlay = rootView.findViewById(R.id.transparentOverlay);
            this.overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideFabMenu();
                }
            });
        }

        // adapter
        {
            // showCompleted must be read before setupAdapter, because setupAdapter starts the
            // first refresh, and the local query depends on this flag.
            this.showCompleted = AppPrefs.isShowCompleted(getActivity());
            this.rules = new ArrayList<Rule>();
            setupAdapter();
        }
        {
            // Info txt
            this.emptyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing first makes rules.size() zero, so the retry asks the server from
                    // the start.
                    RuleListFragment3.this.rules.clear();
                    RuleListFragment3.this.emptyView.setVisibility(View.GONE);
                    refreshListUI(RuleListFragment3.this.rules.size(), 20);
                }
            });
        }
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * The adapter is built on the current rules list, which must stay the same instance because
     * later refreshes change it in place. The first load is then started; skip is 0 because the
     * list was just created.
     */
    private void setupAdapter() {
        this.adapter = new SimpleRuleAdapter(this.rules, R.layout.rule_list_row, this, true, rootView);
        this.recyclerView.setAdapter(this.adapter);
        refreshListUI(this.rules.size(), 20);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate on the same activity.
        this.getActivity().unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_print) {
            String title = this.getActivity().getTitle().toString();
            // Prints only the rules currently in the list, local and server rules together.
            RuleActions.printRules(this.getActivity(), title, null, this.rules);
        } else if (itemId == R.id.action_show_completed) {
            // Toggles from the item's current checked state, stores the choice in preferences, and
            // reloads with -1 for skip and take. If a refresh is already running, the reload is
            // skipped.
            this.showCompleted = !item.isChecked();
            item.setChecked(this.showCompleted);
            AppPrefs.setShowCompleted(this.getActivity(), this.showCompleted);
            refreshListUI(-1, -1);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideFabMenu();
    }

    @Override
    public void onStart() {
        AnalyticsHelper.logScreenView(this.getActivity(), RuleListFragment3.class.getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        PiReminderApp.doNothing();
        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Each rule add, change, delete or refresh action reloads the first page of 20. A
     * comments-count broadcast updates a single row in place.
     */
    private class RuleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("RULE_ADDED_CLIENT") || action.equals("RULE_ADDED_SERVER")) {
                refreshListUI(0, 20);
            } else if (action.equals("RULE_CHANGED_CLIENT")) {
                refreshListUI(0, 20);
            } else if (action.equals("RULE_MULTI_DELETED_CLIENT")) {
                refreshListUI(0, 20);
            } else if (action.equals("RULE_ACTION_REFRESH")) {
                refreshListUI(0, 20);
            } else if (action.equals("RULE_DELETED_CLIENT")) {
                refreshListUI(0, 20);
            } else if (action.equals("com.quavotec.pireminder.action.COMMENTS_COUNT")) {
                // A missing id extra gives -1 and a missing count gives 0. A probe rule carrying
                // that id as both id and server id is matched through Rule's equals, and the
                // matching row is redrawn if found.
                long rule_server_id = intent.getLongExtra("id", -1);
                int commentsCount = intent.getIntExtra("count", 0);
                Rule rule = new Rule();
                rule.setId(rule_server_id);
                rule.setServerId(rule_server_id);
                int index = RuleListFragment3.this.rules.indexOf(rule);
                if (index > -1) {
                    RuleListFragment3.this.rules.get(index).setCommentsCount(commentsCount);
                    RuleListFragment3.this.adapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void onTabSelected() {
    }

    @Override
    public void scrollToTop() {
        this.recyclerView.scrollToPosition(0);
    }
}

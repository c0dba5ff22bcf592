/*
 * Shows a paged, searchable list of public rules fetched from the server, with a floating menu for
 * creating new social rules. onCreateView builds the views and a fresh rules list, then
 * setupAdapter attaches the adapter and a scroll listener and requests the first page of 20.
 * loadRules sends the request, and its handler turns each JSON row into a Rule: rows lacking an
 * event or task are skipped and counted, rules already stored locally are swapped for their local
 * copies, and the rest are appended before updateEmptyState refreshes the list or shows a message.
 * The rules list, the loading flag, totalCount, skippedCount and searchQuery are shared by the
 * scroll listener, the refresh and search handlers and the response handler. A broadcast receiver
 * registered in onCreate updates the comment count of a listed rule.
 */
package app.ui;

import app.support.AnalyticsHelper;
import app.support.AppConstants;
import app.support.LinkUtils;
import app.support.StringUtils;

import android.app.Activity;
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

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.rules.adapter.SimpleRuleAdapter;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.Gson;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;

import app.dialog.ProgressDialogHelper;
import app.api.ApiResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.google.firebase.appindexing.FirebaseUserActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleListFragment2 extends BaseListFragment
        implements SearchView.OnQueryTextListener {

    View rootView;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    SimpleRuleAdapter adapter;
    /**
     * Handed to the adapter when it is built and changed in place (cleared or appended) before
     * each adapter notification; loadRules replaces it only when it is null.
     */
    List<Rule> rules;
    View emptyView;
    TextView emptyText;
    ImageButton emptyButton;
    FloatingActionButton addRuleButton;
    FloatingActionButton addRuleOthersButton;
    FloatingActionsMenu addMenu;
    View overlay;
    SearchView searchView;
    /**
     * Set from the fragment arguments, with -1 when the key is absent; loadRules sends it as
     * userById only when it is positive.
     */
    Long userId;
    LinearLayoutManager layoutManager;
    CommentsCountReceiver commentsReceiver;
    /**
     * True while a page request is outstanding, so the scroll listener does not start a second
     * request for the same offset.
     */
    boolean loading = false;
    /**
     * Upper bound used for paging until the first successful response replaces it with the
     * server's totalCount.
     */
    int totalCount = 999;
    /** Server rows that were not added to the list; they still count toward paging offsets. */
    int skippedCount = 0;
    /**
     * Row to scroll to once enough rows are loaded; -1 means none is pending.
     */
    int pendingScrollPosition = -1;
    /**
     * Current search text; responses are applied only while it still equals the filter they were
     * requested with.
     */
    private String searchQuery;

    /**
     * With rows present, the message is ignored and only the adapter is refreshed, so an error
     * after a later page leaves the loaded rows on screen; the message appears only when the list
     * is empty.
     */
    private void updateEmptyState(String msg) {
        if (rules.size() > 0) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // The pending position is applied only once it falls inside the loaded rows, then
                // reset to -1 so it is not applied again on the next refresh.
                if (pendingScrollPosition != -1 && pendingScrollPosition < rules
                        .size()) {
                    recyclerView.scrollToPosition(pendingScrollPosition);
                    pendingScrollPosition = -1;
                }
            }

            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            // The create button is shown only for the plain "no reminders" case, not for network
            // or error messages, where reloading is the useful action.
            if (msg.equals(getString(R.string.text_no_reminders))) {
                emptyButton.setVisibility(View.VISIBLE);
            } else {
                emptyButton.setVisibility(View.GONE);
            }

            emptyText.setText(msg);
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the search field to empty, collapses it to its icon and drops keyboard focus.
     */
    private void clearSearch() {
        searchView.setQuery("", false);
        searchView.setIconified(true);
        searchView.clearFocus();
    }

    /**
     * Collapsing the menu does not by itself hide the overlay here, so both steps are done
     * together.
     */
    private void collapseFabMenu() {
        addMenu.collapse();
        overlay.setVisibility(View.GONE);
    }

    private void setupAdapter() {
        adapter = new SimpleRuleAdapter(rules,
                com.quavotec.pireminder.R.layout.rule_list_row, this, rootView);
        recyclerView.setAdapter(adapter);

        // loads the next page when the list is scrolled near its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (positive dy) can trigger a load.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        // Example: 20 rows loaded, 8 visible and the first visible at position 8
                        // gives 16, which is at least 20 - 5 = 15, so the next page is requested
                        // while 5 rows remain below.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount - 5) {
                            // Skipped rows still consumed server positions, so they count toward
                            // the offset. Example: totalCount 45, 38 rules and 2 skipped gives 40
                            // < 45, so the request starts at offset 40; once the sum reaches 45 no
                            // more pages are requested.
                            if (rules.size() + skippedCount < totalCount) {
                                loading = true;
                                loadRules(rules.size() + skippedCount,
                                        20,
                                        RuleListFragment2.this.searchQuery);
                            }
                        }
                    }
                }
            }
        });

        // The first page starts at offset 0, which also resets skippedCount inside loadRules.
        loadRules(0, 20, searchQuery);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Options-menu participation is requested again here, as in onCreate and onCreateView.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The receiver is created before registration so onDestroy can unregister the same
        // instance.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        commentsReceiver = new CommentsCountReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavotec.pireminder.action.COMMENTS_COUNT");
        // Registered here and unregistered in onDestroy; the two must stay paired.
        getActivity().registerReceiver(commentsReceiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.quavotec.pireminder.R.menu.menu_social_rules, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The search field lives in the action view of the search menu item, and this fragment
        // receives its text changes.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        // When the fragment already holds a search text, the field is reopened showing it and
        // focus is removed so the keyboard does not pop up.
        if (StringUtils.hasText(searchQuery)) {
            searchView.setIconified(false);
            searchView.setQuery(searchQuery, true);
            searchView.clearFocus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, so no other handler receives the selection.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLong returns 0 when the key is missing, so the dialog opens only for a positive rule
        // id passed in the arguments.
        long ruleIdToCopy;
        Bundle arguments = getArguments();
        if (arguments != null) {
            ruleIdToCopy = arguments.getLong("ruleIdToCopy");
            if (ruleIdToCopy > 0) {
                RuleListFragment2.openAlarmDialog(this.getActivity(), ruleIdToCopy, null, false);
            }
            userId = arguments.getLong("EXTRA_USER_ID", -1);
            // A missing search key falls back to the empty string, which StringUtils.hasText
            // treats as no filter.
            searchQuery = arguments.getString(AppConstants.SEARCH_TEXT_KEY, "");
        } else {
            searchQuery = "";
        }

        rootView = inflater.inflate(com.quavotec.pireminder.R.layout.fragment_rule_list, container, false);

        RelativeLayout menuBlock = (RelativeLayout) rootView.findViewById(R.id.menu_addrule_block);

        int menuLayout;
        // Right-to-left layouts put the floating menu on the left side, others on the right.
        if (LinkUtils.isRtl(getActivity())) {
            menuLayout = com.quavotec.pireminder.R.layout.layout_fab_left;
        } else {
            menuLayout = com.quavotec.pireminder.R.layout.layout_fab_right;
        }

        // The floating menu is inflated separately and added to its container block in the root
        // layout.
        addMenu = (FloatingActionsMenu) inflater.inflate(
                menuLayout,
                container, false);
        menuBlock.addView(addMenu);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        recyclerView = (RecyclerView) rootView.findViewById(com.quavotec.pireminder.R.id.rule_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        layoutManager = new LinearLayoutManager(getActivity());
        // This second layout manager replaces the one set two lines above and is the one the
        // scroll listener queries for child and item counts.
        recyclerView.setLayoutManager(layoutManager);

        emptyView = rootView.findViewById(R.id.no_alerts_text);
        emptyText = (TextView) rootView.findViewById(R.id.no_alerts_text_view);
        emptyButton = (ImageButton) rootView.findViewById(com.quavotec.pireminder.R.id.no_alerts_button);
        // The field is reassigned here to the view found by this id in the inflated layout.
        addMenu = (FloatingActionsMenu) rootView.findViewById(R.id.menu_addrule);
        addRuleButton = (FloatingActionButton) rootView.findViewById(R.id.button_addrule);
        addRuleOthersButton = (FloatingActionButton) rootView.findViewById(R.id.button_addrule_others);
        overlay = rootView.findViewById(R.id.transparentOverlay);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset counts the rows already loaded, skipped ones too, so this requests the
                // page after them.
                loadRules(rules.size() + skippedCount, 20, searchQuery);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh empties the list and reloads from offset 0, which also resets
                // skippedCount.
                rules.clear();
                adapter.notifyDataSetChanged();
                loadRules(0, 20, searchQuery);
            }
        });

        emptyButton.setOnClickListener(new View.OnClickListener() {
            // Opens the editor with a new social rule and no recipient set.
            @Override
            public void onClick(View v) {
                Rule rule = new Rule();
                rule.setSocial(1);

                Intent intentcompose = new Intent(RuleListFragment2.this.getActivity(), AddRuleActivity.class);
                intentcompose.putExtra("rule", rule);
                startActivity(intentcompose);
            }
        });

        addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A social rule addressed to the signed-in user's own email.
                Rule rule = new Rule();
                rule.setSocial(1);
                rule.setUserFor(PiReminderApp.currentUser.getEmail());

                Intent intentcompose = new Intent(RuleListFragment2.this.getActivity(), AddRuleActivity.class);
                intentcompose.putExtra("rule", rule);
                startActivity(intentcompose);

                collapseFabMenu();
            }
        });

        addRuleOthersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the own-rule action, but the contactChooser extra asks the editor to let
                // the user pick the recipient.
                Rule rule = new Rule();
                rule.setSocial(1);

                Intent intentcompose = new Intent(RuleListFragment2.this.getActivity(), AddRuleActivity.class);
                intentcompose.putExtra("rule", rule);
                intentcompose.putExtra("contactChooser", true);
                startActivity(intentcompose);

                collapseFabMenu();
            }
        });

        addMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuCollapsed() {
                overlay.setVisibility(View.GONE);

                hideAddButtons();
            }

            @Override
            public void onMenuExpanded() {
                // In offline mode the menu is not shown; it is closed at once and the editor opens
                // with no rule extra.
                if (PiReminderApp.isOfflineMode()) {
                    addMenu.collapseImmediately();

                    Intent intentcompose = new Intent(RuleListFragment2.this.getActivity(), AddRuleActivity.class);
                    startActivity(intentcompose);
                } else {
                    showAddButtons();
                    overlay.setVisibility(View.VISIBLE);
                }
            }
        });
        // Tapping the dimmed overlay outside the menu closes the menu.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseFabMenu();
            }
        });

        // The list must exist before setupAdapter, which hands it to the adapter and starts the
        // first load.
        rules = new ArrayList<>();
        setupAdapter();

        // Tapping the message text clears the list and reloads from offset 0, which resets
        // skippedCount inside loadRules.
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rules.clear();
                emptyView.setVisibility(View.GONE);
                loadRules(rules.size(), 20, searchQuery);
            }
        });

        setHasOptionsMenu(true);

        return rootView;
    }

    private void hideAddButtons() {
        addRuleButton.setVisibility(View.GONE);
        addRuleOthersButton.setVisibility(View.GONE);
    }

    private void showAddButtons() {
        addRuleButton.setVisibility(View.VISIBLE);
        addRuleOthersButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabSelected() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(commentsReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The add menu and its overlay are collapsed here and in onResume.
        collapseFabMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        collapseFabMenu();
    }

    @Override
    public void onStart() {
        // Tracking started here is ended in onStop with the same page action value, so the two calls
        // must match.
        AnalyticsHelper.logScreenView(getActivity(), RuleListFragment2.class.getName());
        FirebaseUserActions.getInstance(getActivity()).start(LinkUtils.createPageAction(getActivity(), 10));

        super.onStart();
    }

    @Override
    public void onStop() {
        PiReminderApp.doNothing();
        FirebaseUserActions.getInstance(getActivity()).end(LinkUtils.createPageAction(getActivity(), 10));

        super.onStop();
    }

    @Override
    public boolean isSearchEnabled() {
        // Whether a search was active is captured before clearSearch empties the field, so the
        // result reflects the state on entry.
        boolean searchEnabled = StringUtils.hasText(searchQuery);

        collapseFabMenu();
        clearSearch();
        scrollToTop();

        return searchEnabled;
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Returning false leaves submit handling to the SearchView; filtering already happens on every
     * text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each text change discards the loaded rows, cancels outstanding session requests for this
        // activity and loads the first page for the new text.
        rules.clear();
        adapter.notifyDataSetChanged();
        PiReminderApp.session.cancelRequests(getActivity());
        // After the clear rules.size() is 0, so this is a first-page load that also resets
        // skippedCount.
        loadRules(rules.size(), 20, newText);
        recyclerView.scrollToPosition(0);
        // Stored after the request is sent; the response handler checks this value, so a reply for
        // text typed earlier no longer matches and is dropped.
        this.searchQuery = newText;
        collapseFabMenu();

        return false;
    }

    /**
     * Opens the alarm dialog for the rule with the given server id, using the local copy when one
     * exists and fetching it from the server otherwise. The optional comment id is read from
     * bodyString's query parameters, and when finish is true the calling activity is closed once
     * the work is done.
     */
    public static void openAlarmDialog(final Activity activity, Long ruleId, final String bodyString, final boolean finish) {
        Rule rule = PiReminderApp.ruleDao.findByServerId(ruleId);
        if (rule != null) {
            // The stored rule's event and task are reloaded through their DAOs by id before the
            // rule is passed on.
            rule.setEvent(PiReminderApp.eventDao.findById(rule.getEvent().getId()));
            rule.setTask(PiReminderApp.taskDao.findById(rule.getTask().getId()));
            Intent alarmIntent = new Intent(activity, AlarmDialogActivity.class);
            HashMap<String, String> params = LinkUtils.parseQueryParams(bodyString);
            // A comment id is attached only when bodyString parses into parameters containing the
            // category key, whose value is read as a long.
            if (params != null && params.containsKey(AppConstants.CATEGORY_KEY)) {
                alarmIntent.putExtra("comment_id", Long.parseLong(params.get(AppConstants.CATEGORY_KEY)));
            }
            alarmIntent.putExtra("rule", rule);
            alarmIntent.putExtra("EXTRA_IS_ALARM", false);
            activity.startActivity(alarmIntent);
            if (finish) {
                activity.finish();
            }
        } else {
            // not stored locally: the rule is fetched from the server first
            final ProgressDialogHelper progressDialog = ProgressDialogHelper.show(activity, "", activity.getResources().getString(com.quavotec.pireminder.R.string.text_please_wait));
            PiReminderApp.session.fetchRule(ruleId, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    progressDialog.dismiss();
                    try {
                        // A response flagged as an error opens nothing, but the activity is still
                        // finished below when requested.
                        if (!result.getBoolean("error")) {
                            Gson gson = new Gson();
                            Rule rule = gson.fromJson(result.getJSONObject("data").toString(), Rule.class);
                            // The server id is moved into serverId and copyFrom and the local id
                            // is cleared, so the dialog receives the rule as a copy that is not
                            // yet stored locally, addressed to the current user.
                            rule.setServerId(rule.getId());
                            rule.setCopyFrom(rule.getId());

                            rule.setId(null);
                            rule.setUserFor(PiReminderApp.currentUser.getEmail());

                            Intent alarmIntent = new Intent(activity, AlarmDialogActivity.class);
                            HashMap<String, String> params = LinkUtils.parseQueryParams(bodyString);
                            if (params != null && params.containsKey(AppConstants.CATEGORY_KEY)) {
                                alarmIntent.putExtra("comment_id", Long.parseLong(params.get(AppConstants.CATEGORY_KEY)));
                            }
                            alarmIntent.putExtra("rule", rule);
                            alarmIntent.putExtra("EXTRA_IS_ALARM", false);
                            activity.startActivity(alarmIntent);
                        }
                    } catch (JSONException e) {
                    }
                    if (finish) {
                        activity.finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                              Throwable throwable) {
                    // A plain-text failure only dismisses the wait dialog and optionally finishes
                    // the activity; no message is shown.
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progressDialog.dismiss();
                    if (finish) {
                        activity.finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressDialog.dismiss();
                    try {
                        // The server's message is shown when present; a missing or null error body
                        // is caught and silently skipped.
                        Toast.makeText(activity, errorResponse.getString("message"),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                    if (finish) {
                        activity.finish();
                    }
                }
            }, activity);
        }
    }

    /**
     * Requests count rules starting at offset, with filter as the search text, and appends the
     * parsed result to rules; the callbacks clear loading and the refresh spinner when they
     * finish.
     */
    private void loadRules(int offset, int count, String filter) {
        if (rules == null) {
            rules = new ArrayList<>();
        }
        // A load from offset 0 starts a new list, so the skip count from earlier pages no longer
        // applies.
        if (offset == 0) {
            skippedCount = 0;
        }

        // Without a network the message is shown and loading is cleared, so a later scroll
        // or tap can retry.
        if (!PiReminderApp.isNetworkAvailable(getActivity())) {
            loading = false;
            updateEmptyState(getString(com.quavotec.pireminder.R.string.text_no_network_connection));
            return;
        }

        loading = true;
        // Setting the refresh spinner is posted to the view's queue so it runs after the view's
        // pending work rather than inside the current call.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        HashMap<String, Object> params = new HashMap<>();

        if (userId != null && userId > 0) {
            params.put("userById", userId);
        }

        if (StringUtils.hasText(filter)) {
            // The same filter text is sent both as the general query and as the user name.
            params.put("q", filter);
            params.put("userByName", filter);
        }

        PiReminderApp.session.fetchPublicRules(offset,
                count,
                params,
                new ApiResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                        // Responses that arrive after the fragment has left its activity are
                        // discarded, since getString and the views need an attached fragment.
                        if (RuleListFragment2.this.isAdded()) {
                            // responses for an outdated search are ignored
                            if (searchQuery == null || searchQuery.equals(filter)) {
                                try {
                                    swipeRefresh.setRefreshing(false);
                                    boolean isError = result.getBoolean("error");
                                    if (!isError) {
                                        // The server total replaces the initial bound and drives
                                        // the scroll listener's check for more pages.
                                        totalCount = result.getInt("totalCount");
                                        JSONObject d;
                                        Rule rule;

                                        for (int i = 0; i < result.getJSONArray("rules").length(); i++) {
                                            d = result.getJSONArray("rules").getJSONObject(i);
                                            rule = new Gson().fromJson(d.toString(), Rule.class);

                                            // Rows without an event or task are not shown but
                                            // still count toward the next page's offset.
                                            if (rule.getEvent() == null || rule.getTask() == null) {
                                                skippedCount++;
                                                continue;
                                            }

                                            // A server row carries its id in id; copying it into
                                            // serverId for the rule, event and task marks them as
                                            // server identities for the local lookup below.
                                            if (rule.getId() != null && rule.getServerId() == null) {
                                                rule.setServerId(rule.getId());
                                                rule.getEvent().setServerId(rule.getEvent().getId());
                                                rule.getTask().setServerId(rule.getTask().getId());
                                            }

                                            if (rule.getUserBy() != null) {
                                                // User details known locally for this email are
                                                // merged with those from the response.
                                                rule.setUserByObj(PiReminderApp.mergeUser(PiReminderApp.getUserByEmail(RuleListFragment2.this.getActivity(), rule.getUserBy()), rule.getUserByObj(RuleListFragment2.this.getActivity())));
                                            }

                                            if (rule.getUserFor() != null) {
                                                rule.setUserForObj(PiReminderApp.mergeUser(PiReminderApp.getUserByEmail(RuleListFragment2.this.getActivity(), rule.getUserFor()), rule.getUserForObj(RuleListFragment2.this.getActivity())));
                                            }

                                            // A rule already stored locally is shown from the
                                            // local copy, with its event and task reloaded through
                                            // the DAOs and the server's user objects and social
                                            // and comment counts copied onto it.
                                            if (PiReminderApp.ruleDao.existsByServerId(rule.getServerId())) {
                                                Rule localRule = PiReminderApp.ruleDao.findByServerId(rule.getServerId());

                                                EventBase event = PiReminderApp.eventDao.findById(localRule.getEvent().getId());
                                                if (event != null) {
                                                    localRule.setEvent(event);
                                                } else {
                                                    localRule.setEvent(rule.getEvent());
                                                }

                                                TaskBase task = PiReminderApp.taskDao.findById(localRule.getTask().getId());
                                                if (task != null) {
                                                    localRule.setTask(task);
                                                }

                                                localRule.setUserForObj(rule.getUserForObj(RuleListFragment2.this.getActivity()));
                                                localRule.setUserByObj(rule.getUserByObj(RuleListFragment2.this.getActivity()));
                                                localRule.setSocialCount(rule.getSocialCount());
                                                localRule.setCommentsCount(rule.getCommentsCount());

                                                rule = localRule;
                                            } else {
                                                // A rule not stored locally records its server id as
                                                // copyFrom, and its event value is recomputed from
                                                // the value without time zone.
                                                rule.setCopyFrom(rule.getServerId());
                                                rule.getEvent().updateEventValueBasedOnNoTZValue();
                                            }

                                            rules.add(rule);
                                        }

                                        // The "no reminders" text appears only if this page left
                                        // the list empty, which also enables the create button.
                                        updateEmptyState(RuleListFragment2.this.getString(R.string.text_no_reminders));
                                    } else {
                                        String errorMessage = result
                                                .getString("message");
                                        Toast.makeText(RuleListFragment2.this.getActivity(), errorMessage,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A parsing error shows the retry message only when no rows
                                    // are loaded.
                                    updateEmptyState(RuleListFragment2.this.getString(R.string.error_try_again));
                                }

                                // Cleared after success, error flag or parse failure, which lets
                                // the scroll listener request the next page.
                                loading = false;
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (RuleListFragment2.this.isAdded()) {
                            loading = false;
                            swipeRefresh.setRefreshing(false);
                            updateEmptyState(RuleListFragment2.this.getString(R.string.error_try_again));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (RuleListFragment2.this.isAdded()) {
                            loading = false;
                            swipeRefresh.setRefreshing(false);
                            updateEmptyState(RuleListFragment2.this.getString(R.string.error_try_again));
                        }
                    }
                }, getActivity());
    }

    /**
     * Updates the comment count of a loaded rule when a COMMENTS_COUNT broadcast arrives.
     */
    private class CommentsCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "com.quavotec.pireminder.action.COMMENTS_COUNT":
                    // A missing id yields -1 and a missing count yields 0.
                    long ruleId = intent.getLongExtra("id", -1);
                    int pendingComments = intent.getIntExtra("count", 0);

                    // A probe rule with both id and serverId set to the broadcast id is matched
                    // through Rule.equals in indexOf, so the match depends on the fields that
                    // method compares.
                    Rule rule = new Rule();
                    rule.setId(ruleId);
                    rule.setServerId(ruleId);

                    int itemPos = rules.indexOf(rule);
                    // Only a rule currently in the list is changed, and just its row is redrawn;
                    // an id not found is ignored.
                    if (itemPos > -1) {
                        rules.get(itemPos).setCommentsCount(pendingComments);
                        adapter.notifyItemChanged(itemPos);
                    }
                    break;
            }
        }
    }
}

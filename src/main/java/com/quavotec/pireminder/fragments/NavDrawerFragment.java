/*
 * Runs the app's navigation drawer: a header with the logged-in user and plan, and an expandable
 * list of items identified by numeric ids. buildDrawerItems refills the static drawerItems list in
 * place, and the NavDrawerAdapter made in onCreateView shows that same list, so each rebuild in
 * onStart or on a label or pin broadcast is followed by notifyDataSetChanged. Taps on childless
 * groups and on children become an item id plus an optional label UUID and go to the
 * NavItemClickListener; web links, adding labels and removing pins are handled in this fragment.
 * The host must call setupDrawer and setItemListener before the drawer is used, because closing it
 * and routing taps rely on the fields they set.
 */
package com.quavotec.pireminder.fragments;

import app.support.AppConstants;
import app.support.AppLog;
import app.support.AppPrefs;
import app.support.LinkUtils;
import app.support.RuleActions;
import app.support.StringUtils;
import app.support.ThemeUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.EditUserProfileActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.activities.ManageLabelActivity;
import com.quavotec.pireminder.activities.SettingsActivity;
import com.quavotec.pireminder.activities.SplashActivity;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.activities.UserProfileActivity;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.NavDrawerItem;
import com.quavotec.pireminder.model.UserPlan;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.rules.adapter.NavDrawerAdapter;
import app.callback.ActionCallback;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import app.ui.CircleTransform;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavDrawerFragment extends Fragment implements View.OnClickListener {

    /**
     * Tag passed to AppLog when a pinned link's order value cannot be parsed while sorting.
     */
    private static String TAG = "NavDrawerFragment";

    /**
     * Shows drawerItems as groups with children under them; it also turns flat long-press
     * positions into packed group positions and is searched for the showcase target view.
     */
    private ExpandableListView drawerList;

    /**
     * Static, so the array that onCreate allocates replaces the one seen by every instance.
     */
    public static int[] childCounts;
    /**
     * Created in setupDrawer; it handles open, close and slide events and has its state synced
     * after the layout is laid out.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * drawerLayout and drawerView are set only by setupDrawer, so closeDrawer, isDrawerOpen and
     * the click handlers that close the drawer need it to have run first.
     */
    private DrawerLayout drawerLayout;
    private View drawerView, rootView, copyLinkButton;
    private NavDrawerAdapter drawerAdapter;
    /**
     * The adapter is given this same list object, so buildDrawerItems must clear and refill it
     * rather than replace it. Top-level entries are groups; entries with children expand.
     */
    private static List<NavDrawerItem> drawerItems = new ArrayList<NavDrawerItem>();
    /**
     * Receives every selection this fragment does not handle itself; it must be set through
     * setItemListener before an ordinary item is tapped.
     */
    private NavItemClickListener itemListener;
    private boolean showcaseEnabled;
    private TextView userNameText, userEmailText, userLinkText, currentPlanText, currentPlanPriceText;
    private Button upgradePlanButton;
    private View upgradeContainer;
    private ImageView currentPlanImage;

    /**
     * Built the first time the subscription showcase is shown and reused after that; drawer taps
     * and closing the drawer hide it.
     */
    ShowcaseView showcaseView;

    /**
     * Fires for the actions registered in onStart, including the PIN_ACTION_REFRESH sent after a pinned
     * link is removed. Rebuilding is needed because the label and link lists are read only while
     * building.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuild first so the notify below redraws from the refilled list.
            buildDrawerItems();
            drawerAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Items are found later by id, not position, because pinned links and pinned labels shift
     * everything after them. Example: with two pinned links and one pinned label the order is Home
     * 0, Reminders 1, Tasks 2, Completed 3, links 4 and 5, Groups 6, Subscriptions 7, the pinned
     * label 8, the Labels group 9, then Public at 10.
     */
    private void buildDrawerItems() {

        // Clearing first keeps repeated calls, from onStart and from each broadcast, from stacking
        // duplicate entries.
        drawerItems.clear();
        // Add list items to drawer, in order
        drawerItems.add(new NavDrawerItem(0, R.string.title_home, R.drawable.ic_home, -1));
        drawerItems.add(new NavDrawerItem(1, R.string.title_reminders, R.drawable.ic_nav_reminders, -1));
        drawerItems.add(new NavDrawerItem(13, R.string.title_tasks, R.drawable.ic_check_bullet, -1));
        drawerItems.add(new NavDrawerItem(15, R.string.title_completed, R.drawable.ic_nav_completed, -1));

        addWebItems();

        drawerItems.add(new NavDrawerItem(25, R.string.title_groups, R.drawable.ic_nav_groups, -1));

        // The last item added is Groups; its lock value is checked by the group-click handler,
        // which shows an upgrade prompt while getLockedDays is positive and no plan is active.
        NavDrawerItem navItem = drawerItems.get(drawerItems.size() - 1);
        navItem.setLocked("01/20/2021");

        drawerItems.add(new NavDrawerItem(4, R.string.title_subscriptions, R.drawable.ic_nav_subscriptions, -1));

        addLabelItems();

        drawerItems.add(new NavDrawerItem(10, R.string.title_public, R.drawable.ic_nav_public, -1));
        drawerItems.add(new NavDrawerItem(5, R.string.title_permissions, R.drawable.ic_nav_permissions, -1));
        drawerItems.add(new NavDrawerItem(6, R.string.title_contacts, R.drawable.ic_nav_contacts, -1));
        drawerItems.add(new NavDrawerItem(7, R.string.title_settings, R.drawable.ic_nav_settings, -1));
        drawerItems.add(new NavDrawerItem(20, R.string.title_support, R.drawable.ic_nav_support, -1));
        drawerItems.add(new NavDrawerItem(8, R.string.title_logout, R.drawable.ic_nav_logout, -1));
        drawerItems.add(new NavDrawerItem(26, R.string.title_privacy_policy, R.drawable.ic_nav_logout, -1));

        // Item 8 switches between login and logout
        if (PiReminderApp.isOfflineMode()) {
            findItemById(8).setTitle(R.string.text_login);
            findItemById(8).setIcon(R.drawable.ic_nav_login);
        }
        else {
            findItemById(8).setTitle(R.string.title_logout);
            findItemById(8).setIcon(R.drawable.ic_nav_logout);
        }
    }

    /**
     * Sorted labels that are pinned become top-level entries placed just before the Labels group;
     * the rest become its children. Add label (21) and Manage labels (22) are appended last, and
     * the add-label handler relies on these two being the final children.
     */
    private void addLabelItems() {
        NavDrawerItem parent = new NavDrawerItem(3, R.string.title_labels, R.drawable.ic_nav_label, -1);
        List<Label> labels = ManageLabelActivity.sortLabels(PiReminderApp.labelDao.getLabels(false));

        Set<String> pinnedLabels = AppPrefs.getPinnedLabels(getContext());

        for (int i = 0; i < labels.size(); i++) {
            Label label = labels.get(i);
            // Every label row, pinned or not, gets id 3 and carries its Label so a tap can pass
            // the label's UUID.
            NavDrawerItem child = new NavDrawerItem(3, label.getName(), label.getColor(), R.drawable.ic_nav_label);
            child.setLabel(label);
            // A label counts as pinned if its own flag is set or its UUID is in the pinned-label
            // preference set.
            if (label.isPinned() || pinnedLabels.contains(label.getUUId())){
                drawerItems.add(child);
            }
            else {
                parent.addChild(child);
            }
        }
        // Add Label
        parent.addChild(new NavDrawerItem(21, R.string.text_add_label, R.drawable.ic_nav_add_label));
        parent.addChild(new NavDrawerItem(22, R.string.text_manage_label, R.drawable.ic_nav_settings));
        drawerItems.add(parent);
    }

    /**
     * Pinned web links (id 27) are added only while UpgradeActivity.hasActivePlan reports an
     * active plan; otherwise none appear. They are sorted by their order value ascending, and a
     * missing or empty order counts as 9999 so it sorts last: orders 2, empty and 1 come out as 1,
     * 2, then the empty one.
     */
    private void addWebItems() {
        FragmentActivity context = getActivity();
        if (UpgradeActivity.hasActivePlan(context, false)) {
            ArrayList<HashMap<String, String>> links =  AppPrefs.getPinnedLinks(getContext());

            Collections.sort(links, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> one, HashMap<String, String> two) {
                    int orderOne = 9999, orderTwo = 9999;
                    try {
                        orderOne = StringUtils.hasText(one.get("order")) ? Integer.parseInt(one.get("order")) : 9999;
                        orderTwo = StringUtils.hasText(two.get("order")) ? Integer.parseInt(two.get("order")) : 9999;
                    }
                    catch (Exception e) {
                        AppLog.error(TAG, e.getMessage());
                        return -1;
                    }
                    return orderOne - orderTwo;
                }
            });

            for (int i = 0; i < links.size(); i++) {
                HashMap<String, String> data = links.get(i);
                // 27: pinned web link
                NavDrawerItem navItem = new NavDrawerItem(27, data.get("title"), null, R.drawable.ic_action_bookmark);
                // The stored link string is what a tap later parses into the Intent's data.
                navItem.setIconLink(data.get("icon"));
                navItem.setLink(data.get("link"));
                drawerItems.add(navItem);
            }
        }
    }

    /**
     * Fills the header from PiReminderApp.currentUser, which must be non-null when this runs; it
     * is called from onCreateView and on every drawer open, but only when not in offline mode.
     * Each call replaces the copy button's previous click listener.
     */
    private void bindUserInfo() {
        userNameText.setText(PiReminderApp.currentUser.getFirstName());
        userEmailText.setText(PiReminderApp.currentUser.getEmail());
        if (PiReminderApp.currentUser.hasUsername()) {
            userLinkText.setText(LinkUtils.getUserProfileUrl(PiReminderApp.currentUser));
            copyLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkUtils.copyToClipboard(getActivity(), LinkUtils.getUserProfileUrl(PiReminderApp.currentUser));
                    ThemeUtils.makeSnackbar(rootView, "Copied to clipboard", -1)
                            .show();
                }
            });
        }
        else {
            // With no username, a placeholder is shown and the copy button opens the profile
            // editor instead of copying.
            userLinkText.setText("https://app.example/[GET YOUR USERNAME]");
            copyLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), EditUserProfileActivity.class);
                    startActivityForResult(intent, 1010);
                    closeDrawer();
                }
            });
        }

        ImageView userImage = (ImageView) rootView.findViewById(R.id.iv_logged_in_user);
        String photoUri = PiReminderApp.currentUser.getPhotoUri();
        // A photo loads only when its URI has text; otherwise the image view keeps what it already
        // shows.
        if (StringUtils.hasText(photoUri)) {
            Picasso.get().load(photoUri).transform(new CircleTransform()).into(userImage);
        }

        userImage.setOnClickListener(this);
    }

    /**
     * Passes the plan views and the logged-in user's plan to UpgradeActivity.bindPlanView, with a
     * listener that closes the drawer. It runs at the end of onCreateView and on each drawer open,
     * so plan changes appear when the drawer is next opened.
     */
    private void bindUpgradePlan() {
        FragmentActivity context = getActivity();

        UserPlan userPlan = PiReminderApp.getLoggedInUserPlan(context);
        UpgradeActivity.bindPlanView(context, userPlan, upgradeContainer, currentPlanText,
                currentPlanPriceText, upgradePlanButton, currentPlanImage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate allocates a new zero-filled array of 16 entries.
        int size = 16;
        childCounts = new int[size];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_nav_drawer, container, false);

        ImageView navHeaderImage = (ImageView)rootView.findViewById(R.id.nav_header_image);
        ThemeUtils.applyIconTint(navHeaderImage, R.attr.backgroundColorListItemSelected, getActivity());

        userNameText = (TextView) rootView.findViewById(R.id.tv_logged_in_user);
        userEmailText = (TextView) rootView.findViewById(R.id.tv_logged_in_email);
        userLinkText = (TextView) rootView.findViewById(R.id.tv_logged_in_link);
        upgradeContainer = rootView.findViewById(R.id.upgrade_container);
        currentPlanText = (TextView) rootView.findViewById(R.id.current_plan);
        currentPlanPriceText = (TextView) rootView.findViewById(R.id.current_plan_price);
        upgradePlanButton = (Button) rootView.findViewById(R.id.upgrade_plan);
        currentPlanImage = (ImageView) rootView.findViewById(R.id.current_plan_img);

        copyLinkButton = rootView.findViewById(R.id.tv_logged_in_link_copy);

        // Name, email and photo all open the profile through onClick; offline mode shows Guest,
        // hides the email, link and copy button, and skips bindUserInfo.
        userNameText.setOnClickListener(this);
        userEmailText.setOnClickListener(this);
        if (PiReminderApp.isOfflineMode()) {
            userNameText.setText("Guest");
            userEmailText.setVisibility(View.GONE);
            userLinkText.setVisibility(View.GONE);
            copyLinkButton.setVisibility(View.GONE);
        }
        else {
            bindUserInfo();
        }
        rootView.findViewById(R.id.iv_settings).setOnClickListener(this);

        // Setup list view
        drawerList = (ExpandableListView) rootView.findViewById(R.id.drawerList);
        // Only groups without children are handled here; returning false lets the list expand or
        // collapse a group that has children. A locked item with no active plan shows the upgrade
        // prompt and stops while days remain; at zero or fewer days it proceeds. Label groups (id
        // 3) add their UUID under LABEL_KEY, web links (id 27) open SplashActivity with the link
        // as data, and anything else goes to itemListener with child position -1.
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (groupPosition != ExpandableListView.INVALID_POSITION && (drawerAdapter.getGroup(groupPosition).getChildren() == null || drawerAdapter.getGroup(groupPosition).getChildren().size() == 0)) {
                    NavDrawerItem navItem = drawerAdapter.getGroup(groupPosition);
                    if (StringUtils.hasText(navItem.getLocked()) && !UpgradeActivity.hasActivePlan(getActivity(), false)) {
                        int days = navItem.getLockedDays();
                        if (days > 0) {
                            UpgradeActivity.showUpgradePrompt(getActivity(), "This feature will unlock in " + days + " days. Upgrade to unlock it now.");
                            // This early return also skips hiding the showcase below.
                            return false;
                        }
                    }
                    HashMap<String, String> navMap = new HashMap<>();
                    if (drawerAdapter.getGroup(groupPosition).getId() == 3) {
                        navMap.put(AppConstants.LABEL_KEY, drawerAdapter.getGroup(groupPosition).getLabel().getUUId());
                    }
                    else if (drawerAdapter.getGroup(groupPosition).getId() == 27) {
                        Intent intent = new Intent(getActivity(), SplashActivity.class);
                        intent.setData(Uri.parse(drawerAdapter.getGroup(groupPosition).getLink()));
                        startActivity(intent);
                        // A web link does not reach itemListener or the showcase hide below.
                        drawerLayout.closeDrawer(drawerView);
                        return false;
                    }
                    itemListener.onDrawerItemSelected(v, drawerAdapter.getGroup(groupPosition).getId(), groupPosition, -1, navMap);
                    drawerLayout.closeDrawer(drawerView);

                }
                if (showcaseView != null && showcaseView.isShowing()) {
                    showcaseView.hide();
                }
                return false;
            }
        });

        // Add label (21) opens a dialog; on confirm, the label gets a random UUID and server id
        // -1, is stored through labelDao and passed to saveLabelAction with SAVE_SERVER. Example:
        // with three labels the group has five children, so the new row goes in at index 3, after
        // the last label and before the two action rows. The drawer stays open for this case.
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                if (childPosition != ExpandableListView.INVALID_POSITION) {
                    final NavDrawerItem child = drawerAdapter.getChild(groupPosition, childPosition);
                    if (child.getId() == 21) {
                        if (child.getParent() != null) {
                            final Label label = new Label();
                            RuleActions.showAddLabelDialog(label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    label.setUUId(UUID.randomUUID().toString());
                                    label.setServerId(-1l);
                                    PiReminderApp.labelDao.addLabel(label);
                                    PiReminderApp.saveLabelAction(getActivity(), label, "SAVE_SERVER");
                                    // adding new label to navigation drawer
                                    NavDrawerItem labelItem = new NavDrawerItem(3, label.getName(), label.getColor(), R.drawable.ic_nav_label);
                                    labelItem.setLabel(label);
                                    // The new row is inserted unsorted; the sorted order returns
                                    // on the next buildDrawerItems.
                                    child.getParent().addChild(labelItem, child.getParent().getChildren().size() - 2);
                                    drawerAdapter.notifyDataSetChanged();
                                }
                            }, getActivity());
                        }
                        return false;
                    }
                    else if (child.getId() == 27) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setData(Uri.parse(child.getLink()));
                        startActivity(intent);
                        drawerLayout.closeDrawer(drawerView);
                        return false;
                    }
                    HashMap<String, String> navMap = new HashMap<>();
                    // Label children pass their UUID under LABEL_KEY; other children, such as
                    // Manage labels, pass an empty map.
                    if (child.getId() == 3) {
                        navMap.put(AppConstants.LABEL_KEY, child.getLabel().getUUId());
                    }
                    itemListener.onDrawerItemSelected(v, child.getId(), groupPosition, childPosition, navMap);
                    drawerLayout.closeDrawer(drawerView);
                }
                if (showcaseView != null && showcaseView.isShowing()) {
                    showcaseView.hide();
                }
                return false;
            }
        });

        // Only top-level web links react to a long press: the flat position is converted to a
        // packed position to confirm it is a group. Choosing Remove deletes the pin and, on
        // success, broadcasts PIN_ACTION_REFRESH so refreshReceiver rebuilds the list. Returning
        // true consumes the long press; other rows return false.
        drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                long packedPosition = drawerList.getExpandableListPosition(position);
                if (ExpandableListView.getPackedPositionType(packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    return false;
                }
                final NavDrawerItem navDrawerItem = drawerAdapter.getGroup(ExpandableListView.getPackedPositionGroup(packedPosition));
                if (navDrawerItem.getId() == 27) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // setup builder
                    builder.setCancelable(true);
                    builder.setItems(new CharSequence[]{getString(R.string.text_remove)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPrefs.removePinnedLink(getContext(), navDrawerItem.getLink(), new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    getActivity().sendBroadcast(new android.content.Intent().setAction("PIN_ACTION_REFRESH"));
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                        }
                    });
                    Dialog manageLabelDialog = builder.create();
                    // Requested before show, which is when a window feature must be set.
                    manageLabelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    manageLabelDialog.show();
                    return true;
                }
                return false;
            }
        });
        // The adapter holds the static drawerItems list itself, so later rebuilds reach it through
        // notifyDataSetChanged.
        drawerAdapter = new NavDrawerAdapter(getActivity(), drawerItems);
        drawerList.setAdapter(drawerAdapter);
        bindUpgradePlan();
        return rootView;
    }

    @Override
    public void onStart() {
        // This needs drawerAdapter from onCreateView. Each registration here is paired with the
        // unregisterReceiver in onStop, so the receiver is not registered twice.
        buildDrawerItems();
        drawerAdapter.notifyDataSetChanged();
        IntentFilter filter = new IntentFilter();
        filter.addAction("LABEL_ADDED_CLIENT");
        filter.addAction("LABEL_DELETED_CLIENT");
        filter.addAction("LABEL_ACTION_REFRESH");
        filter.addAction("PIN_ACTION_REFRESH");
        // Registered on the activity, so refreshes arrive only between onStart and onStop.
        getActivity().registerReceiver(refreshReceiver, filter);
        super.onStart();
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(refreshReceiver);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Photo, name and email open UserProfileActivity with currentUser as an extra; the
        // settings icon starts SettingsActivity with request code 1. Both close the drawer
        // afterwards.
        switch (view.getId()) {
            case R.id.tv_logged_in_user:
            case R.id.tv_logged_in_email:
            case R.id.iv_logged_in_user:
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                intent.putExtra("user", PiReminderApp.currentUser);
                getActivity().startActivity(intent);
                closeDrawer();
                break;
            case R.id.iv_settings:
                startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 1);
                closeDrawer();
                break;
        }
    }

    /**
     * Checks each top-level item, then that item's children, in list order, going one level deep,
     * and returns the first match or null. Because pinned labels and label children all use id 3,
     * and web links all use 27, only the first of them is found.
     */
    public NavDrawerItem findItemById(int itemId) {
        for (NavDrawerItem item : drawerItems) {
            if (item.getId() == itemId) {
                return item;
            }
            else if (item.getChildren() != null) {
                for (NavDrawerItem child : item.getChildren()) {
                    if (child.getId() == itemId) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Marks the id as selected in the adapter and, when the found item has a parent, expands that
     * parent with animation; indexOf finds the parent because addLabelItems put that same object
     * into drawerItems.
     */
    public void selectItem(int itemId) {
        drawerAdapter.setSelectedId(itemId);
        if (findItemById(itemId) != null && findItemById(itemId).getParent() != null) {
            drawerList.expandGroup(drawerItems.indexOf(findItemById(itemId).getParent()), true);
        }
    }

    /**
     * The host passes the drawer view's id, its DrawerLayout and the toolbar. The toggle's
     * callbacks rebind the header and plan on open and hide the showcase on close.
     */
    public void setupDrawer(int toggleId, DrawerLayout drawerLayout, final Toolbar toolbar) {

        drawerView = getActivity().findViewById(toggleId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,  toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Nothing after the base call runs unless isAdded() is true.
                if (!isAdded()) {
                 return;
                }
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                    LinkUtils.hideKeyboard(getActivity());
                }
                if (!PiReminderApp.isOfflineMode()) {
                    bindUserInfo();
                }

                // The subscription showcase appears once: when the launch count in the apprater
                // preferences is above 3, its flag is unset, and the Subscriptions row is found by
                // its tag. The flag is set before the showcase is shown, so later opens skip it.
                SharedPreferences prefs = getActivity().getSharedPreferences("apprater", Context.MODE_PRIVATE);
                if (prefs.getLong("launch_count", 0) > 3L
                        && !AppPrefs.isFlagSet(getActivity(), "SHOWCASE_SUBSCRIPTION_NAV")
                        && drawerList.findViewWithTag(R.string.title_subscriptions) != null) {
                    AppPrefs.setFlagTrue(getActivity(), "SHOWCASE_SUBSCRIPTION_NAV");
                    showcaseEnabled = false;
                    if (showcaseView == null) {
                        showcaseView = new ShowcaseView.Builder(getActivity())
                                .setTarget(new ViewTarget(drawerList.findViewWithTag(R.string.title_subscriptions)))
                                .setContentTitle(getString(R.string.title_subscriptions))
                                .setContentText(getString(R.string.showcase_subscription_nav))
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showcaseView.hide();
                                    }
                                }).build();
                    }
                    showcaseView.setStyle(R.style.PiShowcaseTheme);
                    // Its button marks both the subscription and the rule-visibility showcases as
                    // seen.
                    showcaseView.overrideButtonClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppPrefs.setFlagTrue(getActivity(), "SHOWCASE_SUBSCRIPTION_NAV");
                            AppPrefs.setFlagTrue(getActivity(), "SHOWCASE_RULE_VISIBILITY");
                            showcaseView.hide();
                        }
                    });
                }
                // Redraws the list on every open, and the plan views are rebound after it.
                drawerAdapter.notifyDataSetChanged();

                bindUpgradePlan();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                drawerAdapter.notifyDataSetChanged();

                if (showcaseView != null) {
                    showcaseView.hide();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // slideOffset runs from 0 when closed to 1 when open, so the toolbar alpha below
                // goes from 1 down to 0.5.
                super.onDrawerSlide(drawerView, slideOffset);
                // Fade toolbar while the drawer slides open.
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        this.drawerLayout.setDrawerListener(drawerToggle);

        // syncState is posted so it runs after the layout pass, once the drawer's open state is
        // settled.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Needs setupDrawer to have set drawerLayout and drawerView.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerView);
    }

    public void setItemListener(NavItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * itemId is the drawer item's id, groupId and childId are list positions with childId -1 for
     * groups, and navMap holds LABEL_KEY for label items.
     */
    public interface NavItemClickListener {
        void onDrawerItemSelected(View view, int itemId, int groupId, int childId, HashMap<String, String> navMap);
    }

}

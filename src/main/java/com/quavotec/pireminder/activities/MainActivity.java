package com.quavotec.pireminder.activities;

import app.support.AppConstants;
import app.support.AppPrefs;
import app.support.AppRaterDialog;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.support.ThemeUtils;
import app.ui.BaseActivity;
import app.ui.BaseListFragment;
import app.ui.ContactListFragment;
import app.ui.PermissionListFragment;
import app.ui.RuleListFragment2;
import app.ui.SubscriptionListFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.fragments.NavDrawerFragment;
import com.quavotec.pireminder.fragments.RuleListFragment;
import com.quavotec.pireminder.model.Label;

import java.util.HashMap;

/**
 * The main screen: the navigation drawer and the page of the chosen drawer item, or of the link
 * the activity is started with (sampleapp:// and https://sampleapp.example/ page links, and the
 * notifications' pireminder://missed and pireminder://tasks). Page ids are the drawer's item ids,
 * which are also the rule list modes. The class's simple name names the preference file that
 * PiReminderApp keeps the user in.
 */
public class MainActivity extends BaseActivity implements NavDrawerFragment.NavItemClickListener {

    private static final int REQUEST_SETTINGS = 1;

    private DrawerLayout drawerLayout;
    private NavDrawerFragment navDrawerFragment;
    private int pageId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not logged in (a notification tapped after logout): the login screen instead.
        if (openLoginIfLoggedOut()) {
            return;
        }
        // Theme colours need an active plan, as in SettingsActivity.
        ThemeUtils.applyTheme(this, UpgradeActivity.hasActivePlan(this, false) ? AppPrefs.getTheme(this) : -1);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navDrawerFragment = (NavDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.nav_drawer);
        navDrawerFragment.setItemListener(this);
        navDrawerFragment.setupDrawer(R.id.nav_drawer, drawerLayout, toolbar);

        if (savedInstanceState == null) {
            showPageOfIntent(getIntent());
            if (getIntent().getBooleanExtra("FROM_LOGIN", false)) {
                // Just logged in: the drawer shows the pages once.
                drawerLayout.openDrawer(GravityCompat.START);
            } else {
                AppRaterDialog.showRatingDialog(this);
            }
        } else {
            pageId = savedInstanceState.getInt("PAGE_ID", 0);
            setTitle(savedInstanceState.getCharSequence("TITLE"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showPageOfIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The drawer's rows exist once its fragment has started.
        if (navDrawerFragment != null && navDrawerFragment.getView() != null && pageId > -1) {
            navDrawerFragment.selectItem(pageId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PAGE_ID", pageId);
        outState.putCharSequence("TITLE", getTitle());
    }

    @Override
    public void onDrawerItemSelected(View view, int itemId, int groupId, int childId, HashMap<String, String> navMap) {
        showPage(itemId, navMap != null ? navMap.get(AppConstants.LABEL_KEY) : null, null);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // A page with an active search clears it first.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (page instanceof BaseListFragment && ((BaseListFragment) page).isSearchEnabled()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SettingsActivity ends with 123 after a theme change.
        if (requestCode == REQUEST_SETTINGS && resultCode == 123) {
            recreate();
        }
    }

    /**
     * The pages ask for permissions through this activity (LinkUtils.requestPermissions): the
     * answer goes on to them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The page of the intent's link; home without one.
     */
    private void showPageOfIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            showPage(0, null, null);
            return;
        }
        String link = data.toString();
        if ("pireminder".equals(data.getScheme())) {
            // Notification links: missed reminders and overdue tasks.
            showPage("missed".equals(data.getHost()) ? 23 : 14, null, null);
            return;
        }
        String slug = LinkUtils.getPageSlug(link);
        if (pageIdForSlug(slug) == 0 && !slug.isEmpty() && !"home".equals(slug)) {
            // A link to a screen of its own (a profile, the editor), e.g. handed on after login.
            startActivity(new Intent(this, SplashActivity.class).setData(data));
        }
        HashMap<String, String> params = LinkUtils.parseQueryParams(link);
        showPage(pageIdForSlug(slug), params.get(AppConstants.LABEL_KEY),
                params.get(AppConstants.QUERY_KEY));
    }

    /**
     * The page id of a link's first path segment, as LinkUtils.buildPageUrl writes them.
     */
    private static int pageIdForSlug(String slug) {
        switch (slug) {
            case "reminders":
                return 1;
            case "labels":
                return 3;
            case "subscriptions":
                return 4;
            case "permissions":
                return 5;
            case "contacts":
                return 6;
            case "settings":
                return 7;
            case "public":
                return 10;
            case "subscribed":
                return 11;
            case "history":
                return 12;
            case "tasks":
                return 13;
            case "today":
                return 18;
            case "support":
            case "help":
                return 20;
            case "missed":
                return 23;
            case "groups":
                return 25;
            default:
                return 0;
        }
    }

    /**
     * Shows page pageId: a list page in the content frame, or the screen of an item that has its
     * own (settings, support, manage labels, privacy policy) or logs out.
     */
    private void showPage(int id, String labelUuid, String searchText) {
        Label label = StringUtils.hasText(labelUuid) ? PiReminderApp.labelDao.getLabelByUuid(labelUuid) : null;
        if (id == 3 && label == null) {
            // The labels page without a known label is the label manager.
            id = 22;
        }
        switch (id) {
            case 7:
                startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
                break;
            case 8:
                logout();
                return;
            case 20:
                LinkUtils.openSupportPage(this);
                break;
            case 22:
                startActivity(new Intent(this, ManageLabelActivity.class));
                break;
            case 26:
                Intent privacy = new Intent(this, AboutActivity.class);
                privacy.putExtra("URL", "https://app.example/policy/privacy.html");
                privacy.putExtra("TITLE", getString(R.string.title_privacy_policy));
                startActivity(privacy);
                break;
            default:
                showListPage(id, label, searchText);
                return;
        }
        // A link to one of those screens still needs a page under it.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            showListPage(0, null, null);
        }
    }

    private void showListPage(int id, Label label, String searchText) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Bundle args = new Bundle();
        Fragment page;
        switch (id) {
            case 4:
            case 25:
                page = new SubscriptionListFragment();
                args.putInt("EXTRA_MODE", id == 25 ? 3 : 0);
                args.putString(AppConstants.SEARCH_TEXT_KEY, searchText);
                break;
            case 5:
                page = new PermissionListFragment();
                break;
            case 6:
                page = new ContactListFragment();
                break;
            case 10:
                page = new RuleListFragment2();
                args.putString(AppConstants.SEARCH_TEXT_KEY, searchText);
                break;
            default:
                page = new RuleListFragment();
                args.putInt("MODE", id);
                args.putString("SEARCH_TEXT", searchText);
                if (label != null) {
                    args.putString("LABEL", label.getUUId());
                }
                break;
        }
        pageId = id;

        HashMap<String, String> titleParams = new HashMap<>();
        titleParams.put(AppConstants.LABEL_KEY, label != null ? label.getUUId() : null);
        setTitle(LinkUtils.getTitleForScreen(this, id, titleParams));
        // The intent's link is the page shown, which is what pinning a page stores.
        getIntent().setData(LinkUtils.getPageUriWithParams(id, searchText, label != null ? label.getUUId() : null));

        if (current instanceof RuleListFragment && page instanceof RuleListFragment
                && current.getArguments() != null && !getSupportFragmentManager().isStateSaved()) {
            // The rule list switches mode in place: it reads its arguments again.
            current.getArguments().clear();
            current.getArguments().putAll(args);
            ((RuleListFragment) current).onTabSelected();
        } else {
            page.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, page)
                    .commitAllowingStateLoss();
        }
        if (navDrawerFragment != null && navDrawerFragment.getView() != null) {
            navDrawerFragment.selectItem(id);
        }
    }

    /**
     * Offline the drawer's item reads "Login" and goes to the login screen keeping the data;
     * online it asks first, then logs out.
     */
    private void logout() {
        if (PiReminderApp.isOfflineMode()) {
            PiReminderApp.logout(this, false);
            finish();
            return;
        }
        ThemeUtils.showConfirmDialog(this, getString(R.string.title_logout), getString(R.string.text_ask_logout),
                getString(R.string.title_logout), getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PiReminderApp.logout(MainActivity.this, true);
                        finish();
                    }
                }, null);
    }
}

/*
 * Shows a list of subscriptions, subscribers, groups or group members in a swipe-refreshable
 * RecyclerView, and holds static helpers that other screens call to subscribe, manage group
 * membership and track offline subscriptions. The integer mode read from the fragment arguments in
 * onCreateView picks both the server request in fetchSubscriptions and the empty-list text. In
 * offline mode, refresh fills the list locally from the birthday and calendar import providers
 * instead. Subscribing runs through subscribeWithPrompt, which may fetch a question form and open
 * CustomFormDialogActivity; that result returns to onActivityResult, which goes on to
 * subscribeOrLogin, subscribe and openSubscription, where getHandlerForEmail picks the
 * ImportProvider that runs the import. Offline subscription addresses persist as a string set in
 * shared preferences named after MainActivity.
 */
package app.ui;

import app.support.AnalyticsHelper;
import app.support.AppConstants;
import app.support.AppPrefs;
import app.support.ContactsSyncHelper;
import app.support.LinkUtils;
import app.support.StringUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.CreateGroupActivity;
import com.quavotec.pireminder.activities.CustomFormDialogActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.activities.UserProfileActivity;
import com.quavotec.pireminder.importers.BatteryLevelChangeReceiver;
import com.quavotec.pireminder.importers.PhoneCallReceiver;
import com.quavotec.pireminder.model.CustomFormAttribute;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.calendar.BirthdayImporter;
import app.calendar.CalendarSyncImporter;
import app.calendar.ImportProvider;
import app.calendar.SmsReminderReceiver;
import app.calendar.SubscribedRulesFetcher;
import app.rules.adapter.SubscriptionAdapter;
import app.rules.adapter.UserAutoCompleteAdapter;
import app.callback.ActionCallback;
import app.dialog.ProgressDialogHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

/**
 * Implements SearchView.OnQueryTextListener so that each change to the search text restarts the
 * fetch. The subscriptions list is the same object handed to SubscriptionAdapter, so the code
 * clears and refills it in place and then notifies the adapter.
 */
public class SubscriptionListFragment extends BaseListFragment implements SearchView.OnQueryTextListener {

    private static final String TAG = "SubscriptionListFragment";
    /**
     * Public, mutable list of the four addresses added by the static block below; the battery
     * address that getHandlerForEmail also handles is not among them.
     */
    public static final ArrayList<String> OFFLINE_EMAILS = new ArrayList<>();

    static {
        OFFLINE_EMAILS.add("birthday_reminders@pireminder.com");
        OFFLINE_EMAILS.add("calendar_sync@pireminder.com");
        OFFLINE_EMAILS.add("call_reminders@pireminder.com");
        OFFLINE_EMAILS.add("sms_reminders@pireminder.com");
    }

    private RecyclerView recyclerView;
    private TextView emptyText;
    private AddFloatingActionButton addButton;
    /**
     * Backing list shared with the adapter and never reassigned, so every update must mutate this
     * list and then notify the adapter.
     */
    private List<Subscription> subscriptions = new ArrayList<Subscription>();
    private SubscriptionAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;
    /**
     * Set from the arguments or by onQueryTextChange. Fetching reads it only in modes 0 and 3; in
     * mode 0, a query with text switches the request from the user's subscriptions to a user
     * search.
     */
    private String searchQuery;
    /**
     * Selects which request fetchSubscriptions makes: 0 subscriptions or search, 1 and 4
     * subscribers of user, 2 subscriptions from url, 3 groups. Mode 4 also selects the member row
     * layout, and mode 3 shows the add button.
     */
    private int mode = 0;
    /**
     * Taken from the optional admin flag of a successful fetch reply and kept unchanged when a
     * reply lacks it; read through isAdmin.
     */
    private boolean admin = false;
    /**
     * The user whose data is fetched: the user argument, or the current app user when no argument
     * was passed.
     */
    private User user;
    private String url;
    private View rootView;
    /**
     * Only controls whether the search menu item is visible; it is true unless the arguments set
     * it false.
     */
    private boolean showFooter;
    /**
     * True only for a mode 0 list opened without a user argument; gates the tutorial overlay and
     * the tutorial flags in showList.
     */
    private boolean showShowcase;
    private ShowcaseView showcaseView;
    private SearchView searchView;

    /**
     * Maps an address to its import provider. Any other address, including the empty string from
     * openSubscription, gets a SubscribedRulesFetcher, so the result is never null. The battery
     * address returns the shared BatteryLevelChangeReceiver instance; the others get
     * a new object on each call. A null email throws NullPointerException in the String switch.
     */
    public static ImportProvider getHandlerForEmail(String email) {
        switch (email) {
            case "birthday_reminders@pireminder.com":
                return new BirthdayImporter();
            case "calendar_sync@pireminder.com":
                return new CalendarSyncImporter();
            case "call_reminders@pireminder.com":
                return new PhoneCallReceiver();
            case "sms_reminders@pireminder.com":
                return new SmsReminderReceiver();
            case "battery_reminders@pireminder.com":
                return BatteryLevelChangeReceiver.getInstance();
            default:
                return new SubscribedRulesFetcher();
        }
    }

    /**
     * Uses the search view's window token, so it can only run after onCreateOptionsMenu has set
     * searchView; that view's focus listener calls it when focus is lost.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * Re-runs the calendar sync provider and then the birthday provider, each only when its
     * subscription status is 1, the same value saveOfflineSubscriptions treats as subscribed.
     * silent is passed to execute unchanged. For birthdays, getSubscription is called twice: once
     * for the check and once for execute.
     */
    public static void updateSubscriptions(Context context, boolean silent) {
        // Calendar sync
        ImportProvider importProvider = SubscriptionListFragment.getHandlerForEmail("calendar_sync@pireminder.com");
        Subscription s = importProvider.getSubscription(context);
        if (s.getStatus() == 1)
            importProvider.execute(context, s, silent);
        // Auto birthdays
        ImportProvider importProviderBirthday = SubscriptionListFragment.getHandlerForEmail("birthday_reminders@pireminder.com");
        if (importProviderBirthday.getSubscription(context).getStatus() == 1)
            importProviderBirthday.execute(context, importProviderBirthday.getSubscription(context), silent);
    }

    /**
     * Offline replacement for fetchSubscriptions. The list is emptied and then receives exactly
     * two entries built by their providers, birthday first and then calendar sync. The empty-list
     * text passed to showList is shown only if the list is empty.
     */
    private void loadOfflineSubscriptions() {
        subscriptions.clear();
        ImportProvider handler = getHandlerForEmail("birthday_reminders@pireminder.com");
        Subscription s = handler.getSubscription(getActivity());
        subscriptions.add(s);
        handler = getHandlerForEmail("calendar_sync@pireminder.com");
        s = handler.getSubscription(getActivity());
        subscriptions.add(s);
        stopRefreshing();
        showList(getString(R.string.text_no_subscription));
    }

    /**
     * For a server subscription, first removes the rules already received as subscribed from the
     * target user, then opens the subscription. Offline subscriptions skip that removal;
     * forceRemoveSubscriptionRules is the path that removes their rules.
     */
    public static void subscribe(Activity activity, Subscription subscription) {

        if (!subscription.isOffline())
            removeSubscriptionRules(activity, subscription, false);
        openSubscription(activity, subscription);
    }

    /**
     * Copies the stored set before changing it, because a set returned by
     * SharedPreferences.getStringSet must not be modified in place. Removing an address that is
     * not there still writes the set back unchanged.
     */
    public static void removeOfflineSubscription(Context context, String email) {
        Set<String> offSubs = new HashSet<>(getOfflineEmails(context));
        offSubs.remove(email);
        saveOfflinePrefs(context, offSubs);
    }

    /**
     * Sends a one-address invite on behalf of user. The callback runs only on the JSON-object
     * success path; a failure with a string body shows a retry toast.
     */
    public static void inviteUserByEmail(final Activity activity, User user, User userTo, final ActionCallback callback) {

        ArrayList<String> ids = new ArrayList<>();
        ids.add(userTo.getEmail());

        PiReminderApp.session.inviteUsers(user, ids, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);

                if (callback != null)
                    callback.onComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }
        }, activity);
    }

    /**
     * Collects the locally stored rules from the subscription's target address. For a server
     * subscription, only rules flagged subscribed are collected; for an offline one, all of them
     * are. They are removed through PiReminderApp.saveRules with the DELETE_MULTI_CLIENT action,
     * and forced is passed through unchanged. A null subscription does nothing.
     */
    private static void removeSubscriptionRules(Context context, Subscription subscription, boolean forced) {
        if (subscription == null)
            return;

        // Collect the rules received from the subscribed user
        String from = subscription.getUserTo().getEmail();
        ArrayList<Rule> subscriptionRules = new ArrayList<>();
        ArrayList<Rule> inboxItems = PiReminderApp.ruleDao.findByUser(from);
        for (Rule i : inboxItems) {
            if (i.isSubscribed() || subscription.isOffline())
                subscriptionRules.add(i);
        }

        if (subscriptionRules.size() > 0) {
            PiReminderApp.saveRules(context, subscriptionRules, "DELETE_MULTI_CLIENT", forced);
        } else {
            // When no rule matched, a refresh broadcast is sent instead, with this method named as
            // sender, error false and a no-reminders message, so listeners still get a refresh.
            Intent intent = PiReminderApp.newAppIntent();
            intent.setAction("RULE_ACTION_REFRESH");
            intent.putExtra("BROADCAST_SENDER", TAG + " removeSubscriptionRules");
            intent.putExtra("error", false);
            intent.putExtra("message", "No subscribed reminders");

            context.sendBroadcast(intent);
        }
    }

    /**
     * In offline mode, subscribes locally at once with no request. Online, the server subscribe
     * call must succeed first, and both failure overloads log the problem and show a retry toast.
     */
    public static void subscribeOrLogin(final Activity activity, final Subscription subscription) {
        if (PiReminderApp.isOfflineMode()) {
            subscribe(activity, subscription);
            return;
        }

        PiReminderApp.session.subscribe(subscription, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                Log.e(TAG, statusCode + " - " + responseBody);
                Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject json) {
                super.onFailure(statusCode, headers, error, json);
                Log.e(TAG, statusCode + " - " + (json != null ? json.toString() : "null"));
                Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                // optBoolean counts a missing error field as success, and a null body also falls
                // through to subscribe. Only an explicit true error is treated like a failure.
                if (json != null && json.optBoolean("error", false)) {
                    Log.e(TAG, statusCode + " - " + json.toString());
                    Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    return;
                }
                subscribe(activity, subscription);
            }
        }, activity);
    }

    /**
     * Offline birthday and calendar subscriptions bring their own form fields, and server question
     * items are appended after them. With no fields at all, the subscription opens directly
     * without a form. When a fragment is given, the result goes to that fragment's onActivityResult; otherwise
     * it goes to the activity.
     */
    public static void showCustomForm(Activity activity, Fragment fragment, Subscription subItem, ArrayList<CustomFormAttribute> items, int resId) {

        // Starts empty, so that a server subscription, or an offline one that is neither birthday
        // nor calendar, still has a list for the question items to be appended to.
        ArrayList<CustomFormAttribute> attributes = new ArrayList<>();

        if (subItem.isOffline()) {
            if ("birthday_reminders@pireminder.com".equals(subItem.getUserTo().getEmail()))
                attributes = BirthdayImporter.mergeAttributes(activity, subItem);
            else if ("calendar_sync@pireminder.com".equals(subItem.getUserTo().getEmail()))
                attributes = CalendarSyncImporter.getCalendarFormAttributes(activity, subItem);
        }

        // Merge question form with other form items.
        if (items != null && items.size() > 0)
            attributes.addAll(items);

        if (attributes != null && attributes.size() > 0) {
            Intent intent = new Intent(activity, CustomFormDialogActivity.class);
            // onActivityResult reads RETURN_DATA and ITEMS back from the result intent to rebuild
            // the subscription and attach its answers.
            intent.putExtra("ITEMS", attributes);
            intent.putExtra("RETURN_DATA", subItem);
            if (subItem.getUserTo() != null)
                intent.putExtra("TITLE", activity.getString(subItem.getUserTo().isGroup() ? R.string.text_group_options : R.string.text_subscription_options));

            if (fragment != null) {
                fragment.startActivityForResult(intent, resId);
            } else {
                activity.startActivityForResult(intent, resId);
            }

        } else {
            openSubscription(activity, subItem);
        }
    }

    /**
     * Asks each item's import provider whether its permission is held and stores the answer on the
     * item. Items that lack permission but are saved (id above 0) and active (status 1 or more)
     * move to the front, keeping their relative order. Example: [A granted, B missing, C missing],
     * with B and C saved and active, becomes [B, C, A]. Removing through the list iterator keeps
     * the loop from throwing ConcurrentModificationException.
     */
    private void updatePermissions(List<Subscription> subscriptions) {

        List<Subscription> unsubscribeList = new ArrayList<>();

        ListIterator<Subscription> iterator = subscriptions.listIterator();

        while (iterator.hasNext()) {
            Subscription subItem = iterator.next();

            ImportProvider handler = SubscriptionListFragment.getHandlerForEmail(subItem.getUserTo().getEmail());
            boolean permission = handler.hasPermission(getActivity());

            subItem.setPermission(permission);

            if (!permission && subItem.getId() > 0 && subItem.getStatus() >= 1) {
                iterator.remove();
                unsubscribeList.add(subItem);
            }
        }

        // Put unsubscribe list at top
        subscriptions.addAll(0, unsubscribeList);
    }

    /**
     * Uses the same copy-then-save steps as removeOfflineSubscription; adding an address already
     * in the set leaves it unchanged.
     */
    private static void addOfflineSubscription(Context context, String email) {
        Set<String> offSubs = new HashSet<>(getOfflineEmails(context));

        offSubs.add(email);

        saveOfflinePrefs(context, offSubs);
    }

    /**
     * On API 23 and above, calendar sync needs READ_CALENDAR at runtime. When requestPermissions
     * returns true, nothing is stored and false is returned. The grant arrives in onRequestPermissionsResult under request
     * code 123, which must match the case there. Below API 23, or with ask false, the address is
     * stored at once.
     */
    private static boolean tryAddOfflineSubscription(Activity activity, String email, boolean ask) {
        if (ask && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && email.equals("calendar_sync@pireminder.com")) {
            if (LinkUtils.requestPermissions(activity, 123, new String[]{Manifest.permission.READ_CALENDAR})) {
                return false;
            }
        }

        addOfflineSubscription(activity.getApplicationContext(), email);
        return true;
    }

    /**
     * For each item with status 1, records its address in the offline set and stores its custom
     * attributes as JSON under that address through AppPrefs. Items with other statuses are
     * skipped, not removed. Each matching item rewrites the whole set once.
     */
    public static void saveOfflineSubscriptions(Context context, ArrayList<Subscription> subscriptions) {
        if (subscriptions != null) {
            for (Subscription item : subscriptions) {
                if (item.getStatus() == 1) {
                    SubscriptionListFragment.addOfflineSubscription(context, item.getUserTo().getEmail());
                    AppPrefs.setOffSubsValue(context.getApplicationContext(), item.getUserTo().getEmail(), new Gson().toJson(item.getCustomAttributes()));
                }
            }
        }
    }

    /**
     * Writes to the same preferences file and key that getOfflineEmails reads. apply updates the
     * in-memory values at once and writes to disk in the background, so a read straight afterwards
     * already sees the new set.
     */
    private static void saveOfflinePrefs(Context context, Set<String> offSubs) {
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("PREF_OFFLINE_SUBSCRIPTIONS", offSubs);
        editor.apply();
    }

    /**
     * Adds the target user to the local user table if it is missing, then shows the form with
     * request code 101. Offline, no question items are fetched. Online, a wait dialog that cannot
     * be cancelled covers the form request, and it is dismissed on success and on both failure
     * overloads.
     */
    public static void subscribeWithPrompt(final Activity activity, final Fragment fragment, final Subscription subscription) {
        if (!PiReminderApp.userDao.userExists(subscription.getUserTo().getEmail()))
            PiReminderApp.userDao.addUser(subscription.getUserTo());

        if (PiReminderApp.isOfflineMode()) {
            showCustomForm(activity, fragment, subscription, null, 101);
        } else {

            final ProgressDialogHelper dialog = new ProgressDialogHelper(activity);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(activity.getResources().getString(R.string.text_please_wait));
            dialog.show();

            PiReminderApp.session.getSubscriptionForm(subscription, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    try {
                        dialog.dismiss();

                        // getBoolean throws JSONException when error is missing, which lands in
                        // the catch with a toast. The dialog is dismissed first, so it closes in
                        // that case too.
                        boolean error = json.getBoolean("error");

                        if (!error) {
                            ArrayList<CustomFormAttribute> items = null;

                            // getJSONArray throws rather than returning null when data is missing,
                            // so that case also ends in the catch. An empty array leaves items
                            // null, and the form then holds only provider fields, if there are
                            // any.
                            if (json.getJSONArray("data") != null && json.getJSONArray("data").length() > 0) {

                                Gson gson = new Gson();
                                // Gson builds an ArrayList for a List type token, which is why the
                                // cast to ArrayList holds.
                                items = (ArrayList<CustomFormAttribute>) gson.fromJson(json.getJSONArray("data").toString(), new TypeToken<List<CustomFormAttribute>>() {
                                }.getType());
                            }

                            showCustomForm(activity, fragment, subscription, items, 101);
                        } else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    dialog.dismiss();
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject json) {
                    super.onFailure(statusCode, headers, e, json);
                    dialog.dismiss();
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }
            }, activity);
        }
    }

    /**
     * Returns without any request or dialog when UpgradeActivity.hasActivePlan reports no active
     * plan. Otherwise one handler serves both directions: add true calls addGroupMember, false
     * calls removeGroupMember. The wait dialog closes on every outcome.
     */
    public static void toggleMembership(final Activity activity, boolean add, User group, User user, final ActionCallback callback) {
        if (!UpgradeActivity.hasActivePlan(activity, true)) {
            return;
        }

        final ProgressDialogHelper dialog = new ProgressDialogHelper(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(activity.getResources().getString(R.string.text_please_wait));
        dialog.show();

        JsonHttpResponseHandler apiResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    dialog.dismiss();
                    // A reply without the error field throws JSONException and gets the same retry
                    // toast as an error reply; the callback runs only when error is false.
                    boolean error = json.getBoolean("error");

                    if (!error) {
                        if (callback != null)
                            callback.onComplete();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                dialog.dismiss();
                Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject json) {
                super.onFailure(statusCode, headers, e, json);
                dialog.dismiss();
                Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }
        };

        if (add)
            PiReminderApp.session.addGroupMember(group, user, apiResponseHandler, activity);
        else
            PiReminderApp.session.removeGroupMember(group, user, apiResponseHandler, activity);
    }

    /**
     * Offers device contacts collected by ContactsSyncHelper in a recipient picker. On confirm,
     * each selected entry is looked up as an email contact, and only entries with text under the
     * email key are sent, together in one addGroupMembers request. With no usable address, nothing
     * is sent and no message appears.
     */
    public static void addMembers(final Activity activity, final User group, final ActionCallback callback) {

        ArrayList<Map<String, String>> data = new ArrayList<>();
        data.addAll(ContactsSyncHelper.collectRecipients(activity, false));

        final UserAutoCompleteAdapter autoCompleteAdapter = new UserAutoCompleteAdapter(activity,
                R.layout.autocomplete_username, data);

        String title = "Add Members";
        AddRuleActivity.showRecipientPicker(activity, title, autoCompleteAdapter, data, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < autoCompleteAdapter.selectedItems.size(); i++) {
                    Map<String, String> item = PiReminderApp.lookupEmailContact(activity, autoCompleteAdapter.selectedItems.get(i));
                    String value = item.get("email");
                    if (StringUtils.hasText(value)) {
                        values.add(value);
                    }
                }

                if (!values.isEmpty())
                    PiReminderApp.session.addGroupMembers(group, values, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject json) {
                            super.onFailure(statusCode, headers, e, json);
                            // A toast appears only if handleServerError returns false.
                            if (!LinkUtils.handleServerError(activity, statusCode, json))
                                Toast.makeText(activity, activity.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                            super.onSuccess(statusCode, headers, json);
                            Toast.makeText(activity, activity.getString(R.string.text_members_added), Toast.LENGTH_SHORT).show();
                            if (callback != null)
                                callback.onComplete();
                        }
                    }, activity);
            }
        });
    }

    /**
     * Uses the empty address when the subscription, its target user or the address is missing,
     * which selects SubscribedRulesFetcher. The null check on importProvider never fails, because
     * getHandlerForEmail always returns a provider.
     */
    public static void openSubscription(Activity activity, Subscription subscription) {
        String email = subscription != null && subscription.getUserTo() != null && StringUtils.hasText(subscription.getUserTo().getEmail()) ? subscription.getUserTo().getEmail() : "";

        ImportProvider importProvider = SubscriptionListFragment.getHandlerForEmail(email);

        if (importProvider != null) {
            // When the provider reports that it asked for a permission, execute is not called, and
            // this call does not run the subscription.
            if (importProvider.requestPermissionIfNeeded(activity))
                return;
            importProvider.execute(activity, subscription, false);
        }
    }

    /**
     * Shows the recycler view when the list has items and the empty text otherwise. The end of the
     * method sets the tutorial flags whenever showShowcase is true, even for an empty list or a
     * launch count of 3 or less, so the overlay can only be scheduled on the first showList call
     * of a fragment with showShowcase, and only if that list is non-empty and the launch count is
     * above 3.
     */
    private void showList(String emptyText) {

        if (subscriptions != null && subscriptions.size() > 0) {
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            this.emptyText.setVisibility(View.GONE);
            // Read from the apprater preferences file and defaulting to 0. Example: a count of 4
            // with the flag unset schedules the overlay; a count of 3 does not.
            long launchCount = getActivity().getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0);
            if (showShowcase && launchCount > 3 && !AppPrefs.isFlagSet(getActivity(), "SHOWCASE_SUBSCRIPTION")) {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        // The delayed runnable checks again that the fragment is attached and that
                        // tvSubscribe exists and is visible, since the fragment or layout may
                        // change during the 400 ms delay.
                        if (isAdded() && rootView.findViewById(R.id.tvSubscribe) != null && rootView.findViewById(R.id.tvSubscribe).getVisibility() == View.VISIBLE && getActivity() != null) {
                            // The overlay is built once and reused; style and button handler are
                            // applied again on every run.
                            if (showcaseView == null) {
                                showcaseView = new ShowcaseView.Builder(getActivity())
                                        .setTarget(new ViewTarget(rootView.findViewById(R.id.tvSubscribe)))
                                        .setContentTitle(getString(R.string.title_subscriptions))
                                        .setContentText(getString(PiReminderApp.isOfflineMode() ? R.string.showcase_subscription_offline : R.string.showcase_subscription))
                                        .build();
                            }
                            showcaseView.setStyle(R.style.PiShowcaseTheme);
                            showcaseView.overrideButtonClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Dismissing sets four tutorial flags, this screen's included.
                                    // The flags are skipped if the fragment has detached, but the
                                    // overlay still hides.
                                    if (isAdded()) {
                                        AppPrefs.setFlagTrue(getActivity(), "SHOWCASE_ADD_RULE");
                                        AppPrefs.setFlagTrue(getActivity(), "SHOWCASE_SUBSCRIPTION_NAV");
                                        AppPrefs.setFlagTrue(getActivity(), "SHOWCASE_SUBSCRIPTION");
                                        AppPrefs.setFlagTrue(getActivity(), "SHOWCASE_RULE_VISIBILITY");
                                    }
                                    hideShowcase();
                                }
                            });
                        }
                    }
                };
                handler.postDelayed(r, 400);
            }
        } else {
            this.emptyText.setText(emptyText);
            this.emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        if (showShowcase) {
            AppPrefs.setFlagTrue(getActivity(), "SHOWCASE_SUBSCRIPTION_NAV");
            AppPrefs.setFlagTrue(getActivity(), "SHOWCASE_SUBSCRIPTION");
        }
    }

    /**
     * setQuery with an empty string changes the text, which reaches onQueryTextChange and fetches
     * again with no query; setIconified(true) then collapses the view.
     */
    private void clearSearch() {
        searchView.setQuery("", false);
        searchView.setIconified(true);
        searchView.clearFocus();
    }

    /**
     * Without a network, the spinner stops, a message is shown and no request is made.
     */
    private void fetchSubscriptions() {
        if (!PiReminderApp.isNetworkAvailable(getActivity())) {
            stopRefreshing();
            showList(getString(R.string.text_no_network_connection));
            return;
        }
        // Reached only with a network; the spinner start is posted, as startRefreshing shows.
        startRefreshing();

        JsonHttpResponseHandler apiResponseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Each callback does nothing when isAdded() is false, so a late response leaves the
                // list alone.
                if (!isAdded())
                    return;

                try {
                    stopRefreshing();
                    // getString throws if message is missing even on a good reply, so such a reply
                    // ends in the catch with the retry text.
                    String message = response.getString("message");
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        if (response.has("admin")) {
                            admin = response.getBoolean("admin");
                        }

                        // The list is cleared only on a good reply, so an error reply leaves the
                        // earlier items on screen.
                        subscriptions.clear();
                        Gson gson = new Gson();
                        ArrayList<Subscription> repliesFromServer = (ArrayList<Subscription>) gson.fromJson(response.getJSONArray("data").toString(), new TypeToken<List<Subscription>>() {
                        }.getType());

                        // Permissions are set, and active items lacking permission are moved to
                        // the front, before the rows are copied into the shared list.
                        updatePermissions(repliesFromServer);

                        subscriptions.addAll(repliesFromServer);

                        // Mode 1's text is also the fallback for any mode outside 0 to 4.
                        String emptyText = getString(R.string.text_no_subscribers);
                        switch (mode) {
                            case 0:
                                emptyText = getString(R.string.text_no_subscription);
                                break;
                            case 1:
                                emptyText = getString(R.string.text_no_subscribers);
                                break;
                            case 2:
                                emptyText = getString(R.string.text_no_result_found);
                                break;
                            case 3:
                                emptyText = getString(R.string.text_no_groups);
                                break;
                            case 4:
                                emptyText = getString(R.string.text_no_members);
                                break;
                        }

                        showList(emptyText);

                        // The host's options menu is rebuilt only when the host is
                        // UserProfileActivity.
                        if (getActivity() != null && getActivity() instanceof UserProfileActivity)
                            getActivity().invalidateOptionsMenu();

                    } else {
                        // The server's message appears as a toast, and the retry text becomes the
                        // empty message if the list has no items.
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        showList(getString(R.string.error_try_again));
                    }

                } catch (JSONException e) {
                    showList(getString(R.string.error_try_again));
                }
            }

            // Both failure overloads stop the spinner and show the retry text; super runs last,
            // after this fragment's state is updated.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (!isAdded()) {
                    return;
                }

                Log.e(TAG, "resp: " + res);

                stopRefreshing();

                showList(getString(R.string.error_try_again));

                super.onFailure(statusCode, headers, res, t);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!isAdded()) {
                    return;
                }

                Log.e(TAG, "resp: status=" + statusCode);

                stopRefreshing();

                showList(getString(R.string.error_try_again));

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        };

        // Modes 1 and 4 both ask for the subscribers of user; mode 2 needs the url argument; mode
        // 3 passes searchQuery even when it is empty.
        switch (mode) {
            case 1:
            case 4:
                PiReminderApp.session.getSubscribers(user, apiResponseHandler, getActivity());
                break;
            case 0:
                if (StringUtils.hasText(searchQuery))
                    PiReminderApp.session.searchUsers(searchQuery, apiResponseHandler, getActivity());
                else
                    PiReminderApp.session.getSubscriptions(this.user, apiResponseHandler, getActivity());
                break;
            case 2:
                PiReminderApp.session.getSubscriptionsFromUrl(url, apiResponseHandler, getActivity());
                break;
            case 3:
                PiReminderApp.session.getGroups(this.user, searchQuery, apiResponseHandler, getActivity());
                break;
        }
    }

    @Override
    public void onTabSelected() {

    }

    /**
     * The returned set belongs to SharedPreferences and must not be changed, so the callers here
     * copy it first. When nothing is stored, a new empty set is returned.
     */
    public static Set<String> getOfflineEmails(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return prefs.getStringSet("PREF_OFFLINE_SUBSCRIPTIONS", new HashSet<String>());
    }

    /**
     * Request 1010, group creation from the add button, refreshes the list whatever the result
     * code. Past that, only RESULT_OK continues. If the form returned answers under ITEMS, they
     * are attached to the returned subscription and sent through subscribeOrLogin. Without
     * answers, only request 100 subscribes directly, so a 101 form result without ITEMS does
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1010) {
            refresh();
        }

        if (resultCode != Activity.RESULT_OK)
            return;

        HashMap<String, String> items = (HashMap<String, String>) data.getSerializableExtra("ITEMS");
        Subscription returnData = (Subscription) data.getSerializableExtra("RETURN_DATA");

        if (items != null) {
            returnData.setCustomAttributes(items);
            subscribeOrLogin(getActivity(), returnData);
        } else if (requestCode == 100) {
            subscribe(getActivity(), returnData);
        }
    }

    /**
     * Does nothing when no overlay was built or it is already hidden.
     */
    public void hideShowcase() {
        if (showcaseView != null && showcaseView.isShowing())
            showcaseView.hide();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow menus
        setHasOptionsMenu(true);
    }

    /**
     * Creates the SearchView that hideKeyboard and clearSearch depend on, so neither can run
     * before the menu exists. With a stored query, the view is expanded and the query put back
     * into it; clearFocus then fires the focus listener, which hides the keyboard.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_subscriptions, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // With the footer off, the search item stays in the menu but is hidden.
        if (!showFooter)
            searchItem.setVisible(false);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });

        if (StringUtils.hasText(searchQuery)) {
            searchView.setIconified(false);
            searchView.setQuery(searchQuery, true);
            searchView.clearFocus();
        }
    }

    /**
     * Single reload entry used by onCreateView, swipe to refresh and the group creation result.
     * Offline, it builds the two local entries; online, it asks the server.
     */
    public void refresh() {
        if (PiReminderApp.isOfflineMode())
            loadOfflineSubscriptions();
        else
            fetchSubscriptions();
    }

    /**
     * Returning false leaves submit handling to the SearchView; the search itself already runs on
     * every text change.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Just return
        return false;
    }

    /**
     * Each text change empties the list, cancels requests registered with the activity, stores the
     * new query and fetches again. Cancelling first keeps a reply for older text from refilling
     * the list after the newer fetch, as long as the cancel takes effect.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        subscriptions.clear();
        adapter.notifyDataSetChanged();
        PiReminderApp.session.cancelRequests(getActivity());
        searchQuery = s;
        fetchSubscriptions();
        recyclerView.scrollToPosition(0);
        return false;
    }

    /**
     * Reads the arguments before building any view, because mode decides the add button and the
     * row layout. Without arguments, mode stays 0, showFooter true and searchQuery empty. The
     * method ends with refresh, so the first load starts as soon as the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_subscription_list, container, false);
        showFooter = true;
        Bundle bundle = getArguments();
        if (bundle != null) {
            mode = bundle.getInt("EXTRA_MODE", 0);
            user = (User) bundle.getSerializable("user");
            url = bundle.getString("url");
            showFooter = bundle.getBoolean("EXTRA_SHOW_FOOTER", true);
            searchQuery = bundle.getString(AppConstants.SEARCH_TEXT_KEY, "");
        } else
            searchQuery = "";

        // Computed before user is given its default below, so it reflects only whether a user
        // argument was passed.
        showShowcase = this.user == null && mode == 0;

        if (user == null)
            user = PiReminderApp.currentUser;

        emptyText = (TextView) rootView.findViewById(R.id.no_data_text);

        addButton = (AddFloatingActionButton) rootView.findViewById(R.id.add);
        // The add button exists only for the groups mode, 3. Its request code 1010 is handled in
        // onActivityResult.
        addButton.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Mode 4 uses the member row layout; every other mode uses the subscription row.
        adapter = new SubscriptionAdapter(getActivity(), this, mode == 4 ? R.layout.group_member_list_item : R.layout.subscription_list_item, subscriptions);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Tapping the empty-list text hides both views and calls fetchSubscriptions directly
        // rather than refresh.
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscriptions.clear();
                emptyText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                fetchSubscriptions();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CreateGroupActivity.class);
                startActivityForResult(i, 1010);
            }
        });

        refresh();
        return rootView;
    }

    /**
     * Pairs each requested permission with its grant result. Request 123 is the calendar request
     * made by tryAddOfflineSubscription: a grant clears the adapter's pending view, and granted or
     * not, permissions are recomputed on the shared list and the adapter is redrawn. Other codes
     * go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Map<String, Integer> perms = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }

        switch (requestCode) {
            case 123: {
                // The null check is needed because unboxing a missing entry would throw; == then
                // compares the unboxed value with the int constant.
                if (perms.get(Manifest.permission.READ_CALENDAR) != null && perms.get(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    adapter.clearPendingView();
                }
                updatePermissions(subscriptions);
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs the same removal with forced true. Unlike subscribe, this path also runs for offline
     * subscriptions, which removes every stored rule from that sender.
     */
    public static void forceRemoveSubscriptionRules(Context context, Subscription subscription) {
        removeSubscriptionRules(context, subscription, true);
    }

    /**
     * Asks for calendar access where it is needed. false means a permission request was started
     * and the address is not stored yet; the grant later arrives in onRequestPermissionsResult.
     */
    public static boolean requestOfflineSubscription(Activity activity, String email) {
        return tryAddOfflineSubscription(activity, email, true);
    }

    /**
     * Reflects the last admin flag received and stays false until a reply carries one.
     */
    public boolean isAdmin() {
        return admin;
    }

    @Override
    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    public User getUser() {
        return user;
    }

    /**
     * Logs a screen view under TAG each time the fragment starts.
     */
    @Override
    public void onStart() {
        AnalyticsHelper.logScreenView(getActivity(), TAG);
        super.onStart();
    }

    /**
     * The change is posted to the layout's message queue and runs after pending work there;
     * stopRefreshing applies at once.
     */
    public void startRefreshing() {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onStop() {
        PiReminderApp.doNothing();
        super.onStop();
    }

    /**
     * If the list is not at the top, scrolls it there; otherwise clears an active query. Returns
     * true when either happened. Examples: scrolled down with a query, it only scrolls and returns
     * true; at the top with a query, it clears the search and returns true; at the top with no
     * query, it returns false. An empty list reports position -1, counts as not at the top, and so
     * returns true.
     */
    @Override
    public boolean isSearchEnabled() {
        boolean hasQuery = StringUtils.hasText(searchQuery);
        boolean scrolledToTop = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;

        if (!scrolledToTop) {
            scrollToTop();
        } else {
            if (hasQuery) {
                clearSearch();
            }
        }

        return hasQuery || !scrolledToTop;
    }
}

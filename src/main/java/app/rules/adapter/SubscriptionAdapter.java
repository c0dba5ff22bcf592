/*
 * Shows a list of subscriptions in a RecyclerView. For each row it picks an action button label or
 * an options menu from the host's admin flag and the subscription's id and status. Every clickable
 * row view carries its holder as a tag and reports to this adapter's single onClick. That handler
 * opens a profile, shows an options dialog, or calls updateSubscription. updateSubscription
 * redraws the rows straight away and handles offline cases locally. Otherwise it calls the
 * session's create or update endpoint and puts the old status back if the call fails.
 */
package app.rules.adapter;

import app.calendar.ImportProvider;
import app.callback.ActionCallback;
import cz.msebera.android.httpclient.Header;
import app.ui.CircleTransform;
import app.api.ApiResponseHandler;
import app.support.AppLog;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.support.ThemeUtils;
import app.ui.SubscriptionListFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.UserProfileActivity;
import com.quavotec.pireminder.model.CustomFormAttribute;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One adapter instance is the click listener for every row view. The clicked row's subscription is
 * read from the SubscriptionViewHolder stored in the view's tag, which onBindViewHolder sets.
 */
public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder> implements View.OnClickListener {
    private static final String TAG = "SubscriptionAdapter";

    /**
     * The constructor stores the caller's list directly. Removing an item after a successful
     * remove dialog therefore changes the caller's list too.
     */
    private List<Subscription> subscriptions;
    private Context context;
    /**
     * Inflated for every row. It is also compared with group_member_list_item to choose which
     * admin menu showOptionsDialog offers.
     */
    private int layoutRes;
    /**
     * Supplies the activity, the current user, the admin flag, the refresh spinner and the
     * showcase that each click hides.
     */
    SubscriptionListFragment host;

    /**
     * Looks up the row's views once per inflated row. rolesLayout can be null when the layout has
     * no user_roles view, and onBindViewHolder checks for that.
     */
    public static class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView emailText;
        public TextView subsCountText;
        public ImageView photoView;
        public Button actionButton;
        public ImageView optionsButton;
        /**
         * Set on every bind, so a recycled holder always points at the subscription it currently
         * shows.
         */
        public Subscription subscription;
        public View itemView;
        public LinearLayout rolesLayout;

        public SubscriptionViewHolder(View itemView, final Context context) {
            super(itemView);
            this.nameText = (TextView) itemView.findViewById(R.id.user_to_text);
            this.emailText = (TextView) itemView.findViewById(R.id.user_to_email_text);
            this.subsCountText = (TextView) itemView.findViewById(R.id.user_subs_count);
            this.rolesLayout = (LinearLayout) itemView.findViewById(R.id.user_roles);
            this.photoView = (ImageView) itemView.findViewById(R.id.user_to_image);
            this.actionButton = (Button) itemView.findViewById(R.id.tvSubscribe);
            this.optionsButton = (ImageView) itemView.findViewById(R.id.subscribeOptn);
            this.itemView = itemView;
        }
    }

    /**
     * Saved when an offline subscription request returns false. clearPendingView later clicks this
     * view again to repeat the request.
     */
    View pendingView;

    public SubscriptionAdapter(Context context, SubscriptionListFragment host, int layoutRes, List<Subscription> subscriptionList) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.subscriptions = subscriptionList;
        this.host = host;
    }


    /**
     * Asks for confirmation, then calls toggleMembership with false for the target user. The row
     * is removed only in the success callback.
     */
    private void showRemoveDialog(final Subscription subscription) {
        ThemeUtils.showConfirmDialog(host.getActivity(), null, "Remove " + subscription.getUserTo().getFirstName() + "?", context.getString(R.string.text_remove), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface queryArgs, int which) {

                SubscriptionListFragment.toggleMembership(host.getActivity(), false, host.getUser(), subscription.getUserTo(), new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        // The index is looked up again inside the callback because the list may
                        // have changed while the request ran. A negative index means the item is
                        // gone and nothing is removed.
                        int location = subscriptions.indexOf(subscription);
                        if (location < 0) return;
                        subscriptions.remove(location);
                        notifyItemRemoved(location);
                    }

                    // On failure the list and row stay as they were.
                    @Override
                    public void onFailure() {

                    }
                });

            }
        }, null);
    }

    /**
     * Picks the menu. An admin host with the group member layout gets group_member_admin_options,
     * or the _2 array when the member is already admin. An admin host with any other layout gets
     * subscription_admin_options. A non-admin host gets subscription_popup_group for a group
     * target and subscription_popup otherwise.
     */
    private void showOptionsDialog(final Subscription subscription, final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder.setCancelable(true);
        // Captured when the dialog opens, so both the toggle and the role edit use the admin state
        // shown at that moment.
        final boolean admin = subscription.isAdmin();
        int arrayId = R.array.subscription_popup;
        if (host.isAdmin()) {
            if (layoutRes == R.layout.group_member_list_item) {
                if (!admin) arrayId = R.array.group_member_admin_options;
                else arrayId = R.array.group_member_admin_options_2;
            } else {
                arrayId = R.array.subscription_admin_options;
            }
        } else {
            if (subscription.getUserTo().isGroup()) arrayId = R.array.subscription_popup_group;
        }
        CharSequence[] popupTexts = context.getResources().getTextArray(arrayId);
        DialogInterface.OnClickListener queryArgs;
        // Both group member arrays share one handler: index 0 switches admin rights and index 1
        // opens the remove dialog.
        if (arrayId == R.array.group_member_admin_options || arrayId == R.array.group_member_admin_options_2) {
            queryArgs = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface queryArgs, int which) {
                    switch (which) {
                        case 0:
                            // Passes !admin, so a plain member is promoted and an admin is
                            // demoted.
                            SubscriptionListFragment.toggleMembership(host.getActivity(), !admin, host.getUser(), subscription.getUserTo(), new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    ArrayList<String> roles;
                                    // If getRoles returns a list, that list is edited and set
                                    // back; otherwise a new list is used. Adding or removing
                                    // "admin" changes the badges drawn in onBindViewHolder.
                                    if (subscription.getRoles () != null) roles = subscription.getRoles();
                                    else  roles = new ArrayList<>();
                                    if (!admin) {
                                        roles.add("admin");
                                    } else {
                                        roles.remove("admin");
                                    }
                                    subscription.setRoles(roles);
                                    // Redraws only this row so its role badges match the new
                                    // state.
                                    notifyItemChanged(subscriptions.indexOf(subscription));
                                }

                                @Override
                                public void onFailure() {}
                            });

                            break;
                        case 1:
                            showRemoveDialog(subscription);
                            break;

                        default:
                            break;

                    }
                }
            };
        } else if (arrayId == R.array.subscription_admin_options) {
            // The first entry of the admin menu is relabelled with the subscriber's first name.
            // Picking it opens the remove dialog.
            popupTexts[0] = context.getString(R.string.text_remove_subscriber, subscription.getUserTo().getFirstName());
            queryArgs = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface queryArgs, int which) {
                    switch (which) {
                        case 0:
                            showRemoveDialog(subscription);

                            break;
                        default:
                            break;

                    }
                }
            };
        } else {
            // Handles both subscription_popup and subscription_popup_group. Index 0 shows the
            // subscribe prompt. Index 1 sets status 0 and unsubscribes.
            queryArgs = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface queryArgs, int which) {
                    switch (which) {
                        case 0:
                            SubscriptionListFragment.subscribeWithPrompt(host.getActivity(), host, subscription);
                            break;
                        case 1:
                            // The status is changed before the request. updateSubscription sets it
                            // back to 1 if the request fails.
                            subscription.setStatus(0);
                            updateSubscription(view, subscription, false);
                            break;

                        default:
                            break;
                    }
                }
            };
        }

        builder.setItems(popupTexts, queryArgs);
        Dialog dialog = builder.create();
        // Requested before show(), because window features cannot be requested once the dialog's
        // content exists.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * The caller must already have set the new status. subscribe is true when subscribing and
     * false when unsubscribing, and every failure path sets status to 0 or 1 to match.
     */
    private void updateSubscription(final View view, final Subscription subscription, final boolean subscribe) {
        // Redraws at once so the row shows the optimistic status before any request finishes.
        notifyDataSetChanged();
        if (subscribe) {
            // When subscribing, the target user is added to the local user store if no user with
            // that email exists there yet.
            if (!PiReminderApp.userDao.userExists(subscription.getUserTo().getEmail())) {
                PiReminderApp.userDao.addUser(subscription.getUserTo());
            }
        }
        if (subscription.isOffline()) {
            if (subscribe) {
                // A false result puts status back to 0 and keeps the clicked view for
                // clearPendingView, and no request is sent. The ternary always gives 0 here,
                // because this branch only runs when subscribe is true.
                if (!SubscriptionListFragment.requestOfflineSubscription(host.getActivity(), subscription.getUserTo().getEmail())) {
                    subscription.setStatus(subscribe ? 0 : 1);
                    pendingView = view;
                    notifyDataSetChanged();
                    return;
                }
            } else {
                SubscriptionListFragment.removeOfflineSubscription(context, subscription.getUserTo().getEmail());
            }
        }
        // In offline mode no request is sent. Subscribing opens the custom form with no items and
        // code 100; unsubscribing removes the subscription's rules.
        if (PiReminderApp.isOfflineMode()) {
            if (subscribe) {
                SubscriptionListFragment.showCustomForm(host.getActivity(), host, subscription, null, 100);
            } else {
                SubscriptionListFragment.forceRemoveSubscriptionRules(context, subscription);
            }
            return;
        }
        // The spinner starts only when subscribing. Every failure callback and the success
        // callback stop it.
        if (subscribe) {
            host.startRefreshing();
        }
        // The two onFailure overloads cover error bodies that arrive as plain text and as JSON.
        // Both put the old status back (0 after a subscribe, 1 after an unsubscribe) and show a
        // retry toast.
        ApiResponseHandler handler = new ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                host.stopRefreshing();
                subscription.setStatus(subscribe ? 0 : 1);
                notifyDataSetChanged();
                Toast.makeText(context, context.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                host.stopRefreshing();
                subscription.setStatus(subscribe ? 0 : 1);
                notifyDataSetChanged();
                Toast.makeText(context, context.getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                host.stopRefreshing();
                try {
                    // A status sent by the server replaces the optimistic local one.
                    if (response.has("status")) {
                        subscription.setStatus(response.getInt("status"));
                    }
                    // A missing "error" key throws JSONException and lands in the catch. When
                    // error is true, a redirectUrl is opened if present; otherwise the message is
                    // shown as a toast.
                    if (response.getBoolean("error")) {
                        String errorMessage = response.getString("message");
                        if (response.has("redirectUrl")) {
                            ThemeUtils.openRedirectUrl(context, response.getString("redirectUrl"));
                        } else {
                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (subscribe) {
                            subscription.setId(response.getLong("id"));
                            ArrayList<CustomFormAttribute> items = null;
                            // org.json's getJSONArray throws when "items" is missing, which also
                            // leads to the catch. A non-empty array is converted with Gson into
                            // CustomFormAttribute objects for the custom form.
                            if (response.getJSONArray("items") != null && response.getJSONArray("items").length() > 0) {
                                Gson gson = new Gson();
                                items = gson.fromJson(response.getJSONArray("items").toString(), new TypeToken<List<CustomFormAttribute>>() {
                                }.getType());
                            }
                            SubscriptionListFragment.showCustomForm(host.getActivity(), host, subscription, items, 100);
                        } else {
                            SubscriptionListFragment.forceRemoveSubscriptionRules(context, subscription);
                        }
                    }
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    // If the response cannot be parsed while subscribing, openSubscription is
                    // called. The error is then logged in both cases.
                    if (subscribe)
                        SubscriptionListFragment.openSubscription(host.getActivity(), subscription);
                    AppLog.error(TAG, "updateSubscription " + e.getMessage());
                }
            }
        };
        // A positive id sends an update with 1 for subscribe or 0 for unsubscribe. Otherwise a new
        // subscription is created for the target user, whatever the value of subscribe.
        if (subscription.getId() > 0) {
            PiReminderApp.session.updateSubscription(subscription.getId(), subscribe ? 1 : 0, handler, context);
        } else {
            PiReminderApp.session.createSubscription(subscription.getUserTo(), handler, context);
        }
    }

    @Override
    public void onBindViewHolder(SubscriptionViewHolder holder, int position) {
        // Odd positions use the inverse list colour and even ones the normal colour. Each falls
        // back to white, so rows 0, 1, 2 get normal, inverse, normal.
        if (position % 2 == 1)
            holder.itemView.setBackgroundColor(ThemeUtils.resolveThemeColor(R.attr.backgroundColorListItemInverse, context, R.color.white));
        else
            holder.itemView.setBackgroundColor(ThemeUtils.resolveThemeColor(R.attr.backgroundColorListItem, context, R.color.white));
        Subscription item = subscriptions.get(position);

        String userPhotoUrl = "";
        if (StringUtils.hasText(item.getUserTo().getEmail())) {
            // A contactId above -1 counts as a match. The contact id and any non-null photo URIs
            // are copied onto the subscription's user, so the Picasso load below uses them.
            User existingUser = PiReminderApp.getUserByEmail(context, item.getUserTo().getEmail());
            if (existingUser.getContactId() > -1) {
                item.getUserTo().setContactId(existingUser.getContactId());
                userPhotoUrl = existingUser.getEmail();
                if (existingUser.getPhotoUri() != null)
                    item.getUserTo().setPhotoUri(existingUser.getPhotoUri());
                if (existingUser.getPhotoUriThumb() != null)
                    item.getUserTo().setPhotoUriThumb(existingUser.getPhotoUriThumb());
            }
        }
        // Falls back to the email when the first name is null.
        String userName = item.getUserTo().getFirstName() != null ? item.getUserTo().getFirstName() : item.getUserTo().getEmail();
        holder.nameText.setText(userName);
        userPhotoUrl = StringUtils.hasText(item.getUserTo().getStatus()) ? item.getUserTo().getStatus() : userPhotoUrl;
        holder.emailText.setText(userPhotoUrl);
        // Zero or less hides the count. Otherwise a plural string is used: members for groups,
        // people subscribed for others.
        if (item.getCount() > 0) {
            holder.subsCountText.setVisibility(View.VISIBLE);
            holder.subsCountText.setText(context.getResources().getQuantityString(item.getUserTo().isGroup() ? R.plurals.text_members : R.plurals.text_people_subscribed, item.getCount(), item.getCount()));
        } else {
            holder.subsCountText.setVisibility(View.GONE);
        }
        if (holder.rolesLayout != null) {
            // Cleared on every bind because a recycled row still holds the badges of its previous
            // item.
            holder.rolesLayout.removeAllViews();
            if (item.getRoles() != null && item.getRoles().size() > 0) {
                holder.rolesLayout.setVisibility(View.VISIBLE);
                TextView roleView;
                for (String role : item.getRoles()) {
                    roleView = (TextView) LayoutInflater.from(context).inflate(R.layout.view_gray_border_textview, null, false);
                    roleView.setText(role.toUpperCase());
                    holder.rolesLayout.addView(roleView);
                }
            } else {
                holder.rolesLayout.setVisibility(View.GONE);
            }
        }
        if (StringUtils.hasText(item.getUserTo().getPhotoUri())) {
            Picasso.get().load(item.getUserTo().getPhotoUri()).transform(new CircleTransform()).into(holder.photoView);
        } else {
            Picasso.get().load(R.drawable.ic_profile_primary).transform(new CircleTransform()).into(holder.photoView);
        }
        // Admin host: a positive id with status -2 shows "Accept", status -3 shows "Invited", and
        // anything else shows the options menu. Non-admin host: a positive id with status 1 or
        // more shows options, or "Fix Permissions" if hasPermission is false. Otherwise status -1
        // shows payment pending, -2 shows requested, and any other value shows join or subscribe.
        if (host.isAdmin()) {
            if (item.getId() > 0 && item.getStatus() == -2) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText("Accept");
                holder.optionsButton.setVisibility(View.GONE);
            } else {
                if (item.getStatus() == -3) {
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setText("Invited");
                    holder.optionsButton.setVisibility(View.GONE);
                } else {
                    holder.actionButton.setVisibility(View.GONE);
                    holder.optionsButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (item.getId() > 0 && item.getStatus() >= 1) {
                if (!item.hasPermission()) {
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setText("Fix Permissions");
                    holder.optionsButton.setVisibility(View.GONE);
                } else {
                    holder.actionButton.setVisibility(View.GONE);
                    holder.optionsButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (item.getStatus() == -1) {
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setText(context.getString(R.string.text_payment_pending));
                    holder.optionsButton.setVisibility(View.GONE);
                } else if (item.getStatus() == -2) {
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setText(context.getString(R.string.text_requested));
                    holder.optionsButton.setVisibility(View.GONE);
                } else {
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setText(context.getString(item.getUserTo().isGroup() ? R.string.text_join : R.string.text_subscribe));
                    holder.optionsButton.setVisibility(View.GONE);
                }
            }
        }
        // The current user's own row hides both controls. The emails are compared ignoring case.
        if (PiReminderApp.currentUser.getEmail().equalsIgnoreCase(item.getUserTo().getEmail())) {
            holder.actionButton.setVisibility(View.GONE);
            holder.optionsButton.setVisibility(View.GONE);
        }
        // Every clickable view is re-tagged with this holder on each bind, so a click always
        // reaches the item currently shown.
        holder.subscription = item;
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(this);
        holder.photoView.setTag(holder);
        holder.photoView.setOnClickListener(this);
        holder.nameText.setTag(holder);
        holder.nameText.setOnClickListener(this);
        holder.emailText.setTag(holder);
        holder.emailText.setOnClickListener(this);
        holder.subsCountText.setTag(holder);
        holder.subsCountText.setOnClickListener(this);
        holder.optionsButton.setTag(holder);
        holder.optionsButton.setOnClickListener(this);
        holder.actionButton.setTag(holder);
        holder.actionButton.setOnClickListener(this);
        ThemeUtils.applyIconTint(holder.optionsButton, context);
    }

    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context and layoutRes, attached later by the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new SubscriptionViewHolder(view, context);
    }

    /**
     * Replays a click on the saved view, which goes back through onClick and repeats the subscribe
     * request.
     */
    public void clearPendingView() {
        if (pendingView != null) LinkUtils.performClick(pendingView);
    }

    /**
     * Every click first hides the host's showcase. Views without a holder tag are ignored.
     */
    @Override
    public void onClick(View view) {
        host.hideShowcase();
        if (view.getTag() == null) return;
        Subscription subscription = ((SubscriptionViewHolder) view.getTag()).subscription;
        switch (view.getId()) {
            case R.id.subscribeOptn:
                showOptionsDialog(subscription, view);
                break;
            case R.id.tvSubscribe:
                // Action button by status: 0 and -1 set status 1 and subscribe. -2 subscribes for
                // an admin host and unsubscribes with status 0 otherwise. -3 opens options for an
                // admin host; otherwise it sets 1 and calls with subscribe false. Any other value
                // goes to the permission check below.
                if (subscription.getStatus() == 0) {
                    subscription.setStatus(1);
                    updateSubscription(view, subscription, true);
                } else if (subscription.getStatus() == -2) {
                    if (host.isAdmin()) {
                        subscription.setStatus(1);
                        updateSubscription(view, subscription, true);
                    } else {
                        subscription.setStatus(0);
                        updateSubscription(view, subscription, false);
                    }
                } else if (subscription.getStatus() == -3) {
                    if (host.isAdmin()) {
                        showOptionsDialog(subscription, view);
                    } else {
                        subscription.setStatus(1);
                        updateSubscription(view, subscription, false);
                    }
                } else if (subscription.getStatus() == -1) {
                    subscription.setStatus(1);
                    updateSubscription(view, subscription, true);
                } else {
                    // The ImportProvider chosen for the target's email must have permission.
                    // Without it, permission is requested and no menu opens.
                    ImportProvider provider = SubscriptionListFragment.getHandlerForEmail(subscription.getUserTo().getEmail());
                    if (!provider.hasPermission(host.getActivity())) {
                        provider.requestPermissionIfNeeded(host.getActivity());
                    } else {
                        showOptionsDialog(subscription, view);
                    }
                }
                break;
            case R.id.toggle_status:
                // Assumes the clicked view is a CheckBox. Unticking is undone at once and the
                // options dialog decides whether to unsubscribe.
                CheckBox toggleButton = (CheckBox) view;
                if (toggleButton.isChecked()) {
                    subscription.setStatus(1);
                    updateSubscription(view, subscription, true);
                } else {
                    toggleButton.setChecked(true);
                    showOptionsDialog(subscription, view);
                }
                break;
            // These ids, the row itself, the count text and any other view open the profile screen
            // with the target user as the "user" extra.
            case R.id.user_to_email_text:
            case R.id.user_to_image:
            case R.id.user_to_text:
            default: {
                Intent profileIntent = new Intent(context, UserProfileActivity.class);
                profileIntent.putExtra("user", subscription.getUserTo());
                context.startActivity(profileIntent);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is the row position, not a value taken from the subscription.
        return position;
    }

}

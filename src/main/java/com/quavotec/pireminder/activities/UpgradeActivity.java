/*
 * Shows the purchasable plans in a horizontally snapping list and handles buying them. Loading
 * runs as a chain of calls. The billing listener's onBillingReady calls onRetry, which calls
 * fetchPlans. fetchPlans loads the plan list from the server, and queryProductDetails then asks
 * billing for subscription and one-time product details. applyProductDetails copies the prices
 * into the plan types, and refreshFocus scrolls to the requested plan. A reported purchase is sent
 * to the server by verifyPurchase, which stores the returned plan and reloads everything. Static
 * helpers let other screens show plan status, test for an active plan, and show upgrade dialogs
 * that reopen this screen at a given plan.
 */
package com.quavotec.pireminder.activities;

import app.rules.adapter.PlanAdapter;
import app.ui.BaseActivity;
import billing.BillingManager;
import app.dialog.ProgressDialogHelper;
import cz.msebera.android.httpclient.Header;
import app.api.ApiResponseHandler;
import products.ProductDetailsListener;
import app.support.LinkUtils;
import app.support.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.UpgradePlan;
import com.quavotec.pireminder.model.UpgradePlanType;
import com.quavotec.pireminder.model.UserPlan;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeActivity extends BaseActivity {
    RecyclerView plansList;
    PlanAdapter adapter;
    /**
     * This is the same list object given to PlanAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    List<UpgradePlan> plans;
    /**
     * Name of the plan to scroll to. refreshFocus clears it after its first successful scroll, so
     * later refreshes do not jump back.
     */
    private String focusPlan = "plus";
    BillingManager billingManager;
    ProgressDialogHelper progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null) {
            // If extras exist but have no String under this key, the default "plus" is kept.
            focusPlan = getIntent().getExtras().getString("EXTRA_FOCUS_PLAN", "plus");
        }
        progressDialog = new ProgressDialogHelper(this);
        // The plan list starts empty. It is filled once the listener's onBillingReady reaches
        // onRetry.
        billingManager = new BillingManager(this, new PurchaseListener(this));
        setContentView(R.layout.activity_upgrade);
        plansList = findViewById(R.id.plans_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        plansList.setLayoutManager(layoutManager);
        // Snaps the horizontal list so that one plan card settles at a time.
        new PagerSnapHelper().attachToRecyclerView(plansList);
        initAdapter();
    }

    private void initAdapter() {
        plans = new ArrayList<>();
        adapter = new PlanAdapter(this, plans, R.layout.upgrade_plan_item);
        plansList.setAdapter(adapter);
    }

    public void startPurchase(final ProductDetails productDetails) {
        // In offline mode no purchase starts. The login screen opens instead, with a force-login
        // flag and request code 120.
        if (PiReminderApp.isOfflineMode()) {
            Intent loginIntent = new Intent(this, LoginRegisterActivity.class);
            loginIntent.putExtra("EXTRA_FORCE_LOGIN", true);
            loginIntent.putExtra("requestCode", 120);
            startActivity(loginIntent);
            return;
        }
        String oldPlanId = null;
        UserPlan loggedInUserPlan = PiReminderApp.getLoggedInUserPlan(this);
        // A previous plan id is passed only when the user plan has status 1, is not "free", and
        // its name differs from productDetails.getProductId(). Otherwise null is passed.
        if (loggedInUserPlan != null && loggedInUserPlan.getStatus() == 1 && !loggedInUserPlan.getPlan().equalsIgnoreCase("free")) {
            if (!loggedInUserPlan.getPlan().equalsIgnoreCase(productDetails.getProductId())) {
                oldPlanId = loggedInUserPlan.getPlan();
            }
        }
        billingManager.launchPurchase(productDetails, oldPlanId);
    }

    /**
     * Notifies the adapter, then scrolls to the first plan whose name equals focusPlan exactly,
     * with case counted. If nothing matches, focusPlan stays set and a later call tries again.
     */
    private void refreshFocus() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        if (StringUtils.hasText(focusPlan)) {
            for (int i = 0; i < plans.size(); i++) {
                if (plans.get(i).getName().equals(focusPlan)) {
                    plansList.smoothScrollToPosition(i);
                    focusPlan = null;
                    return;
                }
            }
        }
    }

    private void fetchPlans() {
        // Skips the request while the activity is finishing.
        if (isFinishing()) {
            return;
        }
        // The progress dialog cannot be dismissed by the user. Each callback below dismisses it
        // before showing any toast.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getResources().getString(R.string.text_please_wait));
        progressDialog.show();

        PiReminderApp.session.fetchSettings(new ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
                Toast.makeText(UpgradeActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressDialog.dismiss();
                Toast.makeText(UpgradeActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    progressDialog.dismiss();
                    // org.json throws JSONException when "error" or "data" is missing, so a reply
                    // without them ends in the catch with the generic error toast.
                    if (!response.getBoolean("error")) {
                        if (response.getJSONArray("data") != null) {
                            String jsonParams = response.getJSONArray("data").toString();
                            // Gson's parsed list replaces the contents of the adapter's list.
                            // onPlansLoaded then starts the product query for the new plans.
                            plans.clear();
                            plans.addAll(new Gson().fromJson(jsonParams, new TypeToken<List<UpgradePlan>>() {
                            }.getType()));
                            onPlansLoaded(UpgradeActivity.this);
                        }
                    } else {
                        Toast.makeText(UpgradeActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                    // The server note is shown apart from the error flag, so it can follow an
                    // error toast.
                    if (response.has("note") && StringUtils.hasText(response.getString("note"))) {
                        Toast.makeText(UpgradeActivity.this, response.getString("note"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(UpgradeActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        }, this);
    }

    private void queryProductDetails() {
        List<String> productIds = new ArrayList<>();
        for (UpgradePlan plan : plans) {
            // Plans named "free" (case ignored) and plans with a payment URL are not sold through
            // billing. For example, a plan with types "plus" and "plus_monthly" adds both names,
            // and a plan with no types adds its own name.
            if (!plan.getName().equalsIgnoreCase("free") && plan.getPaymentUrl() == null) {
                if (plan.getPlanTypes() != null) {
                    for (UpgradePlanType planType : plan.getPlanTypes()) {
                        productIds.add(planType.getName());
                    }
                } else {
                    productIds.add(plan.getName());
                }
            }
        }
        // Subscriptions first, then one-time products; both lists are combined
        billingManager.queryProductDetailsAsync("subs", productIds, new ProductDetailsListener() {
            @Override
            public void onProductDetailsResponse(BillingResult subBillingResult, final List<ProductDetails> subDetails) {
                // The same id list is queried again as one-time products. Those results are added
                // to the subscription list, and the second query's BillingResult is the one passed
                // on.
                billingManager.queryProductDetailsAsync("inapp", productIds, new ProductDetailsListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult inAppBillingResult, List<ProductDetails> inAppDetails) {
                        subDetails.addAll(inAppDetails);
                        onProductsQueried(UpgradeActivity.this, inAppBillingResult, subDetails);
                    }
                });
            }
        });
        // This runs right after the asynchronous queries start, before any prices arrive.
        // applyProductDetails refreshes again when they do.
        refreshFocus();
    }

    private void applyProductDetails(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // Response code 0 is the billing library's OK code. On any other code, or an empty list,
        // no prices change, but the focus refresh below still runs.
        if (billingResult.getResponseCode() == 0 && productDetailsList.size() > 0) {
            for (int i = 0; i < productDetailsList.size(); i++) {
                ProductDetails productDetails = productDetailsList.get(i);
                UpgradePlanType planType = null;
                // The inner break stops at the first match within a plan, but later plans are
                // still scanned. A product id found in two plans therefore resolves to the later
                // plan's type. Ids with no matching type, such as plans queried by their own name,
                // are skipped.
                for (UpgradePlan plan : plans) {
                    List<UpgradePlanType> planTypes = plan.getPlanTypes();
                    if (planTypes != null) {
                        for (UpgradePlanType pt : planTypes) {
                            if (pt.getName().equalsIgnoreCase(productDetails.getProductId())) {
                                planType = pt;
                                break;
                            }
                        }
                    }
                }
                if (planType == null) {
                    continue;
                }
                planType.setProductDetails(productDetails);
                if ("subs".equals(productDetails.getProductType())) {
                    // Only the first subscription offer is read.
                    ProductDetails.SubscriptionOfferDetails offerDetails0 = productDetails.getSubscriptionOfferDetails().get(0);
                    ProductDetails.PricingPhase pricingPhase;
                    // With more than one phase, the first one is the introductory offer
                    if (offerDetails0.getPricingPhases().getPricingPhaseList().size() > 1) {
                        // For example, with phases [trial, monthly], the trial's price and billing
                        // period fill the introductory fields. The regular price and period then
                        // come from the monthly phase.
                        pricingPhase = offerDetails0.getPricingPhases().getPricingPhaseList().get(1);
                        ProductDetails.PricingPhase introPhase = offerDetails0.getPricingPhases().getPricingPhaseList().get(0);
                        planType.setIntroductoryPrice(introPhase.getFormattedPrice());
                        planType.setIntroductoryPriceAmountMicros(introPhase.getPriceAmountMicros());
                        planType.setFreeTrialPeriod(introPhase.getBillingPeriod());
                    } else {
                        pricingPhase = offerDetails0.getPricingPhases().getPricingPhaseList().get(0);
                    }
                    planType.setPrice(pricingPhase.getFormattedPrice());
                    planType.setPriceAmountMicros(pricingPhase.getPriceAmountMicros());
                    planType.setCurrency(pricingPhase.getPriceCurrencyCode());
                    planType.setSubscriptionPeriod(pricingPhase.getBillingPeriod());
                } else {
                    // One-time products set no subscription period or introductory fields.
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                    planType.setPrice(offerDetails.getFormattedPrice());
                    planType.setPriceAmountMicros(offerDetails.getPriceAmountMicros());
                    planType.setCurrency(offerDetails.getPriceCurrencyCode());
                }
            }
            // For each plan with types, picks the index of the type whose name equals the user's
            // plan, defaulting to 0. For example, types [plus, plus_monthly] with user plan
            // "plus_monthly" give index 1, and no user plan gives 0.
            UserPlan activePlanType = PiReminderApp.getLoggedInUserPlan(UpgradeActivity.this);
            for (UpgradePlan plan : plans) {
                if (plan.getPlanTypes() != null) {
                    int planIndex = 0;
                    for (int index = 0; index < plan.getPlanTypes().size(); index++) {
                        UpgradePlanType planType = plan.getPlanTypes().get(index);
                        if (activePlanType != null && planType.getName().equals(activePlanType.getPlan())) {
                            planIndex = index;
                            break;
                        }
                    }
                    PlanAdapter.applyPlanType(plan, planIndex);
                }
            }
        }
        // The refresh is posted to the UI thread because it touches the adapter and the
        // RecyclerView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshFocus();
            }
        });
    }

    private void verifyPurchase(final Purchase purchase) {
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getResources().getString(R.string.text_please_wait));
        progressDialog.show();

        // Sends the first product id, the order id and the purchase token to the server.
        PiReminderApp.session.registerUser(purchase.getProducts().get(0), purchase.getOrderId(), purchase.getPurchaseToken(), new ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
                Toast.makeText(UpgradeActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressDialog.dismiss();
                Toast.makeText(UpgradeActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    progressDialog.dismiss();
                    if (!response.getBoolean("error")) {
                        // A reply without "plan" throws JSONException and ends in the catch.
                        if (response.getString("plan") != null) {
                            String planType = response.getString("plan");
                            // On success the plan is saved locally and onPlanUpdated reloads the
                            // plans and prices, so the list reflects the new plan.
                            PiReminderApp.storePlan(UpgradeActivity.this, planType);
                            Toast.makeText(UpgradeActivity.this, "Plan Updated", Toast.LENGTH_SHORT).show();
                            onPlanUpdated(UpgradeActivity.this);
                        }
                    } else {
                        Toast.makeText(UpgradeActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(UpgradeActivity.this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        }, this);
    }

    public static String getUpgradeTarget(String fromPlan) {
        // Only "free" has an upgrade target ("plus"). Any other plan gets null, which bindPlanView
        // treats as nothing to upgrade to.
        switch (fromPlan) {
            case "free":
                return "plus";
            default:
                return null;
        }
    }

    public static String getPlanPhotoUrl(String planName) {
        // The plan name is inserted as a path segment of a fixed server address.
        return "https://reminders.example/v1/index.php/payment/" + planName + "/photo";
    }

    public static String getPlanDisplayName(String planName) {
        // Monthly variants share the display name of their base plan. Matching is case-sensitive,
        // and unknown names are returned unchanged, so "Plus" or "gold" come back as given.
        switch (planName) {
            case "plus":
            case "plus_monthly":
                return "Plus";
            case "buzz":
            case "buzz_monthly":
                return "Buzz";
            case "free":
                return "Free";
        }
        return planName;
    }

    public static void setPlanName(TextView planName, String plan) {
        planName.setText(getPlanDisplayName(plan));
    }

    /**
     * Fills a plan row from the user's status code and expiry. The button's tag holds the plan
     * name that a click will focus on in this screen.
     */
    public static void bindPlanView(final Context ctx, UserPlan userPlan, View navBar, TextView planLabel, TextView planId, Button planButton, ImageView imageIcon, View.OnClickListener onClickListener) {
        UpgradeActivity.setPlanName(planLabel, userPlan.getPlan());

        // Codes -1, 0 and 2 always show a red warning. Codes 3 and 1 depend on the expiry time,
        // and any other code shows Active or Inactive by expiry.
        switch (userPlan.getStatus()) {
            case -1:
                planButton.setText("Fix");
                planId.setText("Payment Pending");
                planId.setTextColor(Color.RED);
                planButton.setTag(userPlan.getPlan());
                break;
            case 0:
                planButton.setText("Renew");
                planId.setText("Expired");
                planId.setTextColor(Color.RED);
                planButton.setTag(userPlan.getPlan());
                break;
            case 2:
                planButton.setText("Fix");
                planId.setText("Payment Issue");
                planId.setTextColor(Color.RED);
                planButton.setTag(userPlan.getPlan());
                break;
            case 3:
                // Expiry is compared with the current epoch milliseconds. A null expiry falls to
                // "Expired".
                if (userPlan.getExpiry() != null && userPlan.getExpiry() > System.currentTimeMillis()) {
                    planId.setText("Expires " + LinkUtils.getEventTypeString(ctx, userPlan.getExpiry()));
                    planId.setTextColor(Color.GRAY);
                    planButton.setText("Manage");
                } else {
                    planId.setText("Expired");
                    planId.setTextColor(Color.RED);
                    planButton.setText("Renew");
                }
                planButton.setTag(userPlan.getPlan());
                break;
            case 1:
                planId.setText("Active");
                planId.setTextColor(Color.GRAY);
                String upgradePlanName = UpgradeActivity.getUpgradeTarget(userPlan.getPlan());
                // A null expiry counts as not expired here. For example, a status-1 "free" user
                // with a null expiry sees "Upgrade to plus", and the button's tag is "plus".
                if (userPlan.getExpiry() != null && userPlan.getExpiry() < System.currentTimeMillis()) {
                    planId.setText("Expired");
                    planId.setTextColor(Color.RED);
                    planButton.setText("Renew");
                    planButton.setTag(userPlan.getPlan());
                } else if (StringUtils.hasText(upgradePlanName)) {
                    planButton.setText("Upgrade to " + upgradePlanName);
                    planButton.setTag(upgradePlanName);
                } else {
                    planButton.setText("Manage");
                    planButton.setTag(userPlan.getPlan());
                }
                // The nav bar gets its tag only in this branch. Because the shared listener reads
                // the clicked view's tag, a "free" user's button opens at "plus" while the nav bar
                // opens at "free".
                navBar.setTag(userPlan.getPlan());
                break;
            default:
                if (userPlan.getExpiry() != null && userPlan.getExpiry() > System.currentTimeMillis()) {
                    planId.setText("Active");
                    planButton.setText("Manage");
                    planId.setTextColor(Color.RED);
                    planButton.setTag(userPlan.getPlan());
                } else {
                    planId.setText("Inactive");
                    planButton.setText("Manage");
                    planId.setTextColor(Color.RED);
                    planButton.setTag(userPlan.getPlan());
                }
        }
        Picasso.get().load(UpgradeActivity.getPlanPhotoUrl(userPlan.getPlan())).into(imageIcon);

        View.OnClickListener baseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network, a toast is shown and neither this screen nor the caller's
                // listener runs.
                if (!PiReminderApp.isNetworkAvailable(ctx)) {
                    Toast.makeText(ctx, ctx.getString(R.string.text_no_network_connection), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(ctx, UpgradeActivity.class);
                intent.putExtra("EXTRA_FOCUS_PLAN", (String) v.getTag());
                ctx.startActivity(intent);
                // The caller's listener runs after the upgrade screen has been started.
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        };
        planButton.setOnClickListener(null);
        planButton.setOnClickListener(baseListener);
        navBar.setOnClickListener(null);
        navBar.setOnClickListener(baseListener);
    }

    public static boolean isPlusActive(Activity activity, boolean showPrompt) {
        if (activity == null) {
            return false;
        }
        UserPlan loggedInUserPlan = PiReminderApp.getLoggedInUserPlan(activity);
        String planName = "plus";
        // Requires the plan to be "plus" or "plus_monthly" (case ignored), status 1, and an expiry
        // later than now.
        boolean isActive = loggedInUserPlan != null && (
                loggedInUserPlan.getPlan().equalsIgnoreCase("plus") || loggedInUserPlan.getPlan().equalsIgnoreCase("plus_monthly"))
                && loggedInUserPlan.getStatus() == 1
                && loggedInUserPlan.getExpiry() > System.currentTimeMillis();
        if (!isActive && showPrompt) {
            showUpgradeDialogForPlan(activity, planName, false, false);
        }
        return isActive;
    }

    public static boolean isBuzzActive(Activity activity, boolean showPrompt) {
        if (activity == null) {
            return false;
        }
        UserPlan loggedInUserPlan = PiReminderApp.getLoggedInUserPlan(activity);
        String planName = "buzz";
        // Same test as isPlusActive, for "buzz" or "buzz_monthly".
        boolean isActive = loggedInUserPlan != null && (
                loggedInUserPlan.getPlan().equalsIgnoreCase("buzz") || loggedInUserPlan.getPlan().equalsIgnoreCase("buzz_monthly"))
                && loggedInUserPlan.getStatus() == 1
                && loggedInUserPlan.getExpiry() > System.currentTimeMillis();
        if (!isActive && showPrompt) {
            showUpgradeDialogForPlan(activity, planName, false, false);
        }
        return isActive;
    }

    public static boolean hasActivePlan(Activity activity, boolean showPrompt) {
        // The prompt flag reaches the plus check alone. A user with neither plan sees the plus
        // dialog at most, and an active plus plan skips the buzz check.
        return isPlusActive(activity, showPrompt) || isBuzzActive(activity, false);
    }

    public static void showUpgradePrompt(Activity activity, String message) {
        // Leaves the plan null, so the dialog targets "plus" and shows the caller's message.
        showUpgradeDialog(activity, null, message, false, false);
    }

    public static void showUpgradeDialogForPlan(Activity activity, String plan, boolean finishOnCreate, boolean finishOnCancel) {
        // Leaves the message null, so the dialog builds its own text.
        showUpgradeDialog(activity, plan, null, finishOnCreate, finishOnCancel);
    }

    public static void showUpgradeDialog(final Activity activity, String plan, String message, final boolean finishOnConfirm, final boolean finishOnCancel) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        String upgradePlan = "plus";
        // A null plan falls back to "plus".
        String guidedPlan = plan == null ? upgradePlan : plan;

        String title, confirm, msg;
        UserPlan loggedInUserPlan = PiReminderApp.getLoggedInUserPlan(activity);
        // The user already has this plan but it is not both active and unexpired
        boolean isExpired = loggedInUserPlan.getPlan().startsWith(guidedPlan)
                && !(loggedInUserPlan.getStatus() == 1
                && loggedInUserPlan.getExpiry() >= System.currentTimeMillis());

        if (isExpired) {
            title = "Renew " + getPlanDisplayName(guidedPlan);
            if (message == null) {
                msg = "This feature is not available as your " +
                        getPlanDisplayName(loggedInUserPlan.getPlan()) +
                        " plan has expired. Please renew to use this feature";
            } else {
                msg = message;
            }
            confirm = "Renew";
        } else {
            title = "Upgrade to " + getPlanDisplayName(guidedPlan);
            if (message == null) {
                msg = "This feature is not available for " +
                        getPlanDisplayName(loggedInUserPlan.getPlan()) +
                        " users. Please upgrade to Pi Reminder " +
                        getPlanDisplayName(guidedPlan) +
                        " to use this feature";
            } else {
                msg = message;
            }
            confirm = "Upgrade";
        }
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming opens this screen focused on the guided plan, then finishes the
                // caller if finishOnConfirm is set.
                Intent intent = new Intent(activity, UpgradeActivity.class);
                intent.putExtra("EXTRA_FOCUS_PLAN", guidedPlan);
                activity.startActivity(intent);
                if (finishOnConfirm) {
                    activity.finish();
                }
            }
        });
        alertDialog.setNegativeButton(activity.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnCancel) {
                    activity.finish();
                }
            }
        });
        alertDialog.create().show();
    }

    /**
     * These static bridges let the callbacks and the listener reach the activity's private steps,
     * each forwarding to one instance method.
     */
    static void refreshFocus(UpgradeActivity activity) {
        activity.refreshFocus();
    }

    static void onPlanUpdated(UpgradeActivity activity) {
        activity.fetchPlans();
    }

    static void onPlansLoaded(UpgradeActivity activity) {
        activity.queryProductDetails();
    }

    static void onProductsQueried(UpgradeActivity activity, BillingResult billingResult, List<ProductDetails> productDetailsList) {
        activity.applyProductDetails(billingResult, productDetailsList);
    }

    static void onPurchaseReceived(UpgradeActivity activity, Purchase purchase) {
        activity.verifyPurchase(purchase);
    }

    protected void onRetry() {
        // Restarts the load chain from the server fetch. The billing listener calls this once
        // billing is ready.
        fetchPlans();
    }

    /**
     * Built with the outer instance, so its activity field and UpgradeActivity.this are the same
     * object.
     */
    private class PurchaseListener implements BillingManager.BillingListener {
        UpgradeActivity activity;

        PurchaseListener(UpgradeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Each purchase gets its own server call and progress dialog. The focus refresh runs
            // right after the calls start, not after they finish, and runs alone for an empty
            // list.
            for (Purchase purchase : purchases) {
                onPurchaseReceived(UpgradeActivity.this, purchase);
            }
            refreshFocus(UpgradeActivity.this);
        }

        @Override
        public void onBillingReady() {
            // The fetch is posted to the UI thread because it shows a dialog and updates views.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onRetry();
                }
            });
        }
    }
}

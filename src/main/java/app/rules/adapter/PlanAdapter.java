/*
 * Binds a list of upgrade plans into RecyclerView cards and turns card actions into purchases.
 * Each bind reads the plan's prices, status and plan types to fill the price text, a
 * struck-through regular price under an introductory offer, a feature list, footer text and the
 * purchase button label. Choosing another entry in the plan-type spinner copies that type's
 * billing fields into the same plan object through applyPlanType and rebinds the row, so the plans
 * in the list are mutated in place. Button clicks read the plan back from the view tag and then
 * open a payment URL, start a purchase on the hosting UpgradeActivity, or open the store's
 * subscription management page.
 */
package app.rules.adapter;

import app.support.LinkUtils;
import app.support.StringUtils;
import app.support.ThemeUtils;
import app.support.AppLog;

import app.time.ParsedPeriod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.model.UpgradePlan;
import com.quavotec.pireminder.model.UpgradePlanType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> implements View.OnClickListener {

    /**
     * Log tag used when reading the introductory cycle data fails.
     */
    private static final String TAG = "y8.t";
    /**
     * Held by reference; applyPlanType edits these plan objects directly, so the caller's list
     * also sees spinner changes.
     */
    private List<UpgradePlan> plans;
    private int layoutRes;
    private Activity activity;

    public PlanAdapter(Context context, List<UpgradePlan> plans, int layoutRes) {
        // The context must be an Activity or this cast throws; onClick later casts it further to
        // UpgradeActivity to start purchases.
        this.activity = (Activity) context;
        this.plans = plans;
        this.layoutRes = layoutRes;

    }

    /**
     * Looks up the card's child views once per inflated layout, so each id looked up here must
     * exist in the layout passed as layoutRes, or the field stays null and binding fails when it
     * is used.
     */
    public static class PlanViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView interval;
        public TextView name;
        public TextView priceValue;
        public View introPriceLayout;
        public TextView introPriceValue;
        public TextView currency;
        public LinearLayout features;
        public Button purchaseButton;
        public View footer;
        public TextView footerText;
        public Spinner planTypeSpinner;
        public View itemView;

        public PlanViewHolder(View itemView, Context context) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.plan_name);
            priceValue = itemView.findViewById(R.id.plan_price_value);
            introPriceLayout = itemView.findViewById(R.id.plan_intro_price);
            introPriceValue = itemView.findViewById(R.id.plan_intro_price_value);
            currency = itemView.findViewById(R.id.plan_price_currency);
            interval = itemView.findViewById(R.id.plan_price_interval);
            features = itemView.findViewById(R.id.plan_features);
            purchaseButton = itemView.findViewById(R.id.purchase_btn);
            footer = itemView.findViewById(R.id.footer);
            footerText = itemView.findViewById(R.id.footer_text);
            planTypeSpinner = itemView.findViewById(R.id.plan_type);
            this.itemView = itemView;
        }
    }


    /**
     * Asks RecyclerView to rebind one row; the spinner listener calls this after applyPlanType so
     * the card shows the newly chosen type's prices.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * Uses the position itself as the item id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns the plan's own footer text when it has any; otherwise joins up to three parts: trial
     * length, introductory offer and the regular price that follows. For example, a first-time
     * plan with a 7-day trial, intro price 0.99 over 3 cycles, period text month and a
     * price-with-period of 4.99/month gives the trial text, then '0.99 first 3 month.' ending in a
     * line break, then '4.99/month after'. With none of these inputs set the result is empty.
     */
    private String buildFooterText(UpgradePlan plan) {
        if (StringUtils.hasText(plan.getFooterText())) {
            return plan.getFooterText();
        }
        String text = "";
        if (StringUtils.hasText(plan.getFreeTrialPeriod())) {
            // The trial period string is parsed and turned into a whole day count for the text.
            text += ParsedPeriod.parse(plan.getFreeTrialPeriod()).toDays().getDays() + " days free trail . ";
        }
        if (plan.isFirstTime() && StringUtils.hasText(plan.getIntroductoryPrice())) {
            String introCycle = "";
            try {
                // Cycle text is added only when SKU details exist and report at least one cycle; a
                // single cycle leaves the count out, giving 'first  month.' with two spaces, while
                // 3 cycles gives 'first 3 month.'.
                if (plan.getSkuDetails() != null && plan.getSkuDetails().getIntroductoryPriceCycles() > 0) {
                    introCycle += "first " + (plan.getSkuDetails().getIntroductoryPriceCycles() > 1 ? plan.getSkuDetails().getIntroductoryPriceCycles() : "") + " " + plan.getSubscriptionPeriodText() + ".";
                }
            } catch (Exception e) {
                // If reading the cycle data throws, the error is logged and the intro price is
                // still shown, with empty cycle text, since the concatenation fails before it is
                // assigned.
                AppLog.error(TAG, "Error Parsing intro cycle" + e.getMessage());
            }

            text += plan.getIntroductoryPrice() + " " + introCycle + "\n";
        }
        // The trailing regular price appears only when the plan has subscription period text.
        if (StringUtils.hasText(plan.getSubscriptionPeriodText())) {
            text += plan.getPriceWithPeriod() + " after";
        }
        return text;
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the layout chosen at construction without attaching it, because RecyclerView
        // attaches rows itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        return new PlanViewHolder(v, activity);
    }

    /**
     * Copies the chosen type's product, price, period, trial and status fields onto the plan and
     * records the index, so later binds show that type and restore the spinner to it.
     * selectedPosition must be a valid index into a non-null getPlanTypes() list.
     */
    public static void applyPlanType(UpgradePlan plan, int selectedPosition) {
        UpgradePlanType planType = plan.getPlanTypes().get(selectedPosition);
        plan.setSelectedPosition(selectedPosition);
        plan.setProductDetails(planType.getProductDetails());
        plan.setSkuDetails(planType.getSkuDetails());
        plan.setPrice(planType.getPrice());
        plan.setPriceAmountMicros(planType.getPriceAmountMicros());
        plan.setIntroductoryPrice(planType.getIntroductoryPrice());
        plan.setIntroductoryPriceAmountMicros(planType.getIntroductoryPriceAmountMicros());
        plan.setCurrency(planType.getCurrency());
        plan.setSubscriptionPeriod(planType.getSubscriptionPeriod());
        plan.setFreeTrialPeriod(planType.getFreeTrialPeriod());
        plan.setStatus(planType.getStatus());
    }

    @Override
    public void onBindViewHolder(PlanViewHolder holder, final int position) {
        final UpgradePlan plan = plans.get(position);
        plan.getSubscriptionPeriod();
        plan.getSubscriptionPeriod();
        // The button price starts as the regular price; a first-time buyer gets the introductory
        // price, unless that is blank, in which case it falls back again. With price 4.99 and
        // intro 0.99, a first-time buyer sees 0.99 and anyone else sees 4.99.
        String buyAt = plan.getPrice();

        if (plan.isFirstTime()) {
            buyAt = plan.getIntroductoryPrice();
        }
        if (StringUtils.isBlank(buyAt)) {
            buyAt = plan.getPrice();
        }


        holder.name.setText(plan.getLabel());


        // The regular price is set on every bind; when an intro offer applies, it is struck
        // through below.
        holder.priceValue.setText(plan.getPrice());
        holder.footerText.setText(buildFooterText(plan));
        holder.currency.setText(plan.getCurrency());


        // Both branches set the visibility and the strikethrough flag because holders are reused
        // across rows; clearing with a bitwise AND of the complement leaves other paint flags
        // intact.
        if (plan.isFirstTime() && StringUtils.hasText(plan.getIntroductoryPrice())) {
            holder.introPriceLayout.setVisibility(View.VISIBLE);
            holder.introPriceValue.setText(buyAt);

            holder.priceValue.setPaintFlags(holder.priceValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.introPriceLayout.setVisibility(View.GONE);
            holder.priceValue.setPaintFlags(holder.priceValue.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        if (StringUtils.hasText(plan.getSubscriptionPeriodText())) {
            holder.interval.setVisibility(View.VISIBLE);
            holder.interval.setText("/" + plan.getSubscriptionPeriodText());
        } else {
            holder.interval.setVisibility(View.GONE);
        }
        Picasso.get().load(plan.getImage()).into(holder.image);

        // Clears feature rows left from an earlier bind of this reused holder before adding one
        // TextView per feature.
        holder.features.removeAllViews();
        for (String feature : plan.getFeatures()) {
            TextView tv = new TextView(activity);
            tv.setTextSize(16);
            // drawable resource shown before each feature line
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_bullet, 0, 0, 0);
            // The padding is 6dp on top and 4dp on the other sides, converted to pixels for this
            // activity's display.
            int p = (int) LinkUtils.dpToPx(6, activity);
            int dp_4 = (int) LinkUtils.dpToPx(4, activity);
            tv.setPadding(dp_4, p, dp_4, dp_4);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setText(feature);

            holder.features.addView(tv);
            // Theming runs after the view has been added to the container.
            ThemeUtils.applyTheme(tv, activity);
        }
        // The footer is hidden only for the plan named free.
        holder.footer.setVisibility(plan.getName().equals("free") ? View.GONE : View.VISIBLE);

        // Status picks the button label: -1 pending, 1 manage, 2 fix payment; 0 and any other
        // value show the free-trial prompt to first-time buyers when a trial period exists, and
        // otherwise the buy price.
        switch (plan.getStatus()) {
            case -1:
                holder.purchaseButton.setText("Payment Pending");
                break;
            case 0:
                if (plan.isFirstTime() && StringUtils.hasText(plan.getFreeTrialPeriod())) {
                    holder.purchaseButton.setText("Try for FREE");
                } else {
                    holder.purchaseButton.setText("Buy for " + buyAt);
                }
                break;
            case 1:
                holder.purchaseButton.setText("Manage Plan");
                break;
            case 2:
                holder.purchaseButton.setText("Fix Payment Issue");
                break;
            default:
                if (plan.isFirstTime() && StringUtils.hasText(plan.getFreeTrialPeriod())) {
                    holder.purchaseButton.setText("Try for FREE");
                } else {
                    holder.purchaseButton.setText("Buy for " + buyAt);
                }
                break;
        }
        // The adapter handles the clicks itself and the plan travels in the tag, so onClick needs
        // no position lookup.
        holder.purchaseButton.setOnClickListener(this);
        holder.purchaseButton.setTag(plan);


        holder.purchaseButton.setEnabled(plan.isEditable());

        // The spinner appears only when the plan has types; a new ArrayAdapter and listener are
        // built on every bind, so each bind starts with a fresh initialSelectionDone flag.
        if (plan.getPlanTypes() != null) {

            List<String> items = new ArrayList<>();
            for (UpgradePlanType planType : plan.getPlanTypes()) {
                items.add(planType.getLabel());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    activity,
                    android.R.layout.simple_dropdown_item_1line,
                    items.toArray(new String[items.size()]));
            holder.planTypeSpinner.setVisibility(View.VISIBLE);
            holder.planTypeSpinner.setAdapter(adapter);
            holder.planTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The first selection callback after each bind is skipped, so that restoring the
                // saved selection does not call applyPlanType and refreshItem and set off an
                // immediate rebind.
                boolean initialSelectionDone = false;

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int itemPosition, long l) {

                    if (initialSelectionDone) {
                        applyPlanType(plan, itemPosition);
                        // refreshItem uses the position captured when this row was bound.
                        refreshItem(position);
                    }
                    initialSelectionDone = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Restores the plan's saved type index without animation.
            holder.planTypeSpinner.setSelection(plan.getSelectedPosition(), false);
        } else {
            holder.planTypeSpinner.setVisibility(View.GONE);
        }

    }


    // click listener
    @Override
    public void onClick(View view) {
        // Only the purchase button is routed here; its tag holds the plan set during binding.
        if (view.getId() == R.id.purchase_btn) {
            UpgradePlan plan = (UpgradePlan) view.getTag();
            // A payment URL, when present, takes precedence over the status-based action.
            if (plan.getPaymentUrl() != null) {
                LinkUtils.openInBrowser(activity, plan.getPaymentUrl());
            } else {
                // Status -1 falls through to 0 and starts a purchase with the plan's product
                // details, as does any unknown status; 1 and 2 open the subscription management
                // page for the plan name.
                switch (plan.getStatus()) {
                    case -1:
                        //payment pending
                    case 0:
                        ((UpgradeActivity) activity).startPurchase(plan.getProductDetails());
                        break;
                    case 1:
                    case 2:
                        //Manage Subs
                        final String PRIVACY_POLICY_URL = "https://play.google.com/store/account/subscriptions"
                                + "?sku=" + plan.getName()
                                + "&package=" + "com.example.reminderapp";

                        // launch Play Store or browser
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // The plan name is passed as the sku query value; startActivity throws if
                        // no installed app can handle the view intent.
                        intent.setData(Uri.parse(PRIVACY_POLICY_URL));
                        activity.startActivity(intent);
                        break;
                    default:
                        ((UpgradeActivity) activity).startPurchase(plan.getProductDetails());
                        break;
                }
            }
        }
    }

}

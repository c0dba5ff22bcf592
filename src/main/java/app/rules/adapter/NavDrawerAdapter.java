/*
 * Builds the rows of an expandable navigation drawer from a list of NavDrawerItem groups, each of
 * which may hold its own child list. getGroupView and getChildView each resolve a title, a local
 * icon or a remote avatar, a tint and an optional count badge. The badge number comes from
 * loadCount, which queries the static rule DAO and stores the result back on the item, and
 * loadOverdueCount decides whether a shown badge turns red. Counts are queried again on every
 * bind. selectedId, set through setSelectedId, decides which row gets the accent tint the next
 * time rows are bound.
 */
package app.rules.adapter;

import app.support.AppLog;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.support.ThemeUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.fragments.RuleListFragment;
import com.quavotec.pireminder.model.NavDrawerItem;

import com.squareup.picasso.Picasso;

import app.ui.CircleTransform;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import androidx.core.content.ContextCompat;

/**
 * The context must be an Activity, because getGroupView casts it to one for the plan check; both
 * view methods also use it to inflate layouts, resolve theme colors and load strings.
 */
public class NavDrawerAdapter extends BaseExpandableListAdapter{

    private Context context;
    /**
     * Set in the constructor, but the view methods fetch their own inflater from the context's
     * system service instead.
     */
    private LayoutInflater inflater;

    /**
     * Top-level drawer entries in display order. The list passed to the constructor is assigned
     * directly, not copied, so changes the caller makes show up on the next refresh.
     */
    List<NavDrawerItem> items = Collections.emptyList();
    /**
     * Id of the highlighted item, 0 until setSelectedId is called. A value of 3 highlights no row,
     * because both view methods exclude it.
     */
    private int selectedId = 0;

    public NavDrawerAdapter(Context context, List<NavDrawerItem> data){
        this.context=context;
        inflater = LayoutInflater.from(context);
        this.items = data;
    }

    @Override
    public NavDrawerItem getChild(int groupPosition, int childPosition) {
        // Returns null instead of throwing when the group has no child list; getChildrenCount
        // reports 0 for such groups, so the list asks for no children there.
        return this.items.get(groupPosition).getChildren()!=null?this.items.get(groupPosition).getChildren().get(childPosition):null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, so the first child of every group gets id 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView title;
        TextView count;
        ImageView iconImageView;
        ImageView collapseIcon;
        // A recycled row is reused here, so each step below sets count visibility, colors and icon
        // again for the new item.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.nav_drawer_row, null);
        }
        title = convertView.findViewById(R.id.title);
        count = convertView.findViewById(R.id.count);
        iconImageView = convertView.findViewById(R.id.navigation_item_icon);
        collapseIcon = convertView.findViewById(R.id.expand_icon);
        // Child rows never expand, so their arrow is always hidden.
        collapseIcon.setVisibility(View.GONE);
        NavDrawerItem navDrawerItem = getChild(groupPosition, childPosition);
        // Id 0 never gets a badge. For other ids the cached count is written first, and each
        // branch below then either replaces that text or hides the badge.
        if(navDrawerItem.getId()!=0) {
            count.setVisibility(View.VISIBLE);
            count.setText(String.valueOf(navDrawerItem.getCount()));
            // Id 10 shows the fixed text 1k+ without querying the DAO.
            if(navDrawerItem.getId() == 10) {
                count.setVisibility(View.VISIBLE);
                count.setText("1k+");
            } else {
                // An empty query map hides the badge without any query. Otherwise loadCount picks
                // the label count or the filtered count; for example a result of 0 hides the badge
                // and a result of 7 shows 7.
                HashMap<String, String> queryParam = RuleListFragment.buildQueryParams(navDrawerItem.getId(), null, navDrawerItem.getLabel());
                if(queryParam.size() > 0){
                    int ruleCount = loadCount(queryParam, navDrawerItem);
                    if(ruleCount <=0){
                        count.setVisibility(View.GONE);
                    } else {
                        count.setVisibility(View.VISIBLE);
                        count.setText(String.valueOf(ruleCount));
                    }
                } else {
                    count.setVisibility(View.GONE);
                }
            }
        } else {
            count.setVisibility(View.GONE);
        }
        // Only a visible badge is styled. For ids 13 and 3 the overdue query is built for id 14
        // with the same label, and any positive overdue count gives a red background with white
        // text; every other case clears the background, since a recycled row may still carry the
        // red drawable.
        if(count.getVisibility() == View.VISIBLE){
            try {
                //Red background when the item has overdue rules
                if ((navDrawerItem.getId() == 13 || navDrawerItem.getId() == 3)) {
                    HashMap<String, String> overdueQuery = RuleListFragment.buildQueryParams(14, null, navDrawerItem.getLabel());
                    int overdueRuleCount = loadOverdueCount(overdueQuery, navDrawerItem);
                    if (overdueRuleCount > 0) {
                        count.setBackgroundResource(R.drawable.rectangle_red);
                        count.setTextColor(ContextCompat.getColor(context, R.color.white));
                    } else {
                        count.setBackground(null);
                        count.setTextColor(ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimaryDark));
                    }
                } else {
                    count.setBackground(null);
                    count.setTextColor(ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimaryDark));
                }
            } catch (Exception e){
                // A failure while counting overdue rules or resolving colors is logged, and the
                // badge keeps whatever styling it had before the failing step.
                AppLog.error("NavDrawerAdapter", e.getMessage());
            }
        }
        // All three views are tagged with the title resource id, which is not positive for items
        // titled by getTitleStr, so those items cannot be told apart by tag.
        convertView.setTag(navDrawerItem.getTitle());
        iconImageView.setTag(navDrawerItem.getTitle());
        title.setTag(navDrawerItem.getTitle());
        // A positive title id is read as a string resource; any other value falls back to the
        // literal title string.
        title.setText(navDrawerItem.getTitle()>0?context.getString(navDrawerItem.getTitle()):navDrawerItem.getTitleStr());
        // Items with a remote icon link get a circular image loaded by Picasso and no tint, and
        // their title uses the secondary text color even when the item is selected.
        if(StringUtils.hasText(navDrawerItem.getIconLink())) {
            Picasso.get()
                    .load(navDrawerItem.getIconLink())
                    .transform(new CircleTransform())
                    .into(iconImageView);
            // Removes a tint left on a recycled row that last showed a local icon.
            iconImageView.clearColorFilter();
            title.setTextColor(ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimaryDark));
        }
        else {
            // The selected item gets the accent color on its title and icon. Otherwise the item's
            // own color string is parsed, and Color.parseColor throws IllegalArgumentException for
            // a value it cannot parse; with no color string, the secondary text color is used.
            if (navDrawerItem.getId() == selectedId && selectedId!=3) {
                int textColor = ThemeUtils.resolveThemeColor(android.R.attr.colorAccent, context, R.color.colorAccent);
                title.setTextColor(textColor);
                iconImageView.setColorFilter(textColor);
            } else {
                int textColor = StringUtils.hasText(navDrawerItem.getColor())?Color.parseColor(navDrawerItem.getColor()): ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimaryDark);
                title.setTextColor(textColor);
                iconImageView.setColorFilter(textColor);
            }
            iconImageView.setImageResource(navDrawerItem.getIcon());
                // Local icons on child rows get a 40dp left indent so they sit to the right of
                // their group. The dp value is converted to pixels and cut to an int with
                // intValue, which truncates.
                iconImageView.setPadding(Float.valueOf(LinkUtils.dpToPx(40, context)).intValue(), iconImageView.getPaddingTop(), iconImageView.getPaddingRight(), iconImageView.getPaddingBottom());
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups without a child list report 0 children.
        return this.items.get(groupPosition).getChildren()!=null?this.items.get(groupPosition).getChildren().size():0;
    }

    @Override
    public NavDrawerItem getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are plain positions, the same scheme getChildId uses.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView title;
        TextView count;
        ImageView iconImageView;
        ImageView collapseIcon;
        NavDrawerItem navDrawerItem = getGroup(groupPosition);

        // Every call inflates a new row instead of reusing convertView. Rows for id 26 use a
        // different layout, so a reused row of the other kind would lack the views looked up
        // below.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if(navDrawerItem.getId() == 26) {
            convertView = inflater.inflate(R.layout.nav_drawer_row_privacy, null);
            TextView privacyText = convertView.findViewById(R.id.privacy_agree_text);
            // Html.fromHtml turns the anchors into link spans, and LinkMovementMethod makes them
            // clickable. The early return means this row gets no title, icon or badge.
            privacyText.setText(Html.fromHtml("<a href='https://app.example/policy/privacy.html' >Privacy Policy</a> . <a href='https://app.example/policy/data-usage.html' >Data Policy</a>"));
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
            return convertView;
        } else {
            convertView = inflater.inflate(R.layout.nav_drawer_row, null);
            title = convertView.findViewById(R.id.title);
            count = convertView.findViewById(R.id.count);
            iconImageView = convertView.findViewById(R.id.navigation_item_icon);
            collapseIcon = convertView.findViewById(R.id.expand_icon);
            ImageView lockedImage = convertView.findViewById(R.id.lock_icon);
            // The arrow shows only for a group with at least one child, and its image follows the
            // expanded state passed in by the list.
            if(navDrawerItem.getChildren() != null && navDrawerItem.getChildren().size() > 0){
                collapseIcon.setVisibility(View.VISIBLE);
                if(isExpanded){
                    collapseIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
                } else {
                    collapseIcon.setImageResource(R.drawable.ic_arrow_right_black_24dp);
                }
            } else {
                collapseIcon.setVisibility(View.GONE);
            }

            // The lock icon appears when the item has locked days and hasActivePlan finds no
            // active plan; the cast throws ClassCastException if the context is not an Activity.
            if(navDrawerItem.getLockedDays() > 0 && !UpgradeActivity.hasActivePlan((Activity) context, false)) {
                lockedImage.setVisibility(View.VISIBLE);
                lockedImage.setColorFilter(ThemeUtils.resolveThemeColor(android.R.attr.colorAccent, context, R.color.colorAccent));
            } else {
                lockedImage.setVisibility(View.GONE);
            }
        }

        // Same badge rules as child rows, plus one more: id 3 without a label hides its badge
        // before any query is built.
        if(navDrawerItem.getId()!=0) {
            if(navDrawerItem.getId() == 10) {
                count.setVisibility(View.VISIBLE);
                count.setText("1k+");
            } else if (navDrawerItem.getId() == 3 && navDrawerItem.getLabel() == null) {
                count.setVisibility(View.GONE);
            } else {
                HashMap<String, String> queryParam = RuleListFragment.buildQueryParams(navDrawerItem.getId(), null, navDrawerItem.getLabel());
                if(queryParam.size() > 0){
                    int ruleCount = loadCount(queryParam, navDrawerItem);
                    if(ruleCount <=0){
                        count.setVisibility(View.GONE);
                    } else {
                        count.setVisibility(View.VISIBLE);
                        count.setText(String.valueOf(ruleCount));
                    }
                } else {
                    count.setVisibility(View.GONE);
                }
            }
        } else {
            count.setVisibility(View.GONE);
        }
        convertView.setTag(navDrawerItem.getTitle());
        iconImageView.setTag(navDrawerItem.getTitle());
        title.setTag(navDrawerItem.getTitle());

        // The overdue check matches the child rows: the query is built for id 14 with this item's
        // label, and a positive result gives the red badge with white text.
        if(count.getVisibility() == View.VISIBLE){
            //Red background when the item has overdue rules
            if((navDrawerItem.getId() == 13 || navDrawerItem.getId() == 3)) {
                HashMap<String, String> overdueQuery = RuleListFragment.buildQueryParams(14, null, navDrawerItem.getLabel());
                int overdueRuleCount = loadOverdueCount(overdueQuery, navDrawerItem);
                if (overdueRuleCount > 0) {
                    count.setBackgroundResource(R.drawable.rectangle_red);
                    count.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    count.setBackground(null);
                    count.setTextColor(ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimaryDark));
                }
            } else {
                count.setBackground(null);
                count.setTextColor(ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimaryDark));
            }
        }

        title.setText(navDrawerItem.getTitle()>0?context.getString(navDrawerItem.getTitle()):navDrawerItem.getTitleStr());
        if(StringUtils.hasText(navDrawerItem.getIconLink())) {
            Picasso.get()
                    .load(navDrawerItem.getIconLink())
                    .transform(new CircleTransform())
                    .into(iconImageView);
            // Remote icons on groups get a 5dp left padding, and the title keeps the color it was
            // inflated with.
            iconImageView.setPadding(Float.valueOf(LinkUtils.dpToPx(5, context)).intValue(), iconImageView.getPaddingTop(),iconImageView.getPaddingRight(), iconImageView.getPaddingBottom());
        }
        else {
            // Selection and color rules match the child rows, and the expand arrow takes the same
            // tint as the title and icon.
            if (navDrawerItem.getId() == selectedId && selectedId != 3) {
                int textColor = ThemeUtils.resolveThemeColor(android.R.attr.colorAccent, context, R.color.colorAccent);
                title.setTextColor(textColor);
                iconImageView.setColorFilter(textColor);
                collapseIcon.setColorFilter(textColor);
            } else {
                int textColor = StringUtils.hasText(navDrawerItem.getColor())?Color.parseColor(navDrawerItem.getColor()): ThemeUtils.resolveThemeColor(android.R.attr.textColorSecondary, context, R.color.colorPrimaryDark);
                title.setTextColor(textColor);
                iconImageView.setColorFilter(textColor);
                collapseIcon.setColorFilter(textColor);
            }
            iconImageView.setImageResource(navDrawerItem.getIcon());
            // An item with icon 0 shows no image and gets a 60dp indent. Otherwise the left
            // padding is set to the view's current top padding value.
            if(navDrawerItem.getIcon()==0){
                iconImageView.setPadding(Float.valueOf(LinkUtils.dpToPx(60, context)).intValue(), iconImageView.getPaddingTop(),iconImageView.getPaddingRight(), iconImageView.getPaddingBottom());
            } else {
                iconImageView.setPadding(iconImageView.getPaddingTop(), iconImageView.getPaddingTop(),iconImageView.getPaddingRight(), iconImageView.getPaddingBottom());
            }
        }
        return convertView;
    }

    /**
     * Label items count by label and ignore queryParams, while others use the filter map. The
     * result is also stored with setCount, which is why the cached count getChildView writes first
     * is the one from the last bind.
     */
    private int loadCount(HashMap<String, String> queryParams, NavDrawerItem navDrawerItem){
        //number of rules matching the item's label or query
        int ruleCount = 0;
        if(navDrawerItem.getLabel() != null){
            ruleCount = PiReminderApp.ruleDao.countByLabel(navDrawerItem.getLabel());
        } else {
            ruleCount = PiReminderApp.ruleDao.countFiltered(queryParams);
        }
        navDrawerItem.setCount(ruleCount);
        return ruleCount;
    }

    /**
     * Makes the same label-or-filter choice as loadCount, but uses overdueCountByLabel for labels.
     * The caller passes a map built for id 14, and the result is saved with setOverdueCount.
     */
    private int loadOverdueCount(HashMap<String, String> queryParams, NavDrawerItem navDrawerItem){
        //number of overdue rules matching the item's label or query
        int ruleCount = 0;
        if(navDrawerItem.getLabel() != null){
            ruleCount = PiReminderApp.ruleDao.overdueCountByLabel(navDrawerItem.getLabel());
        } else {
            ruleCount = PiReminderApp.ruleDao.countFiltered(queryParams);
        }
        navDrawerItem.setOverdueCount(ruleCount);
        return ruleCount;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Only stores the id. Rows change color when the list next binds them, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedId(int id) {
        selectedId = id;
    }
}

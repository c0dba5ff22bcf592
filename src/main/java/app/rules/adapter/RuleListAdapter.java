/*
 * Adds multi-select to the shared rule list adapter, driven by the owning RuleListFragment. A long
 * click, or a click on the row's right side, starts action mode and selects that rule, and later
 * clicks toggle selection. Binding loads any event or task that lacks a value from the DAOs and
 * tags click targets with the rule, and clicks find the row again through rules.indexOf. After a
 * removal, the row that moves up is redrawn when it now follows a different neighbour.
 */
package app.rules.adapter;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.fragments.RuleListFragment;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;

import java.util.List;

public class RuleListAdapter extends RuleListAdapter2 {

    private RuleListFragment listFragment;

    /**
     * The fragment must be a RuleListFragment, or this cast throws.
     */
    public RuleListAdapter(List<Rule> rules, int resId, Fragment fragment, View mEmptyList) {
        super(rules, resId, fragment, mEmptyList);
        listFragment = (RuleListFragment) fragment;
    }


    @Override
    public void removeAt(int position) {
        // Out-of-range positions are ignored.
        if (position >= 0 && rules.size() > position) {
            rules.remove(position);
            notifyItemRemoved(position);
            // The row now at position is rebound if it became the first row or its event type or
            // time value differs from the row before. The position == 0 test comes first, so
            // get(position - 1) never sees -1.
            if ((position == 0 && position < rules.size()) ||
                    (position < rules.size() && (!rules.get(position - 1).getEvent().getTypeString
                            (context).equals(rules.get(position).getEvent().getTypeString(context))
                            || !rules.get(position - 1).getEvent().getMaxValueString(context)
                            .equals(rules.get(position).getEvent().getMaxValueString(context)))))
                notifyItemChanged(position);
        }
    }

    @Override
    public void onBindViewHolder(RuleViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Rows of view type -1 or -2 keep only the base binding.
        if (getItemViewType(position) == -1 || getItemViewType(position) == -2)
            return;
        Rule rule = rules.get(position);
        EventBase eventBase = rule.getEvent();
        // A missing event or task value is loaded by id, and the loaded object is stored back into
        // the rule.
        if (eventBase.getValue() == null) {
            rule.setEvent(PiReminderApp.eventDao.findById(eventBase.getId()));
        }
        TaskBase taskBase = rule.getTask();
        if (taskBase.getValue() == null) {
            rule.setTask(PiReminderApp.taskDao.findById(taskBase.getId()));
        }

        // In action mode a selected row shows the checkbox divider and hides the value block with
        // INVISIBLE, which keeps the block's space in the layout.
        if (listFragment.isActionModeActive()) {
            if (rule.isSelected()) {
                holder.checkboxDivider.setVisibility(View.VISIBLE);
                holder.eventValueBlock.setVisibility(View.INVISIBLE);
            } else {
                holder.checkboxDivider.setVisibility(View.GONE);
                holder.eventValueBlock.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside action mode any stale selection is cleared. Long-click listeners are
            // attached only here and find the holder's rule when pressed.
            rule.setSelected(false);
            holder.checkboxDivider.setVisibility(View.GONE);
            holder.eventValueBlock.setVisibility(View.VISIBLE);
            LongClickListener lcl = new LongClickListener(holder);
            holder.eventValueBlock.setOnLongClickListener(lcl);
            holder.rowView.setOnLongClickListener(lcl);
            holder.ruleNameText.setOnLongClickListener(lcl);
        }
        // Tags carry the rule itself rather than a position, so onClick looks up the current index
        // even after removals shift rows.
        holder.rowRightLayout.setTag(rule);
        holder.rowRightLayout.setOnClickListener(this);
        holder.eventTypeText.setTag(rule);
        holder.eventTypeText.setOnClickListener(this);
        holder.rule = rule;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;
        Rule rule = (Rule) v.getTag();
        // indexOf returns -1 when the rule is no longer in the list, and action mode then ignores
        // the click.
        int position = rules.indexOf(rule);
        if (listFragment.isActionModeActive()) {
            if (position < 0) return;
            if (v.getId() != R.id.event_type_string) {
                listFragment.selectRule(position, !rules.get(position).isSelected());
                notifyItemChanged(position);
            } else {
                // In action mode, tapping the event type passes the event's long value and the row
                // position to selectRulesOnDay.
                listFragment.selectRulesOnDay(rule.getEvent().getLongValue(), position);
            }
        } else {
            // Outside action mode only the right-side layout starts selection; other views go to
            // the base handler.
            if (v.getId() == R.id.rule_row_right_layout) {
                toggleItemSelection(position);
            } else {
                super.onClick(v);
            }
        }
    }

    /**
     * When action mode is off, it is switched on and started on the fragment first. In either case
     * selectRule inverts the rule's selected flag and the row is rebound.
     */
    private void toggleItemSelection(final int position) {
        if (position < 0 || rules.size() <= position) return;

        if (!listFragment.isActionModeActive()) {
            listFragment.setActionModeActive(true);
            listFragment.startActionMode();
            listFragment.selectRule(position, !rules.get(position).isSelected());
        } else {
            listFragment.selectRule(position, !rules.get(position).isSelected());
        }
        notifyItemChanged(position);
    }

    private class LongClickListener implements View.OnLongClickListener {
        RuleViewHolder holder;

        public LongClickListener(RuleViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onLongClick(View view) {
            // Looks the rule up when pressed, because the holder may have been rebound or the row
            // moved since the listener was attached.
            toggleItemSelection(rules.indexOf(holder.rule));
            return true;
        }
    }

    @Override
    public int getItemCount() {
        return rules != null ? rules.size() : 0;
    }
}

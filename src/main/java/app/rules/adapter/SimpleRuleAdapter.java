/*
 * Rule list adapter with no selection handling. After the base binding it makes sure the row's
 * rule has its event and task loaded from the DAOs, then records the rule on the holder.
 */
package app.rules.adapter;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;

import java.util.List;

public class SimpleRuleAdapter extends RuleListAdapter2 {

    public SimpleRuleAdapter(List<Rule> rules, int resId, Fragment fragment, View mEmptyList) {
        super(rules, resId, fragment, mEmptyList);
    }

    public SimpleRuleAdapter(List<Rule> rules, int resId, Fragment fragment, boolean multiChoice,
                             View mEmptyList) {
        super(rules, resId, fragment, multiChoice, mEmptyList);
    }

    @Override
    public void onBindViewHolder(RuleViewHolder holder, int position) {
        // Every position is treated as a rule row; a missing event or task value is reloaded by id
        // and written back into the shared Rule object.
        super.onBindViewHolder(holder, position);
        Rule rule = rules.get(position);
        EventBase eventBase = rule.getEvent();
        if (eventBase.getValue() == null) {
            rule.setEvent(PiReminderApp.eventDao.findById(eventBase.getId()));
        }
        TaskBase taskBase = rule.getTask();
        if (taskBase.getValue() == null) {
            rule.setTask(PiReminderApp.taskDao.findById(taskBase.getId()));
        }
        holder.rule = rule;
    }
}

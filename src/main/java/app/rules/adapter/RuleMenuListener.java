/*
 * Routes overflow-menu picks for one rule back to the adapter that opened the menu: each menu id
 * maps to one adapter action on that rule, while debug and move-to go to helpers. Move-to opens a
 * label picker whose confirm handler is built around this listener. Every click, matched or not,
 * returns true, so the menu counts it as handled.
 */
package app.rules.adapter;

import app.support.LinkUtils;
import app.support.RuleActions;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;

import java.util.ArrayList;

class RuleMenuListener implements PopupMenu.OnMenuItemClickListener {
    final RuleListAdapter2 adapter;
    final Rule rule;

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_edit:
                adapter.editRule(rule);
                break;
            case R.id.menu_copy:
                adapter.copyRule(rule);
                break;
            case R.id.menu_delete:
                adapter.confirmDelete(rule);
                break;
            case R.id.menu_task_done:
                adapter.handleDone(rule, true);
                break;
            case R.id.menu_snooze:
                adapter.snoozeRule(rule);
                break;
            case R.id.menu_forward:
                adapter.forwardRule(rule);
                break;
            case R.id.menu_share:
                adapter.shareRule(rule);
                break;
            case R.id.menu_move_to:
                // The rule's own label list object goes to both the picker and the confirm
                // handler, which writes this same list back onto the rule.
                ArrayList<Label> labels = rule.getLabels();
                RuleActions.showLabelPicker(labels, new LabelChooserListener(this, labels), adapter.activity);
                break;
            case R.id.menu_debug:
                LinkUtils.showDebugInfo(adapter.context, rule);
                break;
            case R.id.menu_sync:
                adapter.resetSync(rule);
                break;
        }
        return true;
    }

    RuleMenuListener(RuleListAdapter2 adapter, Rule rule) {
        this.adapter = adapter;
        this.rule = rule;
    }
}

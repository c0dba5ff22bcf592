/*
 * Handles the confirm click of the label picker that the overflow menu's move-to item opens: it
 * assigns the label list to the menu's rule, saves the rule with action UPDATE_BOTH, then redraws
 * that rule's row.
 */
package app.rules.adapter;

import android.content.DialogInterface;

import com.quavotec.pireminder.PiReminderApp;

import java.util.ArrayList;

class LabelChooserListener implements DialogInterface.OnClickListener {
    final RuleMenuListener menuListener;
    final ArrayList labels;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        menuListener.rule.setLabels(labels);
        PiReminderApp.saveRuleWithAction(menuListener.adapter.context, menuListener.rule, "UPDATE_BOTH");
        menuListener.adapter.notifyItemChanged(menuListener.adapter.rules.indexOf(menuListener.rule));
    }

    LabelChooserListener(RuleMenuListener menuListener, ArrayList labels) {
        this.menuListener = menuListener;
        this.labels = labels;
    }
}

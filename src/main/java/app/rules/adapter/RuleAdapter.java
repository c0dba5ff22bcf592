/*
 * Autocomplete adapter over rules. Its filter matches rule names by prefix and, for two particular
 * rule names, builds one extra suggestion per matching contact from the list given to setContacts.
 * publishResults fills in missing event data from the event DAO, drops duplicates and sorts the
 * rules before replacing visibleRules, which getCount, getItem and getView read. allRules is a
 * private copy of the constructor list; this class only reads that list, never adding to or
 * removing from it.
 */
package app.rules.adapter;

import app.support.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RuleAdapter extends ArrayAdapter<Rule> {

    /**
     * Static, so all instances share it, and it holds the inflater of the most recently
     * constructed adapter's context.
     */
    private static LayoutInflater inflater;
    private ArrayList<Rule> visibleRules = new ArrayList<>();
    private ArrayList<Rule> allRules = new ArrayList<>();
    private Context context;
    private int layoutResource;
    /**
     * Contact maps are read by their name, email and phone keys; name and email must be non-null
     * for every contact the filter checks.
     */
    private ArrayList<Map<String, String>> contacts = new ArrayList<>();
    Filter filter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
            return resultValue.toString();
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {

            ArrayList<Rule> suggestions = new ArrayList<>();
            if (constraint != null) {
                suggestions.clear();
                for (Rule event : allRules) {
                    String eventName = event.getName();
                    // Plain rules match when the lowercased name starts with the lowercased
                    // constraint.
                    if (eventName.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(event);
                    }
                    // Rules whose name equals entry 16 or 17 of reminder_text_array expand into
                    // contact suggestions when the name and the constraint share a prefix in
                    // either direction. For a rule named N equal to entry 16 and the constraint "n
                    // ann", the rule itself is skipped because "n" does not start with "n ann".
                    // The constraint does start with "n", so query becomes "ann", and a contact
                    // Anna with a phone yields a new rule named "N Anna<phone>".
                    if ((eventName.equals(context.getResources().getStringArray(R.array.reminder_text_array)[16]) ||
                            eventName.equals(context.getResources().getStringArray(R.array.reminder_text_array)[17])) &&
                            contacts != null && contacts.size() > 0 &&
                            (eventName.toLowerCase()
                                    .startsWith(constraint.toString().toLowerCase()) ||
                                    constraint.toString().toLowerCase()
                                            .startsWith(eventName.toLowerCase()))) {
                        // replace removes every occurrence of the rule name from the lowercased
                        // constraint, not only the leading one.
                        String query = constraint.toString().toLowerCase().replace(eventName.toLowerCase(), "").trim();
                        for (Map<String, String> contact : contacts) {
                            if (contact.get("name").toLowerCase()
                                    .contains(query.toLowerCase()) ||
                                    contact.get("email").toLowerCase()
                                            .contains(query.toLowerCase())) {
                                // Entry 16 uses the contact's phone when it has text; otherwise,
                                // and always for entry 17, the email goes inside the angle
                                // brackets.
                                if (eventName
                                        .equals(context.getResources().getStringArray(R.array.reminder_text_array)[16]) &&
                                        contact.containsKey("phone") &&
                                        StringUtils.hasText(contact.get("phone"))) {
                                    String newEventName = eventName +
                                            " " + contact.get("name") + "<" + contact
                                                    .get("phone") + ">";
                                    Rule newEvent = new Rule();
                                    newEvent.setName(newEventName);
                                    suggestions.add(newEvent);
                                } else {
                                    String newEventName = eventName +
                                            " " + contact.get("name") + "<" + contact
                                                    .get("email") + ">";
                                    Rule newEvent = new Rule();
                                    newEvent.setName(newEventName);
                                    suggestions.add(newEvent);
                                }

                            }
                            // The cap is checked after each contact and again after each rule, so
                            // the scan ends once more than nine suggestions are collected.
                            if (suggestions.size() > 9)
                                break;
                        }
                    }
                    if (suggestions.size() > 9)
                        break;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            ArrayList<Rule> resultList = (ArrayList<Rule>) results.values;
            ArrayList<Rule> filteredList = new ArrayList<>();
            // A null or empty constraint, or missing results, restores every rule.
            if (resultList != null && constraint != null && !constraint.toString().isEmpty()) {
                visibleRules.clear();
                ArrayList<String> vNames = new ArrayList<>();
                for (Rule rule : resultList) {

                    // A rule whose event has no value gets the full event reloaded by id. This
                    // replaces the event on the shared Rule object, so allRules sees it too.
                    if (rule.getEvent() != null && rule.getEvent().getValue() == null) {
                        rule.setEvent(PiReminderApp.eventDao.findById(rule.getEvent().getId()));
                    }
                    String miniValue = "";
                    if (rule.getEvent() != null && rule.getEvent().getValue() != null) {
                        miniValue = rule.getEvent().getMiniValueString(context);
                    }
                    // Rules with the same name and mini value string are shown once, and the first
                    // one is kept.
                    if (vNames.contains(rule.getName() + miniValue))
                        continue;
                    vNames.add(rule.getName() + miniValue);
                    filteredList.add(rule);
                }

                // Sorts by the events' mini value strings; a pair in which either side lacks an
                // event value compares as equal.
                Collections.sort(filteredList, new Comparator<Rule>() {
                    public int compare(Rule l, Rule r) {
                        if (l.getEvent() != null && l.getEvent().getValue() != null &&
                                r.getEvent() != null && r.getEvent().getValue() != null)
                            return l.getEvent().getMiniValueString(context)
                                    .compareTo(r.getEvent().getMiniValueString(context));
                        else
                            return 0;
                    }
                });
                for (Object object : filteredList) {
                    visibleRules.add((Rule) object);
                }
                notifyDataSetChanged();
            } else {
                resetRules();
                notifyDataSetChanged();
            }
        }
    };

    /**
     * allRules is copied from values and visibleRules is cloned from that copy, so filtering
     * leaves the caller's list and the ArrayAdapter's own list alone.
     */
    public RuleAdapter(Context context, int layoutResource, List<Rule> values) {

        super(context, layoutResource, values);
        this.context = context;
        this.layoutResource = layoutResource;
        this.allRules = new ArrayList<>(values);
        this.visibleRules = (ArrayList<Rule>) allRules.clone();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void resetRules() {
        visibleRules.clear();
        visibleRules.addAll(allRules);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, null);
        }
        Rule rule = getItem(position);

        TextView rule_name = (TextView) convertView.findViewById(R.id.rule_name);
        TextView rule_value = (TextView) convertView.findViewById(R.id.event_value_time);

        rule_name.setText(rule.getName());

        // The second text shows the event's mini value string, or is blank when the event or its
        // value is missing.
        if (rule.getEvent() != null && rule.getEvent().getValue() != null) {
            rule_value.setText(rule.getEvent().getMiniValueString(context));
        } else {
            rule_value.setText("");
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return visibleRules.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Rule getItem(int position) {
        return visibleRules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setContacts(ArrayList<Map<String, String>> contacts) {
        this.contacts = contacts;
    }
}

/*
 * The adapter keeps two lists: people, the full set it was given, and shown, what the list
 * displays. Filtering never touches people; it only swaps shown for a new list of matches. Ticks
 * are kept in selected by email, not by row, so they survive filtering and row recycling. getView
 * re-reads the tick from selected on every bind, and the row's click handler is the only way to
 * toggle a tick, which keeps the check box and selected in step.
 */
package app.rules.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavotec.pireminder.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.support.StringUtils;
import app.ui.CircleTransform;

/**
 * People to pick from (maps with "name", "email" and "photo", as ContactsSyncHelper collects
 * them), each with a check box. A tap on a row ticks or unticks it; selected holds the emails
 * ticked. The filter keeps the people whose name or email contains the typed text.
 */
public class RecipientAdapter extends BaseAdapter implements Filterable {
    /**
     * Public and mutable, and UserAutoCompleteAdapter aliases it. An email is added only when
     * absent, so it holds no duplicates, in the order they were ticked.
     */
    public List<String> selected = new ArrayList<>();

    private final Activity activity;
    private final int layout;
    private final List<Map<String, String>> people;
    /**
     * This starts as the very list people refers to, and becomes a separate list after the first
     * filtering.
     */
    private List<Map<String, String>> shown;

    public RecipientAdapter(Activity activity, int layout, ArrayList<Map<String, String>> people) {
        this.activity = activity;
        this.layout = layout;
        this.people = people;
        this.shown = people;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same person gets a different id after filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(layout, parent, false);
        }
        TextView name = convertView.findViewById(R.id.user_for_text);
        TextView email = convertView.findViewById(R.id.user_for_email_text);
        ImageView image = convertView.findViewById(R.id.user_for_image);
        final CheckBox checkBox = convertView.findViewById(R.id.checkbox);

        Map<String, String> person = getItem(position);
        final String address = person.get("email");
        // Without a name the email is shown; with neither, the row's text is blank.
        name.setText(StringUtils.hasText(person.get("name")) ? person.get("name") : address);
        email.setText(address);
        if (StringUtils.hasText(person.get("photo"))) {
            Picasso.get().load(person.get("photo")).transform(new CircleTransform()).into(image);
        } else {
            // A recycled row would otherwise keep the previous person's photo.
            image.setImageResource(R.drawable.ic_profile);
        }
        // The box is not clickable, so taps reach the row handler. A box that toggled itself would
        // drift away from selected.
        checkBox.setClickable(false);
        checkBox.setChecked(selected.contains(address));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.contains(address)) {
                    selected.remove(address);
                    checkBox.setChecked(false);
                } else if (address != null) {
                    selected.add(address);
                    checkBox.setChecked(true);
                }
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String text = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                List<Map<String, String>> matches = new ArrayList<>();
                // Filter runs performFiltering on a worker thread, so the loop iterates a snapshot
                // of people rather than the live list.
                for (Map<String, String> person : new ArrayList<>(people)) {
                    if (text.isEmpty() || contains(person.get("name"), text) || contains(person.get("email"), text)) {
                        matches.add(person);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the UI thread, so swapping shown here is seen by the next
                // getView.
                shown = (List<Map<String, String>>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private static boolean contains(String value, String text) {
        // A missing name or email never matches, but the other field still can.
        return value != null && value.toLowerCase().contains(text);
    }
}

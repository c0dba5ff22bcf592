package app.rules.adapter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The people picker of RecipientAdapter for group members; selectedItems holds the emails ticked.
 */
public class UserAutoCompleteAdapter extends RecipientAdapter {
    public final List<String> selectedItems;

    public UserAutoCompleteAdapter(Activity activity, int layout, ArrayList<Map<String, String>> people) {
        super(activity, layout, people);
        selectedItems = selected;
    }
}

/*
 * Spinner adapter whose closed view and dropdown rows are both built by getRowView, each showing a
 * label and an optional icon taken from the same index.
 */
package app.rules.adapter;

import app.support.ThemeUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavotec.pireminder.R;

public class SpinnerAdapter extends ArrayAdapter<String> {
    Context context;
    int[] icons;
    String[] labels;
    LayoutInflater inflater;

    public SpinnerAdapter(Context context, int resourceId, String[] labels, int[] icons) {
        super(context, resourceId, labels);
        this.context = context;
        this.labels = labels;
        this.icons = icons;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getRowView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        View row = inflater.inflate(R.layout.rule_spinner_row, parent, false);
        TextView textView = (TextView) row.findViewById(R.id.rule_spinner_text);
        textView.setText(labels[position]);
        ImageView iconImageView = (ImageView) row.findViewById(R.id.rule_spinner_icon);
        // icons may be null or shorter than labels; positions without an icon hide the image view.
        if (icons != null && icons.length > position) {
            iconImageView.setImageResource(icons[position]);
            iconImageView.setVisibility(View.VISIBLE);
        } else {
            iconImageView.setVisibility(View.GONE);
        }
        // The tint comes from ThemeUtils for the theme's textColorSecondary, with colorPrimaryDark
        // also passed in. It is applied even when the icon is hidden.
        iconImageView.setColorFilter(ThemeUtils.resolveThemeColor(android.R.attr
                .textColorSecondary, context, R.color.colorPrimaryDark));
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }
}

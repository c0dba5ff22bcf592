package app.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.R;

/**
 * A list row that only titles the section below it (layout_list_section_header).
 */
public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView title;

    public SectionHeaderViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.title);
    }
}

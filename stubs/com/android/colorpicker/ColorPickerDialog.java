// Stand-in for the colour picker library's ColorPickerDialog (com.android.colorpicker, which no registry here serves):
// a dialog with a grid of colour swatches; tapping one calls back its colour and closes the dialog.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";
    /** The swatch size value that asks for large swatches; any other value gives small ones. */
    private static final int SIZE_LARGE = 1;

    private ColorPickerSwatch.OnColorSelectedListener listener;

    public ColorPickerDialog() {
    }

    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors.clone());
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, Math.max(1, columns));
        args.putInt(KEY_SIZE, size);
        setArguments(args);
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int[] colors = args.getIntArray(KEY_COLORS);
        // Without colours this stub shows an empty grid, whereas the library's dialog shows a
        // progress spinner until colours are set.
        if (colors == null) {
            colors = new int[0];
        }
        int selected = args.getInt(KEY_SELECTED_COLOR);
        int columns = Math.max(1, args.getInt(KEY_COLUMNS, 4));
        float density = getActivity().getResources().getDisplayMetrics().density;
        int swatchSize = (int) ((args.getInt(KEY_SIZE) == SIZE_LARGE ? 64 : 48) * density);
        int margin = (int) (4 * density);

        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER_HORIZONTAL);
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                grid.addView(row);
            }
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), colors[i], colors[i] == selected, this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            lp.setMargins(margin, margin, margin, margin);
            row.addView(swatch, lp);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(grid);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(scroll);
        if (args.getInt(KEY_TITLE_ID) != 0) {
            builder.setTitle(args.getInt(KEY_TITLE_ID));
        }
        return builder.create();
    }

    /**
     * Unlike the library, this does not also notify a target fragment that implements
     * OnColorSelectedListener, and it dismisses without first redrawing the palette to mark the
     * new choice.
     */
    @Override
    public void onColorSelected(int color) {
        Bundle args = getArguments();
        if (args != null) {
            args.putInt(KEY_SELECTED_COLOR, color);
        }
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}

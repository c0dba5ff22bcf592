// Stand-in for the colour picker library's ColorPickerSwatch (com.android.colorpicker, which no registry here serves):
// one round colour swatch, marked when it is the chosen colour, that calls back its colour when tapped.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final boolean checked;
    private final OnColorSelectedListener listener;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.checked = checked;
        this.listener = listener;
        fill.setColor(color);
        // The mark is drawn dark on light colours and white on dark ones.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        mark.setColor(luminance > 0.6 ? Color.DKGRAY : Color.WHITE);
        mark.setStyle(Paint.Style.STROKE);
        mark.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        setOnClickListener(this);
        setContentDescription(String.format("#%06X", 0xFFFFFF & color) + (checked ? " (selected)" : ""));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        canvas.drawCircle(cx, cy, radius, fill);
        if (checked) {
            canvas.drawCircle(cx, cy, radius * 0.45f, mark);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}

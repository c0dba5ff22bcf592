/*
 * A dialog-only activity where the user picks what one widget shows: a fixed screen or a label,
 * plus an optional search term. On create it loads the saved mode, label uuid and search term for
 * the widget id from AppPrefs and builds a radio list. The four fixed screens come first, followed
 * by one row per label. Clicks update selectedMode and selectedUuid. Done writes them back to
 * AppPrefs and broadcasts an update to WidgetProvider, and any dismissal finishes the activity.
 */
package com.quavotec.pireminder.widget;

import app.support.AppConstants;
import app.support.LinkUtils;
import app.support.AppPrefs;
import app.support.StringUtils;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WidgetSettings extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Holds the widget mode; -1 means nothing is configured. It is loaded from prefs in onCreate
     * and changed by radio clicks.
     */
    private int selectedMode = -1;
    /**
     * This is only meaningful when selectedMode is 3. Clicking a non-label row sets it to null,
     * because those rows have no "uuid" entry.
     */
    private String selectedUuid;
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every pref read and write below is keyed by this id, and -1 is used when the extra is
        // absent.
        final int mAppWidgetId = getIntent().getIntExtra("EXTRA_WIDGET_ID", -1);

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_widget_settings, null);
        final EditText searchText = v.findViewById(R.id.search_term);
        searchText.setText(AppPrefs.getWidgetSearchMode(WidgetSettings.this, mAppWidgetId));
        ListView settingsList = v.findViewById(R.id.list);

        String[] fromColumn = {"title"};
        // The base adapter binds "title" to R.id.checkbox, while getView sets the radio button
        // itself.
        int[] toId = {R.id.checkbox};

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.PiMaterialThemeSettingDialog);
        dialogBuilder.setIcon(R.drawable.ic_mark_done);
        dialogBuilder.setTitle(getString(R.string.text_select_a_view));
        dialogBuilder.setView(v);

        // The order defines rows 0 to 3. The i > 3 test below relies on there being exactly four
        // fixed screens, so changing this array's length requires updating that test.
        int screensToLoad[] = new int[]{0, 18, 13, 11};

        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < screensToLoad.length; i++) {
            data.add(LinkUtils.getTitle(this, screensToLoad[i]));
        }

        ArrayList<Label> labels = PiReminderApp.labelDao.getLabels(false);

        HashMap<String, Label> labelHashMap = new HashMap<>();
        for (Label label : labels) {
            // Label rows hold the uuid here, not a title. The title is resolved later through
            // getTitleForScreen with mode 3.
            data.add(label.getUUId());
            labelHashMap.put(label.getUUId(), label);
        }

        selectedMode = AppPrefs.getWidgetMode(WidgetSettings.this, mAppWidgetId);
        selectedUuid = AppPrefs.getWidgetLabelUuid(WidgetSettings.this, mAppWidgetId);

        HashMap<String, String> params = new HashMap<>();
        // The saved uuid goes into the params so that a saved label mode yields that label's title
        // when finding the current row.
        params.put(AppConstants.LABEL_KEY, selectedUuid);

        List<HashMap<String, String>> items = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            // Indices above 3 are label rows. They are stored as mode "3" with their uuid, and
            // their titles are looked up per label.
            if (i > 3) {
                map.put("mode", "3");
                map.put("uuid", data.get(i));
                HashMap<String, String> rowParams = new HashMap<>();
                rowParams.put(AppConstants.LABEL_KEY, data.get(i));
                map.put("title", LinkUtils.getTitleForScreen(this, 3, rowParams));
            } else {
                map.put("mode", screensToLoad[i] + "");
                map.put("title", data.get(i));
            }
            // The saved choice is matched by title, not by mode, so any row whose title equals the
            // saved screen's title starts checked.
            if (LinkUtils.getTitleForScreen(this, selectedMode, params).equals(map.get("title"))) {
                map.put("selected", "1");
            }
            items.add(map);
        }

        // Each radio's checked state is driven by the row map's "selected" key rather than the
        // view, because recycled views would otherwise keep stale checks.
        adapter = new SimpleAdapter(this, items, R.layout.simple_radio_item, fromColumn, toId) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                HashMap<String, String> item = items.get(position);
                RadioButton btn = v.findViewById(R.id.radio);
                btn.setText(item.get("title"));
                btn.setChecked(item.containsKey("selected"));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RadioButton v = (RadioButton) view;
                        boolean checked = v.isChecked();
                        // This enforces a single selection. The clicked row, matched by title,
                        // gets "selected" and supplies the mode and uuid, and every other row
                        // loses it. notifyDataSetChanged then redraws the radios from those flags.
                        for (HashMap<String, String> item : items) {
                            if (checked && item.get("title").equals(v.getText())) {
                                item.put("selected", "1");
                                selectedMode = Integer.parseInt(item.get("mode"));
                                selectedUuid = item.get("uuid");
                            } else {
                                item.remove("selected");
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

                // Label rows are tinted with the label's color. Color.parseColor throws
                // IllegalArgumentException if the stored string is not a parsable color. The
                // checked and unchecked states use the same color.
                if (item.get("uuid") != null) {
                    Label label = labelHashMap.get(item.get("uuid"));
                    if (label != null && StringUtils.hasText(label.getColor())) {
                        androidx.core.widget.CompoundButtonCompat.setButtonTintList(btn,
                                new ColorStateList(
                                        new int[][] {
                                                new int[] { android.R.attr.state_checked },
                                                new int[] {}
                                        },
                                        new int[] {
                                                Color.parseColor(label.getColor()),
                                                Color.parseColor(label.getColor())
                                           }));
                        btn.setTextColor(Color.parseColor(label.getColor()));
                    } else {
                        // Used for labels that have no color or are missing from the map.
                        androidx.core.widget.CompoundButtonCompat.setButtonTintList(btn,
                                new ColorStateList(
                                        new int[][]{
                                                new int[]{android.R.attr.state_checked},
                                                new int[]{}
                                        },
                                        new int[]{
                                                androidx.core.content.ContextCompat.getColor(WidgetSettings.this, R.color.textColorSecondary),
                                                androidx.core.content.ContextCompat.getColor(WidgetSettings.this, R.color.textColorSecondary)
                                        }));
                        btn.setTextColor(androidx.core.content.ContextCompat.getColor(WidgetSettings.this, R.color.textColorSecondary));
                    }
                } else {
                    // Fixed-screen rows always use the secondary text color.
                    androidx.core.widget.CompoundButtonCompat.setButtonTintList(btn,
                            new ColorStateList(
                                    new int[][]{
                                            new int[]{android.R.attr.state_checked},
                                            new int[]{}
                                    },
                                    new int[]{
                                            androidx.core.content.ContextCompat.getColor(WidgetSettings.this, R.color.textColorSecondary),
                                            androidx.core.content.ContextCompat.getColor(WidgetSettings.this, R.color.textColorSecondary)
                                    }));
                    btn.setTextColor(androidx.core.content.ContextCompat.getColor(WidgetSettings.this, R.color.textColorSecondary));
                }
                return v;
            }
        };

        settingsList.setAdapter(adapter);

        dialogBuilder.setPositiveButton(getString(R.string.text_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Nothing is saved while the mode is still -1, so the search term is dropped too.
                // The label uuid is kept only for mode 3 and cleared to "" otherwise.
                if (selectedMode > -1) {
                    AppPrefs.setWidgetMode(WidgetSettings.this, mAppWidgetId, selectedMode);
                    String searchTerm = searchText.getText().toString();
                    AppPrefs.setWidgetSearchMode(WidgetSettings.this, mAppWidgetId, searchTerm);
                    AppPrefs.setWidgetLabelUuid(WidgetSettings.this,
                            mAppWidgetId, selectedMode == 3 ? selectedUuid : "");
                }
                // WidgetProvider.onReceive ignores the id array and rebuilds every widget, so this
                // refresh reaches all of them.
                Intent intent = new Intent(WidgetSettings.this, WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {mAppWidgetId});
                sendBroadcast(intent);
            }
        });
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The activity has no layout of its own, so closing the dialog by Done, back or an
                // outside tap must end it.
                finish();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}

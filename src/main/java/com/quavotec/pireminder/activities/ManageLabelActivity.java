package com.quavotec.pireminder.activities;

import app.rules.adapter.LabelListAdapter;
import app.support.RuleActions;
import app.touch.LabelTouchCallback;
import app.ui.BaseActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Lists the labels, pinned ones first, each section under a header row; a row is edited, pinned or
 * deleted through LabelListAdapter, and dragged (LabelTouchCallback) to reorder or to move between
 * the sections.
 */
public class ManageLabelActivity extends BaseActivity {

    private final List<Label> labels = new ArrayList<>();
    private LabelListAdapter adapter;

    /**
     * Label saves and pins change the list: it is built again.
     */
    private final BroadcastReceiver labelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadLabels();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_label);
        setTitle(R.string.text_manage_label);
        showHomeUp();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.label_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LabelListAdapter(this, labels);
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(new LabelTouchCallback(adapter)).attachToRecyclerView(recyclerView);

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLabel();
            }
        });
        loadLabels();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("LABEL_ADDED_CLIENT");
        filter.addAction("LABEL_DELETED_CLIENT");
        filter.addAction("LABEL_ACTION_REFRESH");
        registerReceiver(labelReceiver, filter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(labelReceiver);
        super.onStop();
    }

    /**
     * Header rows are labels without a UUID and with id -1; the adapter saves the order of the
     * rows above the "Others" header as pinned.
     */
    private void loadLabels() {
        labels.clear();
        List<Label> sorted = sortLabels(PiReminderApp.labelDao.getLabels(false));
        List<Label> others = new ArrayList<>();
        labels.add(header("Pinned"));
        for (Label label : sorted) {
            if (label.isPinned()) {
                labels.add(label);
            } else {
                others.add(label);
            }
        }
        labels.add(header("Others"));
        labels.addAll(others);
        adapter.notifyDataSetChanged();
    }

    private static Label header(String name) {
        Label header = new Label();
        header.setId(-1L);
        header.setName(name);
        header.setUUId("");
        return header;
    }

    private void addLabel() {
        final Label label = new Label();
        RuleActions.showAddLabelDialog(label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                label.setUUId(UUID.randomUUID().toString());
                label.setServerId(-1L);
                PiReminderApp.labelDao.addLabel(label);
                PiReminderApp.saveLabelAction(ManageLabelActivity.this, label, "SAVE_SERVER");
                loadLabels();
            }
        }, this);
    }

    /**
     * The labels in display order: pinned first, then by their stored order, then by name. A new
     * sorted list; the given one is left as it is.
     */
    public static List<Label> sortLabels(List<Label> labels) {
        List<Label> sorted = new ArrayList<>(labels);
        Collections.sort(sorted, new Comparator<Label>() {
            @Override
            public int compare(Label one, Label two) {
                if (one.isPinned() != two.isPinned()) {
                    return one.isPinned() ? -1 : 1;
                }
                int orderOne = order(one);
                int orderTwo = order(two);
                if (orderOne != orderTwo) {
                    return orderOne < orderTwo ? -1 : 1;
                }
                String nameOne = one.getName() != null ? one.getName() : "";
                String nameTwo = two.getName() != null ? two.getName() : "";
                return nameOne.compareToIgnoreCase(nameTwo);
            }
        });
        return sorted;
    }

    /**
     * A label's "order" attribute; labels without one come last.
     */
    private static int order(Label label) {
        try {
            return Integer.parseInt(label.getAttr("order"));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}

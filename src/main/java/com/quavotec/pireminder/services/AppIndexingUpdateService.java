/*
 * Rebuilds the Firebase app index in one background job: a fixed set of app page links, a link for
 * each non-deleted rule whose event and task both load, and a link per label. All of them are then
 * submitted in a single update call.
 */
package com.quavotec.pireminder.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.support.LinkUtils;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppIndexingUpdateService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {

        // The page links come first, then rules, then labels; the whole list is passed in this
        // order.
        ArrayList<Indexable> indexItems = new ArrayList<>();

        // app pages to index
        indexItems.add(LinkUtils.createPageLink(this, 0));
        indexItems.add(LinkUtils.createPageLink(this, 18));
        indexItems.add(LinkUtils.createPageLink(this, 1));
        indexItems.add(LinkUtils.createPageLink(this, 10));
        indexItems.add(LinkUtils.createPageLink(this, 23));
        indexItems.add(LinkUtils.createPageLink(this, 2));
        indexItems.add(LinkUtils.createPageLink(this, 15));
        indexItems.add(LinkUtils.createPageLink(this, 13));
        indexItems.add(LinkUtils.createPageLink(this, 14));
        indexItems.add(LinkUtils.createPageLink(this, 4));
        indexItems.add(LinkUtils.createPageLink(this, 5));
        indexItems.add(LinkUtils.createPageLink(this, 6));
        indexItems.add(LinkUtils.createPageLink(this, 7));
        indexItems.add(LinkUtils.createPageLink(this, 20));
        indexItems.add(LinkUtils.createPageLink(this, 25));

        HashMap<String, String> params = new HashMap<>();
        // An empty filter map is passed; each returned rule has its event and task reloaded by id
        // before it can be linked.
        List<Rule> ruleList = PiReminderApp.ruleDao.findFilteredSorted(params, true);
        for (Rule rule : ruleList) {
            if (rule.isDeleted()) {
                continue;
            }
            EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
            rule.setEvent(event);
            TaskBase task = PiReminderApp.taskDao.findById(rule.getTask().getId());
            rule.setTask(task);
            // Rules whose event or task cannot be found are left out rather than linked with
            // partial data.
            if (event != null && task != null) {
                indexItems.add(LinkUtils.createRuleLink(this, rule));
            }
        }

        List<Label> labels = PiReminderApp.labelDao.getLabels(false);
        for (Label label : labels) {
            indexItems.add(LinkUtils.createLabelLink(label));
        }

        int s = indexItems.size();
        // The update is sent only when at least one link exists, so an empty array is never
        // submitted.
        if (s > 0) {
            Indexable[] indexables = indexItems.toArray(new Indexable[s]);
            FirebaseAppIndex.getInstance(this).update(indexables);
        }
    }

    public static void enqueueUpdate(Context context) {
        // 91 is this job's id; the intent carries no extras because the job reads everything from
        // the DAOs.
        enqueueWork(context, AppIndexingUpdateService.class, 91, new Intent());
    }
}

/*
 * Builds and refreshes the home-screen widgets. Each widget gets a header whose title comes from
 * its saved mode, label and search term, a list whose rows come from WidgetService, and click
 * targets that open the main screen, the add-rule screen (typed or voice) and per-widget settings.
 * State is shared through AppPrefs, keyed by widget id and written by WidgetSettings. Every
 * broadcast this provider receives goes through onUpdate, so any refresh rebuilds every widget
 * from scratch.
 */
package com.quavotec.pireminder.widget;

import app.support.AppConstants;
import app.support.LinkUtils;
import app.support.AppPrefs;
import app.support.StringUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.activities.MainActivity;

import java.util.HashMap;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive is not called, so every incoming broadcast is treated as a full update.
        // The ids come from the manager for this provider rather than from the intent, so a
        // broadcast naming one widget still rebuilds all of them.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        onUpdate(context, AppWidgetManager.getInstance(context), mgr.getAppWidgetIds(cn));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // We setup the updates pending intent
        for (int i = 0; i < appWidgetIds.length; ++i) {
            // Here we setup the intent which points to the WidgetService which will
            // provide the views for this collection.
            int mAppWidgetId = appWidgetIds[i];
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
            rv.setRemoteAdapter(mAppWidgetId, R.id.widget_list, intent);

            Intent goToHomeIntent = new Intent(context, MainActivity.class);

            // The data URI carries this widget's mode, search term and label, so tapping the icon
            // opens MainActivity on the same view. Because the data differs per widget, the
            // PendingIntents stay distinct even though they share request code 0.
            goToHomeIntent.setData(
                    LinkUtils.getPageUriWithParams(AppPrefs.getWidgetMode(context, mAppWidgetId),
                            AppPrefs.getWidgetSearchMode(context, mAppWidgetId),
                            AppPrefs.getWidgetLabelUuid(context, mAppWidgetId)));
            rv.setOnClickPendingIntent(R.id.icon,
                    PendingIntent.getActivity(context, 0, goToHomeIntent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                    : PendingIntent.FLAG_UPDATE_CURRENT));

            // Here we setup the a pending intent template. Individuals items of a collection
            // cannot setup their own pending intents, instead, the collection as a whole can
            // setup a pending intent template, and the individual items can set a fillInIntent
            // to create unique behavior on an item to item basis.
            Intent toastIntent = new Intent(context, AlarmDialogActivity.class);
            // The template must be mutable on Android 12 and later, or the fill-in intents set by
            // the list rows could not be merged into it and every row click would launch
            // AlarmDialogActivity without row data.
            PendingIntent toastPendingIntent = PendingIntent.getActivity(context, 0,
                    toastIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.widget_list, toastPendingIntent);

            Intent addRuleIntent = new Intent(context, AddRuleActivity.class);
            // Every widget builds an identical intent here, so sharing request code 0 across
            // widgets is harmless.
            addRuleIntent.putExtra("EXTRA_SHOW_KEYBOARD", true);
            rv.setOnClickPendingIntent(R.id.add_rule_btn,
                    PendingIntent.getActivity(context, 0, addRuleIntent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                    : PendingIntent.FLAG_UPDATE_CURRENT));

            Intent voiceIntent = new Intent(context, AddRuleActivity.class);
            // The action makes this intent differ from the add-rule intent above. Both target
            // AddRuleActivity with request code 0, so without it they would resolve to the same
            // PendingIntent, and FLAG_UPDATE_CURRENT would make both buttons launch the same
            // intent.
            voiceIntent.setAction("ACTION_VOICE");
            rv.setOnClickPendingIntent(R.id.add_voice_rule_btn,
                    PendingIntent.getActivity(context, 0, voiceIntent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                    : PendingIntent.FLAG_UPDATE_CURRENT));

            Intent settingsClick = new Intent(context, WidgetSettings.class);
            settingsClick.putExtra("EXTRA_WIDGET_ID", mAppWidgetId);
            // Using the widget id as the request code keeps one PendingIntent per widget. Extras
            // do not count when PendingIntents are compared, so with a shared code every widget
            // would open settings for whichever widget was built last.
            PendingIntent settingsClickPending = PendingIntent.getActivity(context, mAppWidgetId,
                    settingsClick, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.header_title, settingsClickPending);
            rv.setOnClickPendingIntent(R.id.spinner_dropdown, settingsClickPending);

            int widgetMode = AppPrefs.getWidgetMode(context, mAppWidgetId);
            String searchMode = AppPrefs.getWidgetSearchMode(context, mAppWidgetId);
            HashMap<String, String> params = new HashMap<>();
            // A stored -1 means the widget was never configured, so it falls back to mode 18, the
            // same screen WidgetSettings lists second.
            if (widgetMode == -1) {
                widgetMode = 18;
            }
            // Mode 3 screens are titled by label, so the title lookup needs the widget's label
            // uuid in the params.
            if (widgetMode == 3) {
                params.put(AppConstants.LABEL_KEY, AppPrefs.getWidgetLabelUuid(context, mAppWidgetId));
            }
            // When a search term is set it is appended, for example "<screen title>: milk"; an
            // empty term leaves the title bare.
            rv.setTextViewText(R.id.header_title, LinkUtils.getTitleForScreen(context, widgetMode, params) + (StringUtils.hasText(searchMode) ? (": " + searchMode) : ""));

            // Makes the list adapters of all the ids reload through the WidgetService factory, so
            // mode or search changes reach the rows and not only the header.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
            appWidgetManager.updateAppWidget(mAppWidgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}

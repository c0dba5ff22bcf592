/*
 * Supplies the collection widget's RemoteViewsFactory: a WidgetListFactory given the application
 * context, the adapter intent carrying the widget id, and this service.
 */
package com.quavotec.pireminder.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import widgetlist.WidgetListFactory;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory(this.getApplicationContext(), intent, this);
    }
}

// Stand-in for the Google Analytics measurement class that app/analytics/AnalyticsProxy wraps
// (com.google.android.gms.internal.measurement.zzdf of an old play-services-measurement; the served 21.3.0 holds a
// different class under that name). It keeps everything in memory: a log of the events (the most recent 500,
// handed to the registered listeners), the user properties and the conditional user properties.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class zzdf {
    /** Receives each logged event. */
    public interface OnEventListener {
        void onEvent(String origin, String name, Bundle params, long timestampInMillis);
    }

    private static final int MAX_USER_PROPERTIES = 25;
    private static final int MAX_LOG = 500;

    private final List<Bundle> eventLog = new ArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();
    private final List<Bundle> conditionalUserProperties = new ArrayList<>();
    private final List<OnEventListener> listeners = new ArrayList<>();
    private boolean dataCollectionEnabled = true;

    /** Sets a user property (a null value removes it); nothing is kept while data collection is off. */
    public void zza(String origin, String name, Object value, boolean setOnDevice) {
        synchronized (this) {
            if (!dataCollectionEnabled || name == null) {
                return;
            }
            if (value == null) {
                userProperties.remove(name);
            } else if (userProperties.containsKey(name) || userProperties.size() < MAX_USER_PROPERTIES) {
                userProperties.put(name, value);
            }
        }
    }

    /** Logs an event and hands it to the listeners; nothing is logged while data collection is off. */
    public void zza(String origin, String name, Bundle params) {
        long now = System.currentTimeMillis();
        Bundle copy = params != null ? new Bundle(params) : new Bundle();
        List<OnEventListener> toNotify;
        synchronized (this) {
            if (!dataCollectionEnabled) {
                return;
            }
            Bundle entry = new Bundle();
            entry.putString("origin", origin);
            entry.putString("name", name);
            entry.putBundle("params", copy);
            entry.putLong("timestamp", now);
            eventLog.add(entry);
            if (eventLog.size() > MAX_LOG) {
                eventLog.remove(0);
            }
            toNotify = new ArrayList<>(listeners);
        }
        for (OnEventListener listener : toNotify) {
            listener.onEvent(origin, name, copy, now);
        }
    }

    /** The conditional user properties with the given origin and name (null matches any). */
    public synchronized List<Bundle> zza(String origin, String name) {
        List<Bundle> found = new ArrayList<>();
        for (Bundle property : conditionalUserProperties) {
            if ((origin == null || origin.equals(property.getString("origin")))
                    && (name == null || name.equals(property.getString("name")))) {
                found.add(new Bundle(property));
            }
        }
        return found;
    }

    /** How many user properties can be set. */
    public int zza(String origin) {
        return MAX_USER_PROPERTIES;
    }

    /** The user properties whose names start with the prefix; names starting with "_" only when asked for. */
    public synchronized Map<String, Object> zza(String origin, String prefix, boolean includeInternal) {
        Map<String, Object> found = new HashMap<>();
        for (Map.Entry<String, Object> e : userProperties.entrySet()) {
            String key = e.getKey();
            if ((prefix == null || key.startsWith(prefix)) && (includeInternal || !key.startsWith("_"))) {
                found.put(key, e.getValue());
            }
        }
        return found;
    }

    /** Removes the conditional user properties with this name. */
    public synchronized void zzb(String origin, String name, Bundle clearEventParams) {
        Iterator<Bundle> it = conditionalUserProperties.iterator();
        while (it.hasNext()) {
            if (name != null && name.equals(it.next().getString("name"))) {
                it.remove();
            }
        }
    }

    public synchronized void zza(OnEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Keeps a conditional user property (a bundle with at least a "name"), replacing one of the same name. */
    public synchronized void zza(Bundle conditionalUserProperty) {
        String name = conditionalUserProperty.getString("name");
        if (name == null || !dataCollectionEnabled) {
            return;
        }
        zzb(conditionalUserProperty.getString("origin"), name, null);
        conditionalUserProperties.add(new Bundle(conditionalUserProperty));
    }

    public synchronized void zza(boolean enabled) {
        dataCollectionEnabled = enabled;
    }
}

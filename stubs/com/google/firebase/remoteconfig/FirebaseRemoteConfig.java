// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase:firebase-config, not served by any
// registry here). It reads the in-app defaults from the given XML resource (<defaultsMap><entry><key/><value/>
// </entry></defaultsMap>) through the application's Resources and answers the getters from them. With no Remote
// Config service to reach, fetch() completes with nothing new, so activate() has nothing to activate.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    /** The instance of the running application (the default Firebase app's). */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            Map<String, String> read = readDefaults(currentApplication().getResources(), resourceId);
            synchronized (this) {
                defaults.clear();
                defaults.putAll(read);
            }
            return Tasks.forResult(null);
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            return Tasks.forException(new IllegalArgumentException("cannot read defaults resource " + resourceId, e));
        }
    }

    /** Nothing is fetched: no Remote Config service is reachable, so the values stay the defaults. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        if (minimumFetchIntervalInSeconds < 0) {
            return Tasks.forException(new IllegalArgumentException("negative fetch interval"));
        }
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values active; since fetch() brings none, nothing changes (false). */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public boolean getBoolean(String key) {
        String value = getValue(key);
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        return v.equals("1") || v.equals("true") || v.equals("t") || v.equals("yes") || v.equals("y")
                || v.equals("on");
    }

    public long getLong(String key) {
        String value = getValue(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getString(String key) {
        String value = getValue(key);
        return value != null ? value : "";
    }

    private synchronized String getValue(String key) {
        return defaults.get(key);
    }

    private static Map<String, String> readDefaults(Resources resources, int resourceId)
            throws XmlPullParserException, IOException {
        Map<String, String> read = new HashMap<>();
        XmlResourceParser parser = resources.getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key, value != null ? value : "");
                    }
                    tag = null;
                }
            }
        } finally {
            parser.close();
        }
        return read;
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
        throw new IllegalStateException("no running application");
    }
}

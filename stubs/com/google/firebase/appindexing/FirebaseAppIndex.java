// Stand-in for Firebase App Indexing's FirebaseAppIndex (com.google.firebase:firebase-appindexing, not served by any
// registry here): the app's on-device index, kept in memory by URL for the life of the process.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
    private static FirebaseAppIndex instance;

    private final Map<String, Indexable> index = new LinkedHashMap<>();

    private FirebaseAppIndex() {
    }

    public static synchronized FirebaseAppIndex getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAppIndex();
        }
        return instance;
    }

    /** Adds the items, replacing any kept under the same URL. */
    public Task<Void> update(Indexable... indexables) {
        synchronized (index) {
            for (Indexable indexable : indexables) {
                if (!(indexable instanceof Indexable.Item)) {
                    return Tasks.forException(new IllegalArgumentException("not built by Indexable.Builder"));
                }
            }
            for (Indexable indexable : indexables) {
                index.put(((Indexable.Item) indexable).getUrl(), indexable);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> remove(String... urls) {
        synchronized (index) {
            for (String url : urls) {
                index.remove(url);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeAll() {
        synchronized (index) {
            index.clear();
        }
        return Tasks.forResult(null);
    }
}

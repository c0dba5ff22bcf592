// Stand-in for Firebase App Indexing's FirebaseUserActions (com.google.firebase:firebase-appindexing, not served by any
// registry here): records the user's actions in memory, the ones started and not yet ended, and a log of the ended
// ones (the most recent 100).
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static final int MAX_LOG = 100;
    private static FirebaseUserActions instance;

    private final List<Action> started = new ArrayList<>();
    private final List<Action> ended = new ArrayList<>();

    private FirebaseUserActions() {
    }

    public static synchronized FirebaseUserActions getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseUserActions();
        }
        return instance;
    }

    public synchronized Task<Void> start(Action action) {
        if (action == null) {
            return Tasks.forException(new IllegalArgumentException("no action"));
        }
        started.add(action);
        return Tasks.forResult(null);
    }

    /** Ends an action started before; ending one that was never started fails. */
    public synchronized Task<Void> end(Action action) {
        if (action == null || !started.remove(action)) {
            return Tasks.forException(new IllegalStateException("action was not started: " + action));
        }
        ended.add(action);
        if (ended.size() > MAX_LOG) {
            ended.remove(0);
        }
        return Tasks.forResult(null);
    }
}

/*
 * Stand-in for Firebase App Indexing's FirebaseUserActions (see FirebaseAppIndex): the actions the
 * user has under way, kept in memory; ending one that was not started fails.
 */
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();
    private final List<Action> started = new ArrayList<>();

    public static synchronized FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> start(Action action) {
        started.add(action);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        if (!started.remove(action)) {
            return Tasks.forException(new IllegalStateException("action was not started"));
        }
        return Tasks.forResult(null);
    }
}

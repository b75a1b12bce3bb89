/*
 * Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing, which Maven Central
 * does not serve), with only the members the app calls: the on-device index of the app's pages is
 * kept in memory by url.
 */
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();
    private final Map<String, Indexable> index = new LinkedHashMap<>();

    public static synchronized FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            index.put(indexable.url, indexable);
        }
        return Tasks.forResult(null);
    }
}

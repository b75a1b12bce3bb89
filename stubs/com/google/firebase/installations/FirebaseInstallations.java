package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase Installations, which no registry serves here: the installation id is made
 * on this device, once, and kept in the app's own preferences, so it stays the same until the app
 * data is cleared. Only the members the app calls.
 */
public class FirebaseInstallations {
    private static final String PREFS = "firebase_installations";
    private static final String KEY_ID = "fid";
    private static FirebaseInstallations instance;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<String> getId() {
        FirebaseApp app;
        try {
            app = FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id;
        synchronized (this) {
            id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
        }
        return Tasks.forResult(id);
    }
}

/*
 * Stand-in for Firebase App Indexing's Action (see FirebaseAppIndex): what the user does with a
 * page of the app, e.g. views it.
 */
package com.google.firebase.appindexing;

public class Action {
    final String type;
    final String name;
    final String url;

    public Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }
}

/*
 * Stand-in for Firebase App Indexing's Indexable (see FirebaseAppIndex): a page of the app, its name
 * and url.
 */
package com.google.firebase.appindexing;

public class Indexable {
    final String name;
    final String url;

    public Indexable(String name, String url) {
        this.name = name;
        this.url = url;
    }
}

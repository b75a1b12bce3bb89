/*
 * Stand-in for Firebase App Indexing's Indexables (see FirebaseAppIndex): builds the index entry of
 * a document.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class Indexables {
    private Indexables() {
    }

    public static DigitalDocumentBuilder digitalDocumentBuilder() {
        return new DigitalDocumentBuilder();
    }

    public static final class DigitalDocumentBuilder {
        private String name;
        private String url;

        public DigitalDocumentBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public DigitalDocumentBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * A null name or url passes here; the library's build() rejects either missing.
         */
        public Indexable build() {
            return new Indexable(name, url);
        }
    }
}

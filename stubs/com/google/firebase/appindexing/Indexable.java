// Stand-in for Firebase App Indexing's Indexable (com.google.firebase:firebase-appindexing, not served by any registry
// here): an item of the app's on-device index (name, URL, description, image, properties) and its builders.
package com.google.firebase.appindexing;

import com.google.firebase.appindexing.builders.IndexableBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public interface Indexable {

    /**
     * The library's Indexable.Builder also has a Builder(String type) constructor, but here every
     * item built is typed "Thing".
     */
    final class Builder extends IndexableBuilder<Builder> {
        public Builder() {
            super("Thing");
        }
    }

    interface Metadata {
        final class Builder {
            private boolean worksOffline;

            public Builder setWorksOffline(boolean worksOffline) {
                this.worksOffline = worksOffline;
                return this;
            }

            public boolean worksOffline() {
                return worksOffline;
            }
        }
    }

    /** What a builder makes; FirebaseAppIndex keeps these by URL. */
    final class Item implements Indexable {
        final String type;
        final String name;
        final String url;
        final String description;
        final String image;
        final boolean worksOffline;
        final Map<String, Object> properties;

        public Item(String type, String name, String url, String description, String image, boolean worksOffline,
                    Map<String, Object> properties) {
            this.type = type;
            this.name = name;
            this.url = url;
            this.description = description;
            this.image = image;
            this.worksOffline = worksOffline;
            this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        }

        String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return type + "{name=" + name + ", url=" + url + ", description=" + description + ", image=" + image
                    + ", worksOffline=" + worksOffline + ", properties=" + properties.keySet() + "}";
        }
    }
}

// Stand-in for Firebase App Indexing's builders.IndexableBuilder (com.google.firebase:firebase-appindexing, not served
// by any registry here): collects an item's name, URL, description, image, metadata and properties.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class IndexableBuilder<T extends IndexableBuilder<?>> {
    private final String type;
    private String name;
    private String url;
    private String description;
    private String image;
    private boolean worksOffline;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected IndexableBuilder(String type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setUrl(String url) {
        this.url = url;
        return self();
    }

    public T setDescription(String description) {
        this.description = description;
        return self();
    }

    public T setImage(String image) {
        this.image = image;
        return self();
    }

    public T setMetadata(Indexable.Metadata.Builder metadataBuilder) {
        this.worksOffline = metadataBuilder.worksOffline();
        return self();
    }

    public T put(String key, long... values) {
        properties.put(key, Arrays.copyOf(values, values.length));
        return self();
    }

    /** An item needs a name (which may be empty, as the library's null check allows) and a URL. */
    public final Indexable build() {
        if (name == null) {
            throw new IllegalStateException("an indexable needs a name");
        }
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("an indexable needs a URL");
        }
        return new Indexable.Item(type, name, url, description, image, worksOffline, properties);
    }
}

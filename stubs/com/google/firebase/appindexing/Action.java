// Stand-in for Firebase App Indexing's Action (com.google.firebase:firebase-appindexing, not served by any registry
// here): a user action (its type, and the name and URL of the object acted on) and its builders.
package com.google.firebase.appindexing;

public interface Action {

    final class Builder {
        private final String type;
        private String objectName;
        private String objectUrl;
        private boolean upload = true;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(String name, String url) {
            this.objectName = name;
            this.objectUrl = url;
            return this;
        }

        public Builder setMetadata(Metadata.Builder metadataBuilder) {
            this.upload = metadataBuilder.upload;
            return this;
        }

        /** An action needs the object's name and URL. */
        public Action build() {
            if (objectName == null || objectUrl == null) {
                throw new IllegalStateException("an action needs an object name and URL");
            }
            return new Item(type, objectName, objectUrl, upload);
        }
    }

    interface Metadata {
        final class Builder {
            boolean upload = true;

            public Builder setUpload(boolean upload) {
                this.upload = upload;
                return this;
            }
        }
    }

    /** What the builder makes; equal when type, object and upload flag are. */
    final class Item implements Action {
        final String type;
        final String objectName;
        final String objectUrl;
        final boolean upload;

        Item(String type, String objectName, String objectUrl, boolean upload) {
            this.type = type;
            this.objectName = objectName;
            this.objectUrl = objectUrl;
            this.upload = upload;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Item)) {
                return false;
            }
            Item o = (Item) other;
            return type.equals(o.type) && objectName.equals(o.objectName) && objectUrl.equals(o.objectUrl)
                    && upload == o.upload;
        }

        @Override
        public int hashCode() {
            return (type.hashCode() * 31 + objectName.hashCode()) * 31 + objectUrl.hashCode();
        }

        @Override
        public String toString() {
            return type + "{" + objectName + ", " + objectUrl + "}";
        }
    }
}

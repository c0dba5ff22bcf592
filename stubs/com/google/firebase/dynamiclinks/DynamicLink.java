// Stand-in for Firebase Dynamic Links' DynamicLink (com.google.firebase:firebase-dynamic-links, not served by any
// registry here): builds the long form of a dynamic link on the given domain prefix, carrying the deep link, the
// Android package and the social preview (title, description, image) as query parameters. No link-shortening
// service is reachable, so buildShortDynamicLink answers with that long link.
package com.google.firebase.dynamiclinks;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private SocialMetaTagParameters socialMetaTagParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        private Uri buildLongLink() {
            if (link == null) {
                throw new IllegalArgumentException("a dynamic link needs a deep link");
            }
            if (domainUriPrefix == null || !domainUriPrefix.startsWith("https://")) {
                throw new IllegalArgumentException("a dynamic link needs an https domain prefix");
            }
            Uri.Builder b = Uri.parse(domainUriPrefix).buildUpon().path("/");
            b.appendQueryParameter("link", link.toString());
            if (androidParameters != null && androidParameters.packageName != null) {
                b.appendQueryParameter("apn", androidParameters.packageName);
            }
            if (socialMetaTagParameters != null) {
                if (socialMetaTagParameters.title != null) {
                    b.appendQueryParameter("st", socialMetaTagParameters.title);
                }
                if (socialMetaTagParameters.description != null) {
                    b.appendQueryParameter("sd", socialMetaTagParameters.description);
                }
                if (socialMetaTagParameters.imageUrl != null) {
                    b.appendQueryParameter("si", socialMetaTagParameters.imageUrl.toString());
                }
            }
            return b.build();
        }

        /** Completes with the long link (there is no shortening service); fails when the link is incomplete. */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            // The suffix argument, which the library uses to choose a short or an unguessable
            // path, is ignored because the returned link is never shortened.
            final Uri longLink;
            try {
                longLink = buildLongLink();
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
            return Tasks.<ShortDynamicLink>forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return longLink;
                }
            });
        }
    }

    public static final class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            private final String packageName;

            /** For the running app's own package. */
            public Builder() {
                this.packageName = currentPackageName();
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }

    private static String currentPackageName() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app instanceof Context ? ((Context) app).getPackageName() : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

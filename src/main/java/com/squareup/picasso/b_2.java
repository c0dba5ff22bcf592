package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

class b_2 extends RequestHandler {
    /**
     * This is the prefix length, 22, which j uses to strip the scheme and folder.
     */
    private static final int d = "file:///android_asset/".length();
    private AssetManager c;
    private final Object b = new Object();

    private final Context a;

    b_2(Context context) {
        this.a = context;
    }

    /**
     * The URI must use the file scheme and have android_asset as its first path segment.
     */
    @Override public boolean c(Request data) {
        Uri uri = data.d;
        return "file".equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override public RequestHandler.Result f(Request request, int networkPolicy) throws IOException {
        // The AssetManager is fetched lazily once, with a second check under the lock so
        // concurrent first calls do not race.
        if (c == null) {
            synchronized (b) {
                if (c == null) {
                    c = a.getAssets();
                }
            }
        }
        yd.s_2 source = yd.l_2.k(c.open(j(request)));
        return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
    }

    static String j(Request request) {
        return request.d.toString().substring(d);
    }
}

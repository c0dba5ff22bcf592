/*
 * A Picasso Action that reports a load outcome to a Target. On success it passes the bitmap and
 * its source to the target's c. On failure it passes the exception and a drawable to the target's
 * a. Nothing is delivered when k() returns null.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

final class a0_2 extends Action<Target> {

    a0_2(Picasso picasso, Target target, Request request, int memoryPolicy, int networkPolicy,
        Drawable placeholderDrawable, String key, Object tag, int errorResId) {
        super(picasso, target, request, memoryPolicy, networkPolicy, errorResId, placeholderDrawable, key, tag, false);
    }

    @Override
    void b(Bitmap result, Picasso.LoadedFrom from) {
        // A missing bitmap at this point is treated as a broken invariant, not a load error.
        if (result == null) {
            throw new AssertionError(
                    String.format("Attempted to complete action with no result!\n%s", this));
        }

        Target target = k();
        if (target != null) {
            target.c(result, from);
            // The check runs after the callback so it catches a target that recycled the bitmap it
            // was given.
            if (result.isRecycled()) {
                throw new IllegalStateException("Target callback must not recycle bitmap!");
            }
        }
    }

    @Override
    void c(Exception e) {
        Target target = k();
        if (target != null) {
            // A nonzero g is resolved through the resources to a drawable; otherwise the drawable
            // field h is passed as is.
            if (g != 0) {
                target.a(e, a.d.getResources().getDrawable(g));
            } else {
                target.a(e, h);
            }
        }
    }
}

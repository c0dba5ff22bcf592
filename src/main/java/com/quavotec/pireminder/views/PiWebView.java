/*
 * A WebView that always reports itself as a text editor, so the input method framework treats it
 * as an editable view that can take soft keyboard input.
 */
package com.quavotec.pireminder.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PiWebView extends WebView {
    public PiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}

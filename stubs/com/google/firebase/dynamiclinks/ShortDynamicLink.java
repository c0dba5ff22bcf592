// Stand-in for Firebase Dynamic Links' ShortDynamicLink (com.google.firebase:firebase-dynamic-links, not served by any
// registry here): the link a DynamicLink.Builder made.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}

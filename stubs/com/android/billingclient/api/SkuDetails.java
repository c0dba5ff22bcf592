// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing, not served by any registry here):
// the older product description, read from JSON; the code reads only its introductory price cycles.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final JSONObject parsed;

    /** Reads {"productId", "type", "price", "introductoryPriceCycles"}. */
    public SkuDetails(String json) throws JSONException {
        parsed = new JSONObject(json);
    }

    /** The number of billing periods the introductory price lasts, 0 when there is none. */
    public int getIntroductoryPriceCycles() {
        return parsed.optInt("introductoryPriceCycles", 0);
    }
}

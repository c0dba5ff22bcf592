// Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing, not served by any registry here):
// a purchase read from JSON. The stand-in client never makes one; only a test builds one and registers it.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final List<String> products;
    private boolean acknowledged;

    /** Reads {"orderId", "purchaseToken", "productIds": [...], "acknowledged"}. */
    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        purchaseToken = o.getString("purchaseToken");
        List<String> ids = new ArrayList<>();
        JSONArray array = o.optJSONArray("productIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        }
        products = Collections.unmodifiableList(ids);
        acknowledged = o.optBoolean("acknowledged", false);
    }

    public List<String> getProducts() {
        return products;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void setAcknowledged() {
        acknowledged = true;
    }
}

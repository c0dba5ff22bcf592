// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (com.android.billingclient:billing, not served by any
// registry here): the acknowledgement callback.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

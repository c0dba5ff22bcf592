// Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient:billing, not served by any
// registry here): the connection callbacks.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

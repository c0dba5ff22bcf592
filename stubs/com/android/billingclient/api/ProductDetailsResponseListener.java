// Stand-in for Google Play Billing's ProductDetailsResponseListener (com.android.billingclient:billing, not served by any
// registry here): the product query callback.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}

package products;

import com.android.billingclient.api.ProductDetailsResponseListener;

/**
 * The answer to BillingManager.queryProductDetailsAsync: onProductDetailsResponse(BillingResult,
 * List<ProductDetails>), handed straight to the billing client.
 */
public interface ProductDetailsListener extends ProductDetailsResponseListener {
}

/*
 * Wraps one BillingClient tied to one activity. The constructor builds the client with this object
 * as its purchases listener and starts the connection; after that the caller may query products
 * and launch purchases. Product lookups go straight to the billing client and answer the caller's
 * ProductDetailsListener. launchPurchase either buys directly or first queries owned subscriptions
 * for the token of the plan being replaced; launchBillingFlow then starts the flow. The outcome
 * comes back through onPurchasesUpdated, which passes on only successful, non-null purchase lists.
 */
package billing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quavotec.pireminder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import products.ProductDetailsListener;

/**
 * Connects to the billing client for one activity. The listener hears onBillingReady once the
 * connection is set up, and onPurchasesUpdated with the purchases a purchase flow completed.
 * Cancelled or failed flows report nothing.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * onBillingReady is heard only after a connection setup that returned OK.
     */
    public interface BillingListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        void onBillingReady();
    }

    /**
     * Hosts the purchase flow and the error toast.
     */
    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The client reports purchase results to this object's onPurchasesUpdated, and
        // enablePendingPurchases lets it accept purchases that are paid later.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup is only logged. onBillingReady is then never called, so the
                // listener cannot tell a failed setup from one still running.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    BillingManager.this.listener.onBillingReady();
                } else {
                    Log.w(TAG, "Billing setup failed: " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is logged, and no reconnect is attempted here.
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    /**
     * Looks up the products of one type ("subs" or "inapp"). The listener always gets a list it
     * may add to.
     */
    public void queryProductDetailsAsync(String productType, List<String> productIds, final ProductDetailsListener detailsListener) {
        // With no ids there is nothing to ask for: the listener gets an OK result and a fresh,
        // empty ArrayList at once, and the billing client is not called.
        if (productIds == null || productIds.isEmpty()) {
            BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
            detailsListener.onProductDetailsResponse(ok, new ArrayList<ProductDetails>());
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Every id is queried with the same product type.
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, detailsListener);
    }

    /**
     * Starts the purchase flow for a product. For a plan change (oldPlanId set) the owned
     * subscription of the old plan is replaced, when one is found.
     */
    public void launchPurchase(final ProductDetails productDetails, final String oldPlanId) {
        // A first purchase replaces nothing, so no old token is needed.
        if (oldPlanId == null) {
            launchBillingFlow(productDetails, null);
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        // Owned subscriptions are looked up to find the one being replaced; the flow starts from
        // this callback once the answer arrives.
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                String oldPurchaseToken = null;
                // A failed query leaves the token null, so the flow still starts, but as a new
                // purchase without replacement.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        // When several owned purchases contain the old plan id, the last one in
                        // the list supplies the token.
                        if (purchase.getProducts().contains(oldPlanId)) {
                            oldPurchaseToken = purchase.getPurchaseToken();
                        }
                    }
                }
                launchBillingFlow(productDetails, oldPurchaseToken);
            }
        });
    }

    private void launchBillingFlow(ProductDetails productDetails, String oldPurchaseToken) {
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        // The first subscription offer is taken. Products without subscription offers, such as
        // one-time products, get no offer token.
        if (offers != null && !offers.isEmpty()) {
            productParams.setOfferToken(offers.get(0).getOfferToken());
        }
        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()));
        // Update parameters are set only when an owned purchase of the old plan was found, which
        // turns the flow into a plan change.
        if (oldPurchaseToken != null) {
            flowParams.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .build());
        }
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams.build());
        // Only a failure to start the flow is handled here; what the user then does arrives
        // through onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Purchase flow not started: " + result.getDebugMessage());
            Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled and failed flows, and OK results with a null list, are logged at debug level
        // and not passed to the listener.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        } else {
            Log.d(TAG, "No purchase: " + billingResult.getDebugMessage());
        }
    }
}

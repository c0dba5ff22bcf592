// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, not served by any registry
// here). It lists the app's catalog as a phone's store would (catalog.txt beside it: products and prices), but no
// store takes a payment, so it answers unpaid: it owns no purchases, and a launched purchase flow ends as cancelled
// (or the product is unavailable); it never reports a purchase. Only a test may replace the products or register
// owned purchases, through the static *ForTesting hooks.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    /**
     * The real library defines more response codes than this stub, such as SERVICE_UNAVAILABLE (2)
     * and FEATURE_NOT_SUPPORTED (-2); this client never returns them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final Object TEST_LOCK = new Object();
    private static final List<ProductDetails> testProducts = new ArrayList<>(catalog());
    private static final Map<String, List<Purchase>> testPurchases = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Marked ready at once, with no service bound, unlike the real client, which becomes ready
        // only after it connects to the Play Store; here setup always reports OK and
        // onBillingServiceDisconnected is never called.
        ready = true;
        final BillingResult result = result(BillingResponseCode.OK, "");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result;
        final List<ProductDetails> found = new ArrayList<>();
        if (!ready) {
            result = result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        } else {
            result = result(BillingResponseCode.OK, "");
            synchronized (TEST_LOCK) {
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    ProductDetails details = findTestProduct(product.getProductId(), product.getProductType());
                    if (details != null) {
                        found.add(details);
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, found);
            }
        });
    }

    /**
     * Answers at once like the real client: OK when the flow would open, after which the listener hears that the
     * user cancelled, since no store is there to take a payment. An unknown product is ITEM_UNAVAILABLE, an owned
     * one ITEM_ALREADY_OWNED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        // The activity is never used, and neither the offer token nor the subscription update
        // params are read, whereas the real client starts the Play purchase screen from the
        // activity with them.
        synchronized (TEST_LOCK) {
            for (BillingFlowParams.ProductDetailsParams productParams : params.getProductDetailsParamsList()) {
                ProductDetails details = productParams.getProductDetails();
                if (findTestProduct(details.getProductId(), details.getProductType()) == null) {
                    return result(BillingResponseCode.ITEM_UNAVAILABLE, "product not available: " + details.getProductId());
                }
                if (isOwned(details.getProductId())) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned: " + details.getProductId());
                }
            }
        }
        final BillingResult cancelled = result(BillingResponseCode.USER_CANCELED, "no store to complete the purchase");
        if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(cancelled, null);
                }
            });
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result;
        final List<Purchase> owned = new ArrayList<>();
        if (!ready) {
            result = result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        } else {
            result = result(BillingResponseCode.OK, "");
            synchronized (TEST_LOCK) {
                List<Purchase> purchases = testPurchases.get(params.getProductType());
                if (purchases != null) {
                    owned.addAll(purchases);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, owned);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        BillingResult answer;
        if (!ready) {
            answer = result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        } else {
            answer = result(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with this token");
            synchronized (TEST_LOCK) {
                for (List<Purchase> purchases : testPurchases.values()) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                            // Acknowledging only sets a flag on the Purchase object a test
                            // registered; the real client sends the acknowledgement to Google
                            // Play, which refunds purchases left unacknowledged.
                            purchase.setAcknowledged();
                            answer = result(BillingResponseCode.OK, "");
                        }
                    }
                }
            }
        }
        final BillingResult result = answer;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    /** Test hook: the products the client will find from now on, in place of the catalog. */
    public static void setProductsForTesting(List<ProductDetails> products) {
        synchronized (TEST_LOCK) {
            testProducts.clear();
            testProducts.addAll(products);
        }
    }

    /** Test hook: the purchases of one product type ("inapp" or "subs") the client reports as owned. */
    public static void setPurchasesForTesting(String productType, List<Purchase> purchases) {
        synchronized (TEST_LOCK) {
            testPurchases.put(productType, new ArrayList<>(purchases));
        }
    }

    /** Test hook: back to the catalog and no purchases. */
    public static void resetForTesting() {
        synchronized (TEST_LOCK) {
            testProducts.clear();
            testProducts.addAll(catalog());
            testPurchases.clear();
        }
    }

    /** The subscriptions of catalog.txt, each with one offer of one pricing phase. */
    private static List<ProductDetails> catalog() {
        List<ProductDetails> products = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalog.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) {
                    continue;
                }
                JSONObject price = new JSONObject().put("formattedPrice", f[2]).put("priceAmountMicros", Long.parseLong(f[3]))
                        .put("priceCurrencyCode", f[4]).put("billingPeriod", f[5]);
                products.add(new ProductDetails(new JSONObject().put("productId", f[0]).put("type", f[1])
                        .put("subscriptionOfferDetails", new JSONArray().put(new JSONObject().put("offerToken", "offer-" + f[0])
                                .put("pricingPhases", new JSONArray().put(price)))).toString()));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalog.txt does not read", e);
        }
        return products;
    }

    private static ProductDetails findTestProduct(String productId, String productType) {
        for (ProductDetails details : testProducts) {
            if (details.getProductId().equals(productId) && details.getProductType().equals(productType)) {
                return details;
            }
        }
        return null;
    }

    private static boolean isOwned(String productId) {
        for (List<Purchase> purchases : testPurchases.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        /**
         * The context is only checked for null, whereas the real client uses it to bind to the
         * Play Store service.
         */
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("a context is required");
            }
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("pending purchases must be enabled");
            }
            return new BillingClient(listener);
        }
    }
}

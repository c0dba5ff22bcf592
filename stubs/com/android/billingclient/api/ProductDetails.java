// Stand-in for Google Play Billing's ProductDetails (com.android.billingclient:billing, not served by any registry
// here): a product read from a JSON description with its one-time offer or its subscription offers and their pricing
// phases. BillingClient builds those of its catalog; a test may build its own.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String originalJson;
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * Reads {"productId", "type" ("inapp" or "subs"), "oneTimePurchaseOfferDetails": {"formattedPrice",
     * "priceAmountMicros", "priceCurrencyCode"}, "subscriptionOfferDetails": [{"offerToken", "pricingPhases":
     * [{"formattedPrice", "priceAmountMicros", "priceCurrencyCode", "billingPeriod"}]}]}.
     */
    public ProductDetails(String json) throws JSONException {
        originalJson = json;
        JSONObject o = new JSONObject(json);
        productId = o.getString("productId");
        productType = o.getString("type");
        JSONObject oneTime = o.optJSONObject("oneTimePurchaseOfferDetails");
        oneTimePurchaseOfferDetails = oneTime != null ? new OneTimePurchaseOfferDetails(oneTime) : null;
        JSONArray offers = o.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            subscriptionOfferDetails = null;
        } else {
            List<SubscriptionOfferDetails> list = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                list.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
            }
            subscriptionOfferDetails = Collections.unmodifiableList(list);
        }
    }

    public String getProductId() {
        return productId;
    }

    /** "inapp" or "subs". */
    public String getProductType() {
        return productType;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProductDetails && originalJson.equals(((ProductDetails) other).originalJson);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "ProductDetails{" + originalJson + "}";
    }

    /** A price as the store shows it (the part a one-time offer and a subscription's pricing phase share). */
    public abstract static class Price {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(JSONObject o) throws JSONException {
            formattedPrice = o.getString("formattedPrice");
            priceAmountMicros = o.getLong("priceAmountMicros");
            priceCurrencyCode = o.getString("priceCurrencyCode");
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject o) throws JSONException {
            super(o);
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject o) throws JSONException {
            offerToken = o.optString("offerToken");
            pricingPhases = new PricingPhases(o.getJSONArray("pricingPhases"));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(JSONArray phases) throws JSONException {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < phases.length(); i++) {
                list.add(new PricingPhase(phases.getJSONObject(i)));
            }
            pricingPhaseList = Collections.unmodifiableList(list);
        }

        /** The phases in order: an introductory phase, when there is one, comes first. */
        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase extends Price {
        private final String billingPeriod;

        PricingPhase(JSONObject o) throws JSONException {
            super(o);
            billingPeriod = o.getString("billingPeriod");
        }

        /** An ISO-8601 period such as "P1M". */
        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}

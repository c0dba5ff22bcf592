// Stand-in for Google Play Billing's QueryPurchasesParams (com.android.billingclient:billing, not served by any
// registry here): the product type whose owned purchases are asked for.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    String getProductType() {
        return productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            if (productType == null) {
                throw new IllegalArgumentException("product type is required");
            }
            return new QueryPurchasesParams(productType);
        }
    }
}

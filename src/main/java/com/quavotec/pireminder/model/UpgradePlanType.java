/*
 * Describes one purchasable variant of an upgrade plan: its price strings and amounts, currency,
 * trial and introductory price, subscription period, status, payment URL and billing library
 * details. It mirrors the pricing part of UpgradePlan without the description, features, image or
 * selection state, and builds the same price-with-period text. Like UpgradePlan, it only stores
 * what its setters are given.
 */
package com.quavotec.pireminder.model;

import app.support.StringUtils;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class UpgradePlanType {

    private String currency;

    private String footerText;
    private String freeTrialPeriod;
    private String introductoryPrice;
    /**
     * Set independently of introductoryPrice; the class never converts between the text and the
     * number.
     */
    private long introductoryPriceAmountMicros;
    private String label;
    private String name;
    private List<UpgradePlanType> planTypes;
    private String price;
    /**
     * Also set independently of price, so the two can disagree if a caller updates only one.
     */
    private long priceAmountMicros;
    private int status;
    private String subscriptionPeriod;

    /**
     * Both billing objects are held as given; none of the methods here reads them.
     */
    private SkuDetails skuDetails;
    private ProductDetails productDetails;

    private String paymentUrl;

    /**
     * Defaults to true for a new instance.
     */
    private boolean editable = true;

    /**
     * Builds text such as "9.99/year" from price "9.99" and period "P1Y". When the period has no
     * word, the price string comes back unchanged.
     */
    public String getPriceWithPeriod() {
        String price = getPrice();
        if (StringUtils.hasText(getSubscriptionPeriodText())) {
            return price + "/" + getSubscriptionPeriodText();
        }
        return price;
    }

    public String getSubscriptionPeriodText() {
        // Guards the switch below, which would throw NullPointerException on a null String.
        if (subscriptionPeriod == null) {
            return "";
        }
        // Only the exact codes for one month and one year get a word. Other durations, such as a
        // week, return an empty string, which getPriceWithPeriod treats as no period.
        switch (getSubscriptionPeriod()) {
            case "P1M":
                return "month";
            case "P1Y":
                return "year";
            default:
                return "";
        }
    }

    public String getCurrency() {
        return currency;
    }

    public String getFooterText() {
        return footerText;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    public long getIntroductoryPriceAmountMicros() {
        return introductoryPriceAmountMicros;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public int getStatus() {
        return status;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public void setFreeTrialPeriod(String freeTrialPeriod) {
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public void setIntroductoryPrice(String introductoryPrice) {
        this.introductoryPrice = introductoryPrice;
    }

    public void setIntroductoryPriceAmountMicros(long introductoryPriceAmountMicros) {
        this.introductoryPriceAmountMicros = introductoryPriceAmountMicros;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }
}

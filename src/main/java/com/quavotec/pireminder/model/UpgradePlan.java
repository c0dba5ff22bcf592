/*
 * Holds everything shown for one upgrade offer: display text, feature list, image, price strings
 * and amounts, an optional trial and introductory price, and the billing library's SkuDetails or
 * ProductDetails for the purchase. A plan can carry a list of UpgradePlanType entries, a selected
 * position and a flag for whether it can be edited. Values arrive only through setters. The only
 * derived output is getPriceWithPeriod, which joins the price string with a word for the
 * subscription period taken from getSubscriptionPeriodText.
 */
package com.quavotec.pireminder.model;

import app.support.StringUtils;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class UpgradePlan {
    private static final long serialVersionUID = 1L;

    private String currency;
    private String description;
    private boolean firstTime;
    /**
     * Stored and returned as the same list reference, so changes a caller makes to the list show
     * through this plan.
     */
    private List<String> features;
    private String footerText;
    private String freeTrialPeriod;
    private String image;
    private String introductoryPrice;
    /**
     * Kept beside introductoryPrice, but nothing in this class derives either value from the
     * other, so callers must set both.
     */
    private long introductoryPriceAmountMicros;
    private String label;
    private String name;
    private List<UpgradePlanType> planTypes;
    private String price;
    private long priceAmountMicros;
    private int status;
    private String subscriptionPeriod;

    /**
     * Either or both billing objects may be set; no setter clears the other, and no method here
     * reads them.
     */
    private SkuDetails skuDetails;
    private ProductDetails productDetails;

    private String paymentUrl;

    /**
     * Starts true, so a new plan counts as editable until setEditable(false) is called.
     */
    private boolean editable = true;


    /**
     * Starts at 0; the setter stores any int as given, with no check against the length of
     * planTypes or any list.
     */
    private int mSelectedPosition = 0;

    /**
     * Returns the bare price unless the period maps to a word. For example, price "4.99" with
     * period "P1M" gives "4.99/month", while "P3M" or a null period gives "4.99".
     */
    public String getPriceWithPeriod() {

        String price = getPrice();
        if (StringUtils.hasText(getSubscriptionPeriodText())) {
            return price + "/" + getSubscriptionPeriodText();
        }
        return price;
    }

    /**
     * Null must be caught before the switch, because switching on a null String throws
     * NullPointerException.
     */
    public String getSubscriptionPeriodText() {
        if (subscriptionPeriod == null) {
            return "";
        }
        // Matching is exact and case-sensitive on the ISO 8601 duration codes for one month and
        // one year; any other code yields an empty string.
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

    public String getDescription() {
        return description;
    }

    public List<String> getFeatures() {
        return features;
    }

    public String getFooterText() {
        return footerText;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public String getImage() {
        return image;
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

    public List<UpgradePlanType> getPlanTypes() {
        return planTypes;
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

    public int getSelectedPosition() {
        return mSelectedPosition;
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

    public boolean isFirstTime() {
        return firstTime;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public void setFirstTime(boolean firstTime) {
        this.firstTime = firstTime;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public void setFreeTrialPeriod(String freeTrialPeriod) {
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public void setImage(String image) {
        this.image = image;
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

    public void setPlanTypes(List<UpgradePlanType> planTypes) {
        this.planTypes = planTypes;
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

    public void setSelectedPosition(int mSelectedPosition) {
        this.mSelectedPosition = mSelectedPosition;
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

package com.mitavio.payment.google;

/**
 * One subscription plan from Remote Config's maram_subscription_available. Currency and selling
 * price are replaced by the store's localized values when they arrive.
 */
public class SubscriptionPlan {
    private String sku;
    private String title;
    private String description;
    private String currency;
    private double sellingPrice;
    private int discountPercentage;

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(double sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    /**
     * Percent off the original price, which the plan card shows struck through.
     */
    public int getDiscountPercentage() {
        return discountPercentage;
    }
}

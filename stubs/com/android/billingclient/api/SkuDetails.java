// Stand-in for the Play Billing client's product details (not served here): a subscription in the
// store's catalogue, put there only by a test (see PlayStore).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    /** For tests, with PlayStore.addTestSkuDetails. */
    public SkuDetails(String sku, String priceCurrencyCode, long priceAmountMicros) {
        this.sku = sku;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}

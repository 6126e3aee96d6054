// Stand-in for the Play Store behind the Play Billing client (not served here): the state of a
// store that sells subscriptions, which only a test fills. Unpaid and with an empty catalogue by
// default.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** The user's purchases and the store's catalogue of subscriptions. */
public final class PlayStore {
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<SkuDetails> catalogue = new ArrayList<>();

    private PlayStore() {
    }

    /** For tests: the user owns this purchase from now on. */
    public static synchronized void addTestPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests: the store sells this subscription from now on. */
    public static synchronized void addTestSkuDetails(SkuDetails skuDetails) {
        catalogue.add(skuDetails);
    }

    /** For tests: no purchases, empty catalogue. */
    public static synchronized void clear() {
        purchases.clear();
        catalogue.clear();
    }

    static synchronized List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }

    static synchronized List<SkuDetails> findSkuDetails(List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue) {
            if (skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        return found;
    }
}

/*
 * Receives the plan list after GIABService fills in store prices.
 */
package com.mitavio.payment.google;

import java.util.ArrayList;

public interface LocalCurrencyListener {
    void onCurrencyUpdate(ArrayList<SubscriptionPlan> plans);
}

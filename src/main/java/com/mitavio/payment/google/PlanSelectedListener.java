/*
 * Tap callback from both plan adapters: the plans list passes true, the nav list false.
 */
package com.mitavio.payment.google;

public interface PlanSelectedListener {
    void onPlanSelected(int position, String sku, boolean isForPlanBuy);
}

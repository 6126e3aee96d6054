package com.mitavio.payment.google;

import java.util.ArrayList;

/**
 * The JSON object of maram_subscription_available: {"plans": [...]}, read with Gson.
 */
public class SubscriptionListWrapper {
    private ArrayList<SubscriptionPlan> plans;

    public ArrayList<SubscriptionPlan> getPlans() {
        return plans;
    }
}

/*
 * Wraps the Play Billing client for subscriptions and reports results to an IABStatusListener. The
 * plan list comes from a remote config JSON string. Its SKUs are copied into a static list, which
 * both the purchase flow and the price lookup query against. checkValidity connects and scans
 * owned subscriptions. launchPurchaseFlow connects, finds the chosen SKU's details and opens the
 * store's purchase screen; the outcome arrives in onPurchasesUpdated, where bought items are
 * acknowledged and reported. getLocalizedPriceAsync copies store currency and price onto a freshly
 * loaded plan list.
 */
package com.mitavio.payment.google;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import de.blinkt.openvpn.Configuration;

import java.util.ArrayList;
import java.util.List;

public class GIABService implements PurchasesUpdatedListener {

    private final Context mContext;
    IABStatusListener listener;
    private Activity mActivity;
    /**
     * Static, so every instance shares it. Each configure call clears it and refills it from the
     * latest plan list, so the last instance built decides which SKUs are queried.
     */
    private static final List<String> subscriptionSkuList = new ArrayList<>();
    /**
     * Replaced on each configure call; it is null when the remote config value cannot be read or
     * parsed.
     */
    private ArrayList<SubscriptionPlan> availableSubscriptionPlans = new ArrayList<>();


    private final BillingClient billingClient;

    public GIABService(Activity context, IABStatusListener listener) {
        this.mActivity = context;
        this.mContext = context;
        this.listener = listener;
        // Built but not connected here. Registering this object as the listener routes purchase
        // results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        configureProductsAndSubscriptionItems(false);
    }

    /**
     * Leaves mActivity unset, so the purchase flow and its toasts, which pass mActivity, need the
     * Activity constructor.
     */
    public GIABService(Context context, IABStatusListener listener) {
        this.mContext = context;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
        configureProductsAndSubscriptionItems(false);
    }

    /**
     * Reloads the plans and rebuilds the shared SKU list. Passing true then rechecks validity,
     * which is how checkValidity runs again after finding no plans.
     */
    private void configureProductsAndSubscriptionItems(boolean isFromCheckValidity) {
        availableSubscriptionPlans = getAvailableSubscriptionPlans();

        if (subscriptionSkuList != null && subscriptionSkuList.size() > 0) {
            subscriptionSkuList.clear();
        }
        if (availableSubscriptionPlans != null && availableSubscriptionPlans.size() > 0) {
            for (SubscriptionPlan plan : availableSubscriptionPlans) {
                subscriptionSkuList.add(plan.getSku());
            }
        }
        if(isFromCheckValidity){
            checkValidity();
        }
    }


    /**
     * When the plan list is empty, it reloads the plans and runs again through configure.
     * Otherwise it connects and, on an OK setup, checks owned subscriptions; other setup codes
     * produce no callback.
     */
    public void checkValidity() {
        if(availableSubscriptionPlans.size()==0){
            configureProductsAndSubscriptionItems(true);
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    handleSubscriptionValidity();

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                checkValidity();
            }
        });
    }

    /**
     * Uses the client's cached purchase query, so it runs only after a successful connection. Any
     * subscription in the PURCHASED state counts, whatever its SKU, and pending ones do not. A
     * found subscription is reported with expiry 0 and auth mode 200.
     */
    private void handleSubscriptionValidity() {
        List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        boolean isPurchased = false;
        if (purchases != null && purchases.size() > 0) {
            for (Purchase purchase: purchases){
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            isPurchased = true;
                            break;
                        }
            }
        }
        if (isPurchased) {
            listener.onValidityFound(new Validity(0, 200));
        } else {
            listener.onValidityExpiryFound();
        }
    }


    /**
     * Connects only when the client already reports ready; otherwise the call does nothing. After
     * setup the flow starts whatever the response code.
     */
    public void launchPurchaseFlow(String selectedSku) {

            if (billingClient.isReady()) {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        launchPlayBilling(selectedSku);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Toast.makeText(mActivity, "Billing is not ready, retrying", Toast.LENGTH_SHORT).show();

                    }
                });
            }

    }

    /**
     * Queries details for every configured SKU and opens the purchase screen for each returned
     * entry whose SKU equals selectedSku, toasting the launch result's debug text. A SKU outside
     * the configured list never matches.
     */
    private void launchPlayBilling(final String selectedSku) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(subscriptionSkuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult result, List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                if (skuDetails.getSku().equals(selectedSku)) {
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    BillingResult responseCode = billingClient.launchBillingFlow(mActivity, billingFlowParams);
                                    Toast.makeText(mActivity, responseCode.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * OK with purchases handles each one. A user cancel only shows a toast. Unsupported billing
     * and all other codes go to onExceptionHappened with the flag false.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(mContext, "Cancelled By User", Toast.LENGTH_SHORT).show();

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            listener.onExceptionHappened("In-App Billing Not Supported on this Device", false);
        } else {

            listener.onExceptionHappened(billingResult.getDebugMessage(), false);
        }
    }


    /**
     * Pending and other states are ignored. The acknowledgement is sent asynchronously and not
     * awaited, so the listener hears of the purchase before the store confirms it.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, getAcknowledgePurchaseResponseListener());
            }

            listener.onValidityFound(getPurchasedValidity(purchase.getSku()));
        }
    }

    /**
     * For a SKU in the loaded plans, expiry is now plus 24*60*60*1000 = 86,400,000 ms, one day.
     * Any other SKU yields null, which handlePurchase passes to the listener unchanged.
     */
    private Validity getPurchasedValidity(String sku) {
        for(SubscriptionPlan plan:availableSubscriptionPlans){
            if(plan.getSku().equals(sku)){
                return new Validity((System.currentTimeMillis() + (24 * 60 * 60 * 1000)), 200);
            }
        }
        return null;
    }

    // Ignores the acknowledgement result
    private AcknowledgePurchaseResponseListener getAcknowledgePurchaseResponseListener() {
        return new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

            }
        };
    }

    /**
     * Maps the remote config JSON with Gson through SubscriptionListWrapper. Any exception during
     * the read or parse is printed and turns into null, so callers see either null or a list.
     */
    public static ArrayList<SubscriptionPlan> getAvailableSubscriptionPlans() {
        try {

            String subscriptionPlans = Configuration.getRemoteConfig().getString("maram_subscription_available");
            return new Gson().fromJson(subscriptionPlans, SubscriptionListWrapper.class).getPlans();

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Loads its own plan list rather than the instance one, and returns without calling the
     * listener when none are available. Prices arrive in micros, so 4,990,000 becomes 4.99.
     */
    public void getLocalizedPriceAsync(LocalCurrencyListener listener) {
        ArrayList<SubscriptionPlan> resultSubscriptionPlans = getAvailableSubscriptionPlans();
        if(billingClient==null || resultSubscriptionPlans==null || resultSubscriptionPlans.size()==0){return;}
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(subscriptionSkuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(), (result, skuDetailsList) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    for(SubscriptionPlan sp: resultSubscriptionPlans){
                        if(sp.getSku().equals(skuDetails.getSku())){
                            sp.setCurrency(skuDetails.getPriceCurrencyCode());
                            sp.setSellingPrice((skuDetails.getPriceAmountMicros())/1000000d);
                        }
                    }
                    // Inside the loop over store entries, so the listener fires once per returned
                    // entry, each time with the whole list, where plans not yet matched still lack
                    // prices.
                    listener.onCurrencyUpdate(resultSubscriptionPlans);
                }
            }
        });
    }
}

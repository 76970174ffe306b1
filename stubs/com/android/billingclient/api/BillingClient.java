package com.android.billingclient.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the billing service, which is not rebuilt here. It has details for every sku asked
 * for, owns no purchase, and answers every launched flow unpaid.
 */
public class BillingClient {

    public static final int BILLING_UNAVAILABLE = 3;

    /**
     * The params of the flow launched last, as the store's purchase screen would show them.
     */
    public BillingFlowParams launched;

    public List<SkuDetails> querySkuDetails(List<String> skus) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            details.add(new SkuDetails(sku));
        }
        return details;
    }

    public List<Purchase> queryPurchases() {
        return new ArrayList<>();
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        launched = params;
        return BILLING_UNAVAILABLE;
    }
}

/*
 * Queries the four plan skus and the owned purchases once, at construction, and launches purchase
 * flows, logging the response code without acting on it.
 */
package com.valtavo.lightvpn.billing;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds what the billing client reports: the purchases owned on this device and the details of
 * each plan's sku. Purchase flows go out through it.
 */
public class BillingData {

    public final BillingClient billingClient = new BillingClient();
    public final MutableLiveData<List<Purchase>> ownedPurchases = new MutableLiveData<>();
    public final MutableLiveData<Map<String, SkuDetails>> skuDetailsMap = new MutableLiveData<>();

    public BillingData() {
        Map<String, SkuDetails> details = new HashMap<>();
        for (SkuDetails detail : billingClient.querySkuDetails(Arrays.asList("vpn1", "vpn2", "vpn3", "vpn4"))) {
            details.put(detail.sku, detail);
        }
        // MutableLiveData.setValue must run on the main thread; SubApp.onCreate, where this is
        // built, runs there.
        skuDetailsMap.setValue(details);
        // Read only here; later changes reach ownedPurchases only when other code sets it.
        ownedPurchases.setValue(billingClient.queryPurchases());
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        int response = billingClient.launchBillingFlow(activity, params);
        Log.d("Billing", "launchBillingFlow response: " + response);
    }
}

package com.android.billingclient.api;

/**
 * Stand-in for the billing library's sku details: the sku they describe.
 */
public class SkuDetails {

    public final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }
}

package com.android.billingclient.api;

/**
 * Stand-in for the billing library's purchase: the sku owned.
 */
public class Purchase {

    public final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }
}

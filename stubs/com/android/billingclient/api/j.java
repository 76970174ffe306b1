package com.android.billingclient.api;

/**
 * Stand-in for the billing library's purchase under the lettered name that this build's code
 * calls: the sku owned.
 */
public class j {

    public final String sku;

    public j(String sku) {
        this.sku = sku;
    }
}

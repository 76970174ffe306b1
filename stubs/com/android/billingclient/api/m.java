package com.android.billingclient.api;

/**
 * Stand-in for the billing library's sku details under the lettered name that this build's code
 * calls: the sku they describe.
 */
public class m {

    public final String sku;

    public m(String sku) {
        this.sku = sku;
    }
}

package com.android.billingclient.api;

/**
 * Stand-in for the billing library's flow params under the lettered names that this build's code
 * calls: the sku details to buy and, when it replaces one, the old sku. g_2.k() gives a builder.
 */
public class g_2 {

    public final m skuDetails;
    public final String oldSku;

    private g_2(m skuDetails, String oldSku) {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
    }

    public static b_2 k() {
        return new b_2();
    }

    public static class b_2 {

        private m skuDetails;
        private String oldSku;

        public b_2 a(m skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public b_2 a(String oldSku) {
            this.oldSku = oldSku;
            return this;
        }

        public g_2 a() {
            return new g_2(skuDetails, oldSku);
        }
    }
}

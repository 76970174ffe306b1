/*
 * Finds a sku by linear scan of a device or server purchase list, treating a null list as empty.
 */
package com.valtavo.lightvpn.billing;

import com.android.billingclient.api.Purchase;
import com.valtavo.lightvpn.account.ServerPurchase;

import java.util.List;

/**
 * Looks up a sku in purchase lists; a list that is still null holds nothing.
 */
public class BillingHelper {

    public static boolean isSkuOnServer(List<ServerPurchase> purchases, String sku) {
        // Any server record for the sku counts, including one flagged usedByOtherAccount.
        return getServerPurchaseForSku(purchases, sku) != null;
    }

    public static boolean isSkuOnDevice(List<Purchase> purchases, String sku) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Comparing from the sku argument means an entry with a null sku simply doesn't
                // match, while a null argument throws.
                if (sku.equals(purchase.sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static ServerPurchase getServerPurchaseForSku(List<ServerPurchase> purchases, String sku) {
        if (purchases != null) {
            for (ServerPurchase purchase : purchases) {
                if (sku.equals(purchase.sku)) {
                    return purchase;
                }
            }
        }
        return null;
    }
}

package com.valtavo.lightvpn.account;

/**
 * A purchase as the account backend records it.
 */
public class ServerPurchase {

    public String sku;
    public boolean usedByOtherAccount;
}

package com.valtavo.lightvpn.account;

/**
 * One of the account's subscription states as the backend records it.
 */
public class SubscriptionStatus {

    public String sku;
    public boolean active;
}

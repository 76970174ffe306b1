/*
 * Turns a plan choice among the SKUs vpn1 to vpn4 into either a Google Play purchase request or a
 * message. Each selectVpn method checks which SKUs the device owns, then either posts the chosen
 * SKU to messageEvent or calls startPurchase with an optional SKU to replace. startPurchase
 * compares device and server ownership and asks canReplaceSku whether the old SKU may be swapped.
 * It then posts the built BillingFlowParams to purchaseFlowEvent for the UI to launch. The
 * LiveData fields are shared with the rest of the app and read with getValue at call time, so they
 * hold whatever was loaded last.
 */
package com.valtavo.lightvpn.viewmodel;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.valtavo.lightvpn.SubApp;
import com.valtavo.lightvpn.account.ServerPurchase;
import com.valtavo.lightvpn.billing.BillingHelper;

import java.util.List;
import java.util.Map;

public class SubscriptionViewModel extends AndroidViewModel {

    /**
     * Device purchases and SKU details come from the application's billing data holder; this model
     * only reads them.
     */
    private MutableLiveData<List<Purchase>> ownedPurchases;
    private MutableLiveData<Map<String, SkuDetails>> skuDetailsMap;
    /**
     * Server purchases as published by the account repository; the value may still be null if
     * nothing has loaded yet.
     */
    private LiveData<List<ServerPurchase>> serverPurchases;

    /**
     * postValue hands each value to the main thread, where SingleLiveEvent delivers it once to one
     * observer. If two posts happen before that dispatch, only the later value is kept.
     */
    public SingleLiveEvent<BillingFlowParams> purchaseFlowEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<String> messageEvent = new SingleLiveEvent<>();

    public SubscriptionViewModel(Application application) {
        super(application);

        // Unless the application class is SubApp, this cast fails.
        SubApp subApp = (SubApp) application;

        ownedPurchases = subApp.getBillingData().ownedPurchases;
        skuDetailsMap = subApp.getBillingData().skuDetailsMap;
        serverPurchases = subApp.getAccountRepository().getServerPurchases();
    }

    /**
     * Only the case where neither the device nor the server owns sku leads to a purchase. The
     * other three ownership combinations log and return without posting anything.
     */
    private void startPurchase(String sku, String replacementSku) {
        SkuDetails skuDetail = null;

        boolean isSkuOnServer = BillingHelper.isSkuOnServer(serverPurchases.getValue(), sku);
        boolean isSkuOnDevice = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), sku);

        Log.d("Billing", sku + " - isSkuOnServer: " + isSkuOnServer + ", isSkuOnDevice: " + isSkuOnDevice);

        if(isSkuOnDevice && isSkuOnServer) {
            Log.e("Billing", "" +
                "You cannot buy a SKU that is already owned: " + sku +
                "This is an error in the application trying to use Google Play Billing.");
        } else if (isSkuOnDevice && !isSkuOnServer) {
            // The Google Play Billing Library APIs indicate that
            // this SKU is already owned, but the purchase token is not
            // registered with the server. There might be an issue registering
            // the purchase token.
            Log.e("Billing",
                    "The Google Play Billing Library APIs indicate that" +
                            "this SKU is already owned, but the purchase token is not registered with the server. " +
                            "There might be an issue registering the purchase token.");
        } else if (!isSkuOnDevice && isSkuOnServer) {
            Log.w("Billing", "" +
                    "WHOA! The server says that the user already owns this item: $sku. " +
                    "This could be from another Google account. " +
                    "You should warn the user that they are trying to buy something from Google Play " +
                    "that they might already have access to from another purchase, possibly from a different Google account on another device." +
                    "\nYou can choose to block this purchase.\n" +
                    "If you are able to cancel the existing subscription on the server, " +
                    "you should allow the user to subscribe with Google Play, " +
                    "and then cancel the subscription after this new subscription is complete. " +
                    "This will allow the user to seamlessly transition their payment method from an existing payment method " +
                    "to this Google Play account.");
        } else {

            boolean canReplace = canReplaceSku(serverPurchases.getValue(), ownedPurchases.getValue(), replacementSku);
            // An old SKU that cannot be replaced is dropped rather than stopping the purchase, so
            // the flow becomes a plain new purchase.
            replacementSku = canReplace ? replacementSku : null;

            // If the SKU details have not loaded yet, skuDetail stays null and the error branch
            // below runs.
            if(skuDetailsMap.getValue() != null) {
                skuDetail = skuDetailsMap.getValue().get(sku);
            }

            if(skuDetail == null) {
                Log.e("Billing", "Could not find SkuDetails to make purchase.");
            } else {
                BillingFlowParams.Builder purchaseFactory = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetail);
                // The old SKU is set only when it differs from the SKU being bought, so a request
                // never replaces a SKU with itself.
                if(replacementSku != null &&
                        !replacementSku.equals(sku)) {
                    purchaseFactory.setOldSku(replacementSku);
                }

                BillingFlowParams params = purchaseFactory.build();
                // Uses postValue rather than setValue, so this can be called from any thread.
                purchaseFlowEvent.postValue(params);
            }
        }
    }

    /**
     * Returns true only when the replacement SKU is owned on both the device and the server, and
     * its server record is not flagged usedByOtherAccount. A null replacement returns false at
     * once. Example: vpn1 owned on the device but missing from the server gives false, so
     * startPurchase buys the new SKU with no old one.
     */
    private boolean canReplaceSku(List<ServerPurchase> serverPurchases,
            List<Purchase> devicePurchases, final String replacementSku) {

        boolean canReplace = false;
        if (replacementSku == null)
            return false;

        boolean isSkuOnServer = BillingHelper.isSkuOnServer(serverPurchases, replacementSku);
        boolean isSkuOnDevice = BillingHelper.isSkuOnDevice(devicePurchases, replacementSku);

        if (!isSkuOnDevice) {
            Log.e("Billing", "" +
                    "You cannot replace a SKU that is NOT already owned: " + replacementSku +
                    "This is an error in the application trying to use Google Play Billing.");
        } else if (!isSkuOnServer) {
            // We do not allow replacing a SKU if it is not already owned on the
            // server in case the old SKU is already owned by another account.
            // Refuse to allow this subscription to be purchased. The user should
            // just buy this SKU instead.

            // Note that this prevents the application from allowing the user from replacing
            // purchases with accounts other than what is on this device's Gmail account.
            // You can implement different logic here.
            // For example, if the server recognizes that the new SKU
            // is a replacement for another SKU, you might allow the purchase to continue.

            Log.i("Billing",
                    "Refusing to replace the old SKU because it is not registered with the server. " +
                    "Instead just buy the new SKU as an original purchase. " +
                    "The old SKU might already be owned by a different app account, " +
                    "and we should not transfer the subscription without user permission.");
        } else {
            // A null record still allows the replacement, because only a found record flagged
            // usedByOtherAccount blocks it.
            ServerPurchase purchase = BillingHelper.getServerPurchaseForSku(serverPurchases, replacementSku);

            // You must consider whether to allow transferring subscriptions
            // between different account holders on your server.
            // This application does not allow transferring between accounts.
            if(purchase != null && purchase.usedByOtherAccount) {
                Log.i("Billing", "The old subscription is used by a different app account. " +
                        "However, it was paid for by the same Google account that is on this device.");
            } else {
                canReplace = true;
            }
        }

        return canReplace;
    }

    // Buys vpn1, replacing an owned plan where allowed, or reports that it is already owned.
    public void selectVpn1() {

        // Each flag asks whether the device currently holds that SKU; server ownership is checked
        // later, inside startPurchase.
        final boolean hasBasic = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn1");
        final boolean hasPremium = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn2");
        final boolean hasPremium3 = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn3");
        final boolean hasPremium4 = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn4");

        Log.d("Billing", "hasBasic: " + hasBasic + ", hasPremium: " + hasPremium + ", hasPremium3: " + hasPremium3 + ", hasPremium4: " + hasPremium4);
        // Owning all four plans, or only vpn1, posts "vpn1" as a message. Otherwise the first
        // owned plan among vpn2, vpn3 and vpn4 becomes the replacement, so owning vpn3 and vpn4
        // gives startPurchase("vpn1", "vpn3"). Owning vpn1 plus another plan falls through to a
        // purchase with no replacement, which startPurchase then logs as already owned.
        if (hasBasic && hasPremium && hasPremium3 && hasPremium4 || (hasBasic && !hasPremium && !hasPremium3 && !hasPremium4)) {
            messageEvent.postValue("vpn1");
            return;
        } else if (!hasBasic && hasPremium) {
            startPurchase("vpn1", "vpn2");
        } else if (!hasBasic && hasPremium3) {
            startPurchase("vpn1", "vpn3");
        } else if (!hasBasic && hasPremium4) {
            startPurchase("vpn1", "vpn4");
        } else {
            startPurchase("vpn1", null);
        }
    }

    // Buys vpn2, replacing an owned plan where allowed, or reports that it is already owned.
    public void selectVpn2() {

        final boolean hasBasic = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn1");
        final boolean hasPremium = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn2");
        final boolean hasPremium3 = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn3");
        final boolean hasPremium4 = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn4");

        Log.d("Billing", "hasBasic: " + hasBasic + ", hasPremium: " + hasPremium + ", hasPremium3: " + hasPremium3 + ", hasPremium4: " + hasPremium4);
        // Owning all four plans, or only vpn2, posts "vpn2". If only vpn1 is owned, it is
        // replaced. Otherwise, when vpn2 is not owned, vpn3 and then vpn4 are tried as the
        // replacement. Example: owning vpn1 and vpn3 skips the vpn1 branch and gives
        // startPurchase("vpn2", "vpn3").
        if (hasBasic && hasPremium && hasPremium3 && hasPremium4 || (!hasBasic && hasPremium && !hasPremium3 && !hasPremium4)) {
            messageEvent.postValue("vpn2");
            return;
        } else if (hasBasic && !hasPremium && !hasPremium3 && !hasPremium4) {
            startPurchase("vpn2", "vpn1");
        } else if (!hasPremium && hasPremium3) {
            startPurchase("vpn2", "vpn3");
        } else if (!hasPremium && hasPremium4) {
            startPurchase("vpn2", "vpn4");
        } else {
            startPurchase("vpn2", null);
        }
    }

    // Buys vpn3, replacing an owned plan where allowed, or reports that it is already owned.
    public void selectVpn3() {

        final boolean hasBasic = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn1");
        final boolean hasPremium = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn2");
        final boolean hasPremium3 = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn3");
        final boolean hasPremium4 = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn4");

        Log.d("Billing", "hasBasic: " + hasBasic + ", hasPremium: " + hasPremium + ", hasPremium3: " + hasPremium3 + ", hasPremium4: " + hasPremium4);
        // Owning all four plans, or only vpn3, posts "vpn3". vpn1 alone or vpn2 alone is replaced.
        // vpn4 is replaced whenever vpn3 is not owned, so owning vpn1 and vpn4 gives
        // startPurchase("vpn3", "vpn4"). Owning vpn1 and vpn2 together falls to a purchase with no
        // replacement.
        if (hasBasic && hasPremium && hasPremium3 && hasPremium4 || (!hasBasic && !hasPremium && hasPremium3 && !hasPremium4)) {
            messageEvent.postValue("vpn3");
            return;
        } else if (hasBasic && !hasPremium && !hasPremium3 && !hasPremium4) {
            startPurchase("vpn3", "vpn1");
        } else if (!hasBasic && hasPremium && !hasPremium3 && !hasPremium4) {
            startPurchase("vpn3", "vpn2");
        } else if (!hasPremium3 && hasPremium4) {
            startPurchase("vpn3", "vpn4");
        } else {
            startPurchase("vpn3", null);
        }
    }

    // Buys vpn4, replacing an owned plan where allowed, or reports that it is already owned.
    public void selectVpn4() {

        final boolean hasBasic = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn1");
        final boolean hasPremium = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn2");
        final boolean hasPremium3 = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn3");
        final boolean hasPremium4 = BillingHelper.isSkuOnDevice(ownedPurchases.getValue(), "vpn4");

        Log.d("Billing", "hasBasic: " + hasBasic + ", hasPremium: " + hasPremium + ", hasPremium3: " + hasPremium3 + ", hasPremium4: " + hasPremium4);
        // Owning all four plans, or only vpn4, posts "vpn4". A replacement is chosen only when
        // exactly one of vpn1, vpn2 or vpn3 is owned. Any other mix, such as vpn2 with vpn3, buys
        // vpn4 with no replacement.
        if (hasBasic && hasPremium && hasPremium3 && hasPremium4 || (!hasBasic && !hasPremium && !hasPremium3 && hasPremium4)) {
            messageEvent.postValue("vpn4");
            return;
        } else if (hasBasic && !hasPremium && !hasPremium3 && !hasPremium4) {
            startPurchase("vpn4", "vpn1");
        } else if (!hasBasic && hasPremium && !hasPremium3 && !hasPremium4) {
            startPurchase("vpn4", "vpn2");
        } else if (!hasBasic && !hasPremium && hasPremium3 && !hasPremium4) {
            startPurchase("vpn4", "vpn3");
        } else {
            startPurchase("vpn4", null);
        }
    }
}

/*
 * Reads the signed-in user's records under their uid and posts them to LiveData, and writes the
 * token and preferences there. Each public read or write first asks FirebaseAuth for the current
 * user and records that uid in servedUid; signed out, reads post null or empty values and writes
 * are dropped. Between beginSync and endSync, writes collect in syncWrites and go to the database
 * in one updateChildren call; otherwise each write goes out at once.
 */
package com.valtavo.lightvpn.data.network.firebase;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.valtavo.lightvpn.account.ServerPurchase;
import com.valtavo.lightvpn.account.SubscriptionStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the signed-in user's record at the account backend, kept under the user's uid,
 * and posts what it reads to its LiveData. Signed out, it writes nothing.
 */
public class FirebaseDataSource {

    private final FirebaseDatabase database = FirebaseDatabase.getInstance();

    /**
     * Every value is set with postValue, so callers may run on a background thread; two posts
     * before the main thread runs deliver only the later one.
     */
    private final MutableLiveData<SubscriptionStatus> subscriptionStatus = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loginState = new MutableLiveData<>();
    private final MutableLiveData<SubscriptionStatus> pendingPurchase = new MutableLiveData<>();
    private final MutableLiveData<SubscriptionStatus> renewalStatus = new MutableLiveData<>();
    private final MutableLiveData<SubscriptionStatus> trialStatus = new MutableLiveData<>();
    private final MutableLiveData<List<ServerPurchase>> serverPurchases = new MutableLiveData<>();

    // The account served last, whose token notifyLogout removes.
    private String servedUid;
    // Writes by path, held from beginSync until endSync; null outside a sync.
    private Map<String, Object> syncWrites;

    public LiveData<SubscriptionStatus> getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public LiveData<Boolean> getLoginState() {
        return loginState;
    }

    public LiveData<SubscriptionStatus> getPendingPurchase() {
        return pendingPurchase;
    }

    public LiveData<SubscriptionStatus> getRenewalStatus() {
        return renewalStatus;
    }

    public LiveData<SubscriptionStatus> getTrialStatus() {
        return trialStatus;
    }

    public LiveData<List<ServerPurchase>> getServerPurchases() {
        return serverPurchases;
    }

    /**
     * Signed out, this posts false and four nulls, since read returns null for a null uid.
     */
    public void refreshStatus() {
        String uid = signedInUid();
        loginState.postValue(uid != null);
        subscriptionStatus.postValue(readStatus(uid, "status"));
        pendingPurchase.postValue(readStatus(uid, "pending"));
        renewalStatus.postValue(readStatus(uid, "renewal"));
        trialStatus.postValue(readStatus(uid, "trial"));
    }

    /**
     * Posts the account's purchases, an empty list when it has none.
     */
    public void fetchAccount() {
        List<ServerPurchase> purchases = new ArrayList<>();
        // The purchases node is expected to be a list of maps; signed out or with no node, an
        // empty list is posted rather than null.
        List<?> records = (List<?>) read(signedInUid(), "purchases");
        if (records != null) {
            for (Object item : records) {
                Map<?, ?> record = (Map<?, ?>) item;
                ServerPurchase purchase = new ServerPurchase();
                purchase.sku = (String) record.get("sku");
                // A missing or non-Boolean flag reads as false.
                purchase.usedByOtherAccount = Boolean.TRUE.equals(record.get("usedByOtherAccount"));
                purchases.add(purchase);
            }
        }
        serverPurchases.postValue(purchases);
    }

    public void saveToken(String token) {
        String uid = signedInUid();
        if (uid != null) {
            write(uid + "/token", token);
        }
    }

    public void savePreference(String key, String value) {
        String uid = signedInUid();
        if (uid != null) {
            write(uid + "/preferences/" + key, value);
        }
    }

    /**
     * Clears the token of the account the last signedInUid call saw, so it must run before any
     * call that reads a newly signed-in user; after such a call servedUid names the new account
     * and its token would be removed instead.
     */
    public void notifyLogout() {
        if (servedUid != null) {
            write(servedUid + "/token", null);
            servedUid = null;
        }
        // Posted even when no account had been served.
        loginState.postValue(false);
    }

    /**
     * A second beginSync before endSync drops the writes collected so far.
     */
    public void beginSync() {
        syncWrites = new HashMap<>();
    }

    /**
     * The writes made since beginSync reach the backend together.
     */
    public void endSync() {
        // The keys are full paths such as uid/token, so under the root reference each write lands
        // where an immediate write would.
        database.getReference("").updateChildren(syncWrites);
        syncWrites = null;
    }

    private String signedInUid() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        // Every read or write that resolves the user also updates servedUid, the value
        // notifyLogout depends on.
        servedUid = user.getUid();
        return servedUid;
    }

    private Object read(String uid, String key) {
        return uid == null ? null : database.getReference(uid + "/" + key).getValue();
    }

    private SubscriptionStatus readStatus(String uid, String key) {
        // The node must be a map with sku and active; a missing active reads as false.
        Map<?, ?> record = (Map<?, ?>) read(uid, key);
        if (record == null) {
            return null;
        }
        SubscriptionStatus status = new SubscriptionStatus();
        status.sku = (String) record.get("sku");
        status.active = Boolean.TRUE.equals(record.get("active"));
        return status;
    }

    private void write(String path, Object value) {
        // Within a sync a later write to the same path replaces the earlier one, and a null value
        // is kept so that on flush it removes the node.
        if (syncWrites != null) {
            syncWrites.put(path, value);
        } else {
            database.getReference(path).setValue(value);
        }
    }
}

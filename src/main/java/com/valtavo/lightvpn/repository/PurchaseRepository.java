/*
 * Gives the app one shared entry point to the account, subscription and purchase data kept by a
 * FirebaseDataSource. Reads hand back the data source's LiveData straight away, and the refresh
 * and fetch calls also run on the caller's thread. Token, preference, logout and sync calls are
 * instead queued on the executor. Each of those tasks holds the class lock, so these writes never
 * overlap one another, even on a multi-threaded executor. The first getInstance call fixes both
 * the executor and the data source for the rest of the process.
 */
package com.valtavo.lightvpn.repository;

import androidx.lifecycle.LiveData;

import com.valtavo.lightvpn.AppExecutors;
import com.valtavo.lightvpn.account.ServerPurchase;
import com.valtavo.lightvpn.account.SubscriptionStatus;
import com.valtavo.lightvpn.data.network.firebase.FirebaseDataSource;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Passes calls on to the {@link FirebaseDataSource}; writes run on the executor.
 */

public class PurchaseRepository {

    /**
     * Volatile so that a thread skipping the lock in getInstance still sees a fully built instance
     * rather than a partly constructed one.
     */
    private static volatile PurchaseRepository instance;
    private FirebaseDataSource dataSource;
    private Executor executor;

    private PurchaseRepository(Executor executor, FirebaseDataSource dataSource) {
        this.executor = executor;
        this.dataSource = dataSource;
    }

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner check stops two racing first callers from each building one. The arguments of any
     * later call are ignored.
     */
    public static PurchaseRepository getInstance(AppExecutors appExecutors, FirebaseDataSource dataSource) {
        if (instance == null) {
            synchronized (PurchaseRepository.class){
                if (instance == null)
                    instance = new PurchaseRepository(appExecutors.executor, dataSource);
            }
        }

        return instance;
    }

    public LiveData<SubscriptionStatus> getSubscriptionStatus() {
        return dataSource.getSubscriptionStatus();
    }

    public void saveToken(final String token) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This is the same class lock that getInstance uses, so this write is serialized
                // with every other queued write in this class.
                synchronized (PurchaseRepository.class){
                    dataSource.saveToken(token);
                }
            }
        });
    }

    public void savePreference(final String key, final String value) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PurchaseRepository.class){
                    dataSource.savePreference(key, value);
                }
            }
        });
    }

    public LiveData<Boolean> getLoginState() {
        return dataSource.getLoginState();
    }

    public LiveData<SubscriptionStatus> getPendingPurchase() {
        return dataSource.getPendingPurchase();
    }

    public LiveData<SubscriptionStatus> getRenewalStatus() {
        return dataSource.getRenewalStatus();
    }

    public LiveData<SubscriptionStatus> getTrialStatus() {
        return dataSource.getTrialStatus();
    }

    public LiveData<List<ServerPurchase>> getServerPurchases() {
        return dataSource.getServerPurchases();
    }

    /**
     * Runs synchronously on the calling thread, unlike the queued writes below.
     */
    public void refreshStatus() {
        dataSource.refreshStatus();
    }

    public void fetchAccount() {
        dataSource.fetchAccount();
    }

    public void fetchPurchases() {
        dataSource.fetchAccount();
    }

    public void fetchSubscriptions() {
        dataSource.fetchAccount();
    }

    public void notifyLogout() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PurchaseRepository.class){
                    dataSource.notifyLogout();
                }
            }
        });
    }

    /**
     * beginSync and endSync are queued as separate tasks, so work submitted between the two calls
     * can run between them; their relative order is whatever the executor gives.
     */
    public void beginSync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PurchaseRepository.class){
                    dataSource.beginSync();
                }
            }
        });
    }

    public void endSync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PurchaseRepository.class){
                    dataSource.endSync();
                }
            }
        });
    }
}

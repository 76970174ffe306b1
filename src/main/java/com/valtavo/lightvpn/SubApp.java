/*
 * Builds the process's purchase repository, over a FirebaseDataSource and the shared single-thread
 * executor, and the BillingData at startup, and hands both to the activity through getters.
 */
package com.valtavo.lightvpn;

import android.app.Application;

import com.valtavo.lightvpn.billing.BillingData;
import com.valtavo.lightvpn.data.network.firebase.FirebaseDataSource;
import com.valtavo.lightvpn.repository.PurchaseRepository;

public class SubApp extends Application {

    /**
     * One for the process, like the repository that keeps the first executor it is given.
     */
    static final AppExecutors appExecutors = new AppExecutors();

    private PurchaseRepository accountRepository;
    private BillingData billingData;

    @Override
    public void onCreate() {
        super.onCreate();

        accountRepository = PurchaseRepository.getInstance(appExecutors, new FirebaseDataSource());
        billingData = new BillingData();
    }

    public PurchaseRepository getAccountRepository() {
        return accountRepository;
    }

    public BillingData getBillingData() {
        return billingData;
    }
}

/*
 * Takes the account repository from the application object, starts account and status refreshes
 * when created, and forwards preference and messaging-token writes to the repository.
 */
package com.valtavo.lightvpn.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valtavo.lightvpn.SubApp;
import com.valtavo.lightvpn.repository.PurchaseRepository;

public class MessagingViewModel extends AndroidViewModel {

    private PurchaseRepository accountRepository;

    public MessagingViewModel(Application application) {
        super(application);

        // Unless the application class is SubApp, this cast throws ClassCastException.
        SubApp subApp = (SubApp) application;
        accountRepository = subApp.getAccountRepository();

        accountRepository.fetchAccount();
        accountRepository.getServerPurchases();
        accountRepository.refreshStatus();
        accountRepository.fetchSubscriptions();
    }

    public void saveValue(String key, String value) {
        accountRepository.savePreference(key, value);
    }

    private void registerToken(String token) {
        accountRepository.saveToken(token);
    }

    /**
     * Queues beginSync, then the token save when a token exists, then endSync, in that order, on
     * the repository executor. getToken may return null before a token has been issued.
     */
    public void syncMessagingToken() {
        accountRepository.beginSync();

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();

        String token = instanceId.getToken();
        if(token != null) {
            registerToken(token);
        }

        accountRepository.endSync();
    }
}

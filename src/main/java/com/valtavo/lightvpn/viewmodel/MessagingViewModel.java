package com.valtavo.lightvpn.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valtavo.lightvpn.SubApp;
import com.valtavo.lightvpn.account.AccountRepository;

public class MessagingViewModel extends AndroidViewModel {

    private AccountRepository accountRepository;

    /**
     * Every construction starts an account fetch and refreshes user and subscriptions. The
     * getServerPurchases result is not kept.
     */
    public MessagingViewModel(Application application) {
        super(application);

        SubApp subApp = (SubApp) application;
        accountRepository = subApp.getAccountRepository();

        accountRepository.fetchAccount();
        accountRepository.getServerPurchases();
        accountRepository.refreshUser();
        accountRepository.refreshSubscriptions();
    }

    public void saveValue(String key, String value) {
        accountRepository.saveValue(key, value);
    }

    private void registerToken(String token) {
        accountRepository.registerToken(token);
    }

    /**
     * A null token skips registration, but endSync still runs after beginSync.
     */
    public void syncMessagingToken() {
        accountRepository.beginSync();

        FirebaseInstanceId instanceId = FirebaseInstanceId.j();

        String token = instanceId.b();
        if(token != null) {
            registerToken(token);
        }

        accountRepository.endSync();
    }
}

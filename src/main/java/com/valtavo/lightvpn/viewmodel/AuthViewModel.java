package com.valtavo.lightvpn.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class AuthViewModel extends ViewModel {

    public MutableLiveData<FirebaseUser> currentUser = new MutableLiveData<>();
    public SingleLiveEvent<Void> logoutEvent = new SingleLiveEvent<>();

    public AuthViewModel() {
        refreshUser();
    }

    public void refreshUser() {

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser newUser = auth.getCurrentUser();

        // Fires only when both the new and the stored user exist and their uids differ.
        // Moving to or from no user does not fire it.
        if(newUser != null
                && currentUser.getValue() != null
                && !newUser.getUid().equals(currentUser.getValue().getUid())) {
            logoutEvent.call();
        }

        currentUser.postValue(newUser);
    }
}

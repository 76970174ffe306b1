package com.valtavo.lightvpn.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.z;

public class AuthViewModel extends ViewModel {

    public MutableLiveData<z> currentUser = new MutableLiveData<>();
    public SingleLiveEvent<Void> logoutEvent = new SingleLiveEvent<>();

    public AuthViewModel() {
        refreshUser();
    }

    public void refreshUser() {

        FirebaseAuth auth = FirebaseAuth.getInstance();
        z newUser = auth.a();

        // Fires only when both the new and the stored user exist and their v() values differ.
        // Moving to or from no user does not fire it.
        if(newUser != null
                && currentUser.getValue() != null
                && !newUser.v().equals(currentUser.getValue().v())) {
            logoutEvent.call();
        }

        currentUser.postValue(newUser);
    }
}

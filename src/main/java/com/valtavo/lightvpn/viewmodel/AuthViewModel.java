package com.valtavo.lightvpn.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.r;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.z;

public class AuthViewModel extends ViewModel {

    public r<z> currentUser = new r<>();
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
                && currentUser.a() != null
                && !newUser.v().equals(currentUser.a().v())) {
            logoutEvent.call();
        }

        currentUser.a(newUser);
    }
}

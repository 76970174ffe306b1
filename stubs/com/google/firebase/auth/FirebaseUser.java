package com.google.firebase.auth;

/**
 * Stand-in for the sign-in service's user and its uid.
 */
public class FirebaseUser {

    private final String uid;

    public FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}

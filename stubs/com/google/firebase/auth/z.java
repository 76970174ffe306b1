package com.google.firebase.auth;

/**
 * Stand-in for the sign-in service's user under the lettered name that this build's code calls;
 * v() is its uid.
 */
public class z {

    private final String uid;

    public z(String uid) {
        this.uid = uid;
    }

    public String v() {
        return uid;
    }
}

package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for the instance-ID service: one instance, with this install's token, made
 * once on the first call.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}

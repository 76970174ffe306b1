package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for the instance-ID service: j() is the instance and b() this install's token, made
 * once on the first call.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId j() {
        return instance;
    }

    public synchronized String b() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}

package com.google.firebase.auth;

/**
 * Stand-in for the sign-in service, which is not rebuilt here: it holds this process's signed-in
 * user, none at first. Only a test's own call signs a user in or out.
 */
public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser user;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * The signed-in user, or null when signed out.
     */
    public FirebaseUser getCurrentUser() {
        return user;
    }

    public void signIn(String uid) {
        user = new FirebaseUser(uid);
    }

    public void signOut() {
        user = null;
    }
}

// Stand-in for Firebase Auth, which no registry serves: anonymous sign-in on this device.
package com.google.firebase.auth;

/** A signed-in user. */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    /** The user's id. */
    public String getUid() {
        return uid;
    }
}

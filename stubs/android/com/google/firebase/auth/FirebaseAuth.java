// Stand-in for Firebase Auth, which no registry serves: anonymous sign-in on this device.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Signs the user in anonymously: the first sign-in of the process generates the uid. */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null before sign-in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Anonymous sign-in; it always succeeds. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            // Kept only in memory; the real FirebaseAuth persists the user across restarts.
            currentUser = new FirebaseUser(UUID.randomUUID().toString());
        }
        return Tasks.forResult(new AuthResult() {
        });
    }
}

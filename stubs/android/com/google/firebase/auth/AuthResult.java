// Stand-in for Firebase Auth, which no registry serves: anonymous sign-in on this device.
package com.google.firebase.auth;

/** The outcome of a successful sign-in. */
public interface AuthResult {
}

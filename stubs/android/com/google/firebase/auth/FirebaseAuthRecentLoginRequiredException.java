// Stand-in for Firebase Authentication (not served here): a sensitive change long after the last sign-in.
package com.google.firebase.auth;

public final class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String message) {
        super(message);
    }
}

// Stand-in for Firebase Authentication (not served here): no such account, or another account than the signed-in one.
package com.google.firebase.auth;

public final class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}

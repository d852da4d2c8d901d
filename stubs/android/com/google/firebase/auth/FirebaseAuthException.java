// Stand-in for Firebase Authentication (not served here): the base of its errors.
package com.google.firebase.auth;

public class FirebaseAuthException extends com.google.firebase.FirebaseException {
    public FirebaseAuthException(String message) {
        super(message);
    }
}

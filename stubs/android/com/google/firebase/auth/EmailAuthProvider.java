// Stand-in for Firebase Authentication (not served here): e-mail/password credentials.
package com.google.firebase.auth;

public final class EmailAuthProvider {
    private EmailAuthProvider() {}

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", email, password, null);
    }
}

// Stand-in for Firebase Authentication (not served here): an e-mail/password or Google ID-token credential.
package com.google.firebase.auth;

public final class AuthCredential {
    final String provider;
    final String email;
    final String password;
    final String idToken;

    AuthCredential(String provider, String email, String password, String idToken) {
        this.provider = provider;
        this.email = email;
        this.password = password;
        this.idToken = idToken;
    }
}

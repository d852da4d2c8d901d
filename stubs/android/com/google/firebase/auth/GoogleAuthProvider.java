// Stand-in for Firebase Authentication (not served here): credentials from a Google ID token.
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {}

    /** The ID token comes from the Google account provider; the access token is not used. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", null, null, idToken);
    }
}

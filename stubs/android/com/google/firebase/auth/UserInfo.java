// Stand-in for Firebase Authentication (not served here): one provider entry of an account.
package com.google.firebase.auth;

public interface UserInfo {
    /** "firebase", "password" or "google.com". */
    String getProviderId();
}

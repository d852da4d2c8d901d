// Stand-in for Firebase Authentication (not served here): one account of the in-process registry.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account: uid, e-mail, password (null for Google-only accounts), display name, photo and the
 * linked providers ("password", "google.com"). Its ID token is JWT-shaped and unsigned
 * (the chat-server replacement reads it): {"alg":"none","typ":"JWT"} . claims . (empty), base64url without padding.
 */
public final class FirebaseUser {
    /** Firebase asks for a sign-in this recent before password, e-mail and deletion changes. */
    private static final long RECENT_LOGIN_MS = 5 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    final String uid;
    final String email;
    String password;
    String displayName;
    Uri photoUrl;
    final List<String> providers = new ArrayList<>();
    String signInProvider;
    long lastSignIn;

    FirebaseUser(String email, String password, String displayName, Uri photoUrl, String provider) {
        this.uid = newUid();
        this.email = email;
        this.password = password;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        providers.add(provider);
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /** As in Firebase: a "firebase" entry, then one per linked provider. */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(() -> "firebase");
        for (String p : providers) data.add(() -> p);
        return data;
    }

    /**
     * forceRefresh is ignored, so every call builds a new token with a new iat and exp. Firebase
     * instead returns its cached token until it nears expiry, unless a refresh is forced.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (!exists()) return Tasks.forException(FirebaseAuth.noUser());
        long now = System.currentTimeMillis() / 1000;
        try {
            // These claims carry no iss, aud or auth_time fields, which Firebase puts in its ID
            // tokens.
            JSONObject claims = new JSONObject()
                    .put("sub", uid)
                    .put("user_id", uid)
                    .put("email", email)
                    .put("firebase", new JSONObject().put("sign_in_provider", signInProvider));
            if (displayName != null) claims.put("name", displayName);
            if (photoUrl != null) claims.put("picture", photoUrl.toString());
            claims.put("iat", now).put("exp", now + 3600);
            return Tasks.forResult(new GetTokenResult(
                    base64url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64url(claims.toString()) + "."));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** No mail leaves this process. */
    public Task<Void> sendEmailVerification() {
        return exists() ? Tasks.forResult(null) : Tasks.forException(FirebaseAuth.noUser());
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        try {
            if (FirebaseAuth.getInstance().account(credential) != this) {
                return Tasks.forException(new FirebaseAuthInvalidUserException(
                        "The supplied credentials do not correspond to the previously signed in user."));
            }
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        lastSignIn = System.currentTimeMillis();
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        FirebaseAuth.requireNotEmpty(newPassword);
        FirebaseAuthException problem = sensitiveChangeProblem();
        if (problem == null && newPassword.length() < 6) problem = FirebaseAuth.weakPassword();
        if (problem != null) return Tasks.forException(problem);
        password = newPassword;
        if (!providers.contains("password")) providers.add("password");
        return Tasks.forResult(null);
    }

    /** The change waits for the link in a mail to the new address, which never arrives here. */
    public Task<Void> verifyBeforeUpdateEmail(String newEmail) {
        FirebaseAuth.requireNotEmpty(newEmail);
        String key = FirebaseAuth.key(newEmail);
        if (!FirebaseAuth.isEmail(key)) return Tasks.forException(FirebaseAuth.badEmail());
        FirebaseAuthException problem = sensitiveChangeProblem();
        if (problem == null && FirebaseAuth.ACCOUNTS.containsKey(key)) {
            problem = FirebaseAuth.emailTaken();
        }
        return problem == null ? Tasks.forResult(null) : Tasks.forException(problem);
    }

    public Task<Void> delete() {
        FirebaseAuthException problem = sensitiveChangeProblem();
        if (problem != null) return Tasks.forException(problem);
        FirebaseAuth.getInstance().deleted(this);
        return Tasks.forResult(null);
    }

    private FirebaseAuthException sensitiveChangeProblem() {
        if (!exists()) return FirebaseAuth.noUser();
        if (System.currentTimeMillis() - lastSignIn > RECENT_LOGIN_MS) {
            return new FirebaseAuthRecentLoginRequiredException("This operation is sensitive and requires recent"
                    + " authentication. Log in again before retrying this request.");
        }
        return null;
    }

    private boolean exists() {
        return FirebaseAuth.ACCOUNTS.get(email) == this;
    }

    private static String base64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String newUid() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(28);
        for (int i = 0; i < 28; i++) sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return sb.toString();
    }
}

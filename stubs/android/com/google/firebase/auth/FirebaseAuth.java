// Stand-in for Firebase Authentication (not served here): accounts live in this process.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

/**
 * One instance per process. Accounts are kept in a static registry keyed by lower-cased e-mail, so
 * several users can be created and signed in one after the other in one JVM. Every result is an
 * already completed {@link Task}; failures carry the exception Firebase would report.
 */
public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    static final Map<String, FirebaseUser> ACCOUNTS = new ConcurrentHashMap<>();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser current;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {}

    /**
     * This stub needs no FirebaseApp, while Firebase's getInstance throws IllegalStateException
     * when the default FirebaseApp has not been initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    /** As in Firebase, the listener hears the current state at once, then every sign-in and sign-out (on the main thread). */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        requireNotEmpty(email);
        requireNotEmpty(password);
        try {
            return signedIn(checkPassword(email, password), "password");
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        requireNotEmpty(email);
        requireNotEmpty(password);
        String key = key(email);
        synchronized (ACCOUNTS) {
            if (!isEmail(key)) return Tasks.forException(badEmail());
            if (ACCOUNTS.containsKey(key)) return Tasks.forException(emailTaken());
            if (password.length() < 6) return Tasks.forException(weakPassword());
            FirebaseUser user = new FirebaseUser(key, password, null, null, "password");
            ACCOUNTS.put(key, user);
            return signedIn(user, "password");
        }
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            return signedIn(account(credential), credential.provider);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    /** No mail leaves this process: the request only succeeds or fails as Firebase would. */
    public Task<Void> sendPasswordResetEmail(String email) {
        requireNotEmpty(email);
        String key = key(email);
        if (!isEmail(key)) return Tasks.forException(badEmail());
        if (!ACCOUNTS.containsKey(key)) return Tasks.forException(noUser());
        return Tasks.forResult(null);
    }

    public void signOut() {
        boolean changed = current != null;
        current = null;
        if (changed) notifyListeners();
    }

    // ── shared with FirebaseUser ──────────────────────────────────────────

    /** The account a credential proves; a Google credential finds or creates its google.com account. */
    FirebaseUser account(AuthCredential credential) throws FirebaseAuthException {
        if ("google.com".equals(credential.provider)) return googleAccount(credential.idToken);
        requireNotEmpty(credential.email);
        requireNotEmpty(credential.password);
        return checkPassword(credential.email, credential.password);
    }

    private FirebaseUser checkPassword(String email, String password) throws FirebaseAuthException {
        String key = key(email);
        if (!isEmail(key)) throw badEmail();
        FirebaseUser user = ACCOUNTS.get(key);
        if (user == null) throw noUser();
        if (user.password == null || !user.password.equals(password)) {
            throw new FirebaseAuthInvalidCredentialsException(
                    "The password is invalid or the user does not have a password.");
        }
        return user;
    }

    void deleted(FirebaseUser user) {
        ACCOUNTS.remove(user.email, user);
        if (current == user) signOut();
    }

    static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    static FirebaseAuthInvalidCredentialsException badEmail() {
        return new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
    }

    static FirebaseAuthUserCollisionException emailTaken() {
        return new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
    }

    static FirebaseAuthWeakPasswordException weakPassword() {
        return new FirebaseAuthWeakPasswordException(
                "The given password is invalid. [ Password should be at least 6 characters ]");
    }

    static FirebaseAuthInvalidUserException noUser() {
        return new FirebaseAuthInvalidUserException(
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    static void requireNotEmpty(String s) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
    }

    // ── internals ─────────────────────────────────────────────────────────

    /** The Google ID token (from the Google account provider) names the account by its e-mail. */
    private static FirebaseUser googleAccount(String idToken) throws FirebaseAuthException {
        JSONObject claims = null;
        try {
            String[] parts = idToken.split("\\.");
            // Only the payload segment is decoded and read. The token's signature, issuer and
            // expiry are not checked, while Firebase verifies a Google ID token on its servers
            // before it signs anyone in.
            byte[] raw = Base64.getUrlDecoder().decode(parts[1]);
            claims = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (RuntimeException | org.json.JSONException ignored) {
            // handled below
        }
        String email = claims == null ? null : claims.optString("email", null);
        if (email == null || !isEmail(key(email))) {
            throw new FirebaseAuthInvalidCredentialsException(
                    "The supplied auth credential is malformed or has expired.");
        }
        String name = claims.optString("name", null);
        String picture = claims.optString("picture", null);
        synchronized (ACCOUNTS) {
            FirebaseUser user = ACCOUNTS.get(key(email));
            if (user == null) {
                user = new FirebaseUser(key(email), null, name, picture == null ? null : Uri.parse(picture), "google.com");
                ACCOUNTS.put(user.email, user);
            } else {
                // Google is a trusted provider for its address: it is linked to the existing account.
                if (!user.providers.contains("google.com")) user.providers.add("google.com");
                if (user.displayName == null) user.displayName = name;
                if (user.photoUrl == null && picture != null) user.photoUrl = Uri.parse(picture);
            }
            return user;
        }
    }

    private Task<AuthResult> signedIn(FirebaseUser user, String provider) {
        user.signInProvider = provider;
        user.lastSignIn = System.currentTimeMillis();
        current = user;
        notifyListeners();
        return Tasks.forResult(new AuthResult() {});
    }

    private void notifyListeners() {
        for (AuthStateListener l : new ArrayList<>(listeners)) post(l);
    }

    private void post(AuthStateListener l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onAuthStateChanged(this));
    }
}

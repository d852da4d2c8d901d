// Stand-in for the Google account provider (a sign-in service): one fixed Google account on this "device".
package com.google.android.gms.auth.standin;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached by androidx.credentials' CredentialManager through the manifest meta-data
 * "androidx.credentials.CREDENTIAL_PROVIDER_KEY" (see {@link GoogleAccountProviderHolder}). It answers a
 * {@link GetSignInWithGoogleOption} at once, as if the user picked the only account on the device:
 * a Google ID token credential whose token is JWT-shaped and unsigned ({"alg":"none"}), carrying
 * iss, aud (the server client id), sub, email, email_verified, name, iat and exp.
 */
public final class GoogleAccountProvider implements CredentialProvider {
    public static final String EMAIL = "someone@gmail.example";
    public static final String NAME = "Someone Example";
    private static final String GOOGLE_ID = "109876543210987654321";

    public GoogleAccountProvider(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                String token = idToken(((GetSignInWithGoogleOption) option).getServerClientId());
                Bundle data = new GoogleIdTokenCredential.Builder()
                        .setId(EMAIL).setIdToken(token).setDisplayName(NAME).build().getData();
                CustomCredential credential =
                        new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("no Google sign-in option in the request")));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("the Google account stand-in stores nothing")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    private static String idToken(String audience) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", audience)
                    .put("sub", GOOGLE_ID)
                    .put("email", EMAIL)
                    .put("email_verified", true)
                    .put("name", NAME)
                    .put("iat", now)
                    .put("exp", now + 3600);
            // Google's own ID tokens carry an RS256 signature and a key id in the header. Here the
            // third segment is empty, so only a check that skips signature verification accepts
            // this token.
            return base64url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64url(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}

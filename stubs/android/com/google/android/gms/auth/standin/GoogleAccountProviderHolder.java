// Stand-in for the Google account provider (a sign-in service): the manifest entry that names it to androidx.credentials.
package com.google.android.gms.auth.standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Never started. Its manifest entry carries the meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY"
 * = {@link GoogleAccountProvider}, which is how CredentialManager finds a provider library.
 */
public final class GoogleAccountProviderHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

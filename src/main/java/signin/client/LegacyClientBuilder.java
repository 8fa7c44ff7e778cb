/*
 * Client builder for the Play services Api whose buildClient never returns a client: it requires
 * non-null requested options and then throws, so null options and non-null options both end in an
 * exception.
 */
package signin.client;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.ClientSettings;

final class LegacyClientBuilder extends Api.AbstractClientBuilder {
    /**
     * Checks the options and always fails.
     */
    @Override
    public final Api.Client buildClient(
            Context context,
            Looper looper,
            ClientSettings settings,
            Object requestedOptions,
            GoogleApiClient.ConnectionCallbacks callbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        Preconditions.checkNotNull(requestedOptions);
        // Throwing the null literal raises a NullPointerException here, which is what callers get
        // whenever the options passed the check.
        throw null;
    }
}

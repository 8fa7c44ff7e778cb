/*
 * Creates a SignInClientImpl for the Play services Api machinery, passing on the caller's context,
 * looper, client settings, connection callbacks and failure listener.
 */
package signin.client;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

/**
 * Builds clients for the sign in API.
 */
final class SignInClientBuilder extends Api.AbstractClientBuilder {
    /**
     * Builds sign in API client.
     */
    @Override
    public final Api.Client buildClient(
            Context context,
            Looper looper,
            ClientSettings settings,
            Object requestedOptions,
            GoogleApiClient.ConnectionCallbacks callbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // The cast throws ClassCastException when the requested options are of any other type,
        // while null passes through.
        SignInOptions options = (SignInOptions) requestedOptions;

        // The bundle is derived from the same settings object passed beside it, so both arguments
        // reflect one configuration.
        return new SignInClientImpl(
                context,
                looper,
                true,
                settings,
                SignInClientImpl.createBundleFromClientSettings(settings),
                callbacks,
                connectionFailedListener);
    }
}

/*
 * Lets the API framework create the TelemetryService connection for TelemetryClient's Api.
 * buildClient passes the context, looper, client settings, callbacks and API options unchanged to
 * the TelemetryService constructor.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * Creates the TelemetryService connection for the API; the options object must be a TelemetryLoggingOptions.
 */
final class TelemetryClientFactory extends Api.AbstractClientBuilder<TelemetryService, TelemetryLoggingOptions> {
    @Override
    public final TelemetryService buildClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions obj, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        // The service keeps these options and later turns them into extra arguments for its
        // service request.
        final TelemetryLoggingOptions telemetryOptions = obj;
        return new TelemetryService(context, looper, clientSettings, telemetryOptions, connectionCallbacks, connectionFailedListener);
    }
}

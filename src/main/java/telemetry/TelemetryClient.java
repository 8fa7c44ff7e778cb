/*
 * Play services API client that sends TelemetryData over a TelemetryService connection. The static
 * block builds the Api descriptor from a fresh client key and TelemetryClientFactory, and each
 * instance binds to that descriptor. log wraps a request in a TelemetryCallback, declares the
 * required features and submits the call as a best-effort write, returning its Task.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zad;
import com.google.android.gms.tasks.Task;

/**
 * Client of the "ClientTelemetry.API" service.
 */
public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    public static final int DEFAULT_FLAG;
    private static final Api.ClientKey<TelemetryService> CLIENT_SETTINGS;
    private static final Api.AbstractClientBuilder<TelemetryService, TelemetryLoggingOptions> FACTORY;
    private static final Api<TelemetryLoggingOptions> API;

    static {
        DEFAULT_FLAG = 0;
        CLIENT_SETTINGS = new Api.ClientKey<>();
        FACTORY = new TelemetryClientFactory();
        // The name and client key identify this API to GoogleApi, which asks FACTORY to build the
        // connection.
        API = new Api<>("ClientTelemetry.API", FACTORY, CLIENT_SETTINGS);
    }

    /**
     * Uses the default settings; telemetryOptions become the API options that the factory
     * receives.
     */
    public TelemetryClient(Context context, TelemetryLoggingOptions telemetryOptions) {
        super(context, API, telemetryOptions, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(TelemetryData request) {
        TaskApiCall.Builder<TelemetryService, Void> builder = TaskApiCall.builder();
        // The call declares zad.zaa as the features it needs.
        builder.setFeatures(zad.zaa);
        // Passed false to setAutoResolveMissingFeatures before the callback is set; the builder must get
        // its method (run) before build builds it.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(request));
        return doBestEffortWrite(builder.build());
    }
}

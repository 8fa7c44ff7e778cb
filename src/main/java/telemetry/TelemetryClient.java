package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.c_2;

import serviceconnect.q_2;
import serviceconnect.s_2;
import serviceconnect.t_2;

/**
 * Client of the "ClientTelemetry.API" service.
 */
public final class TelemetryClient extends k0.d_2 implements s_2 {
    /**
     * Read by TelemetryCallback only to make sure this class is initialized before the service is
     * used.
     */
    public static final int DEFAULT_FLAG;
    private static final k0.a_2.g_2 CLIENT_SETTINGS;
    private static final k0.a_2.a_3 FACTORY;
    private static final k0.a_2 API;

    static {
        DEFAULT_FLAG = 0;
        // Order matters: FACTORY and CLIENT_SETTINGS must exist before API is built from them.
        CLIENT_SETTINGS = new k0.a_2.g_2();
        FACTORY = new TelemetryClientFactory();
        API = new k0.a_2("ClientTelemetry.API", FACTORY, CLIENT_SETTINGS);
    }

    public TelemetryClient(Context context, t_2 telemetryOptions) {
        super(context, API, telemetryOptions, k0.d_2.a_2.c);
    }

    /**
     * Builds a task that runs TelemetryCallback with the request and returns its pending result.
     */
    @Override
    public final y0.d_2 a(q_2 request) {
        c_2.a_2 builder = c_2.a();
        builder.d(t0.d_2.a);
        // Passed false to c before the callback is set; the builder must get its method (b) before
        // a builds it.
        builder.c(false);
        builder.b(new TelemetryCallback(request));
        return c(builder.a());
    }
}

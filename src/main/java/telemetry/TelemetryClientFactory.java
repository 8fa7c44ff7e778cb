package telemetry;

import android.content.Context;
import android.os.Looper;

import l0.i_2;

import serviceconnect.t_2;

/**
 * Creates the TelemetryService connection for the API; the options object must be a t_2.
 */
final class TelemetryClientFactory extends k0.a_2.a_3 {
    @Override
    public final k0.a_2.f_2 b(Context context, Looper looper, m0.d_2 clientSettings, Object obj, l0.c_2 connectionCallbacks, i_2 connectionFailedListener) {
        final t_2 telemetryOptions = (t_2) obj;
        return new TelemetryService(context, looper, clientSettings, telemetryOptions, connectionCallbacks, connectionFailedListener);
    }
}

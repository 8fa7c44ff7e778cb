package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import l0.i_2;

import serviceconnect.g_2;
import serviceconnect.t_2;

/**
 * Service connection used by TelemetryClient.
 */
public final class TelemetryService extends g_2 {
    private final t_2 settings;

    /**
     * 270 is passed to the base service connection along with the callbacks.
     */
    public TelemetryService(Context context, Looper looper, m0.d_2 clientSettings, t_2 telemetryOptions, l0.c_2 connectionCallbacks, i_2 connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.settings = telemetryOptions;
    }

    @Override
    protected final String D() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean H() {
        return true;
    }

    @Override
    public final int p() {
        // Fixed value returned to the base connection from p.
        return 203400000;
    }

    @Override
    protected final IInterface r(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (queryLocalInterface instanceof o0.a_2) {
            return (o0.a_2) queryLocalInterface;
        }
        return new o0.a_2(iBinder);
    }

    @Override
    public final j0.c_2[] u() {
        return t0.d_2.b;
    }

    @Override
    protected final Bundle z() {
        return this.settings.b();
    }
}

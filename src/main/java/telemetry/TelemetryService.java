/*
 * Binds to the telemetry service through GmsClient. The descriptor and the start action name the
 * remote interface, and createServiceInterface turns the returned IBinder into the zai that
 * TelemetryCallback calls. The TelemetryLoggingOptions given at construction supply the extra
 * request arguments, and zad.zab is reported as the API features.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.internal.service.zai;
import com.google.android.gms.internal.base.zad;

import java.lang.reflect.Constructor;

/**
 * Service connection used by TelemetryClient.
 */
public final class TelemetryService extends GmsClient<IInterface> {
    private final TelemetryLoggingOptions settings;

    public TelemetryService(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions telemetryOptions, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.settings = telemetryOptions;
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        // Fixed value returned to the base connection from getMinApkVersion.
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // When the binder lives in this process, queryLocalInterface returns the implementation
        // itself, which is used directly if it is a zai.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (queryLocalInterface instanceof zai) {
            return (zai) queryLocalInterface;
        }
        // play-services-base gives its binder proxy no public constructor
        try {
            // Otherwise a zai wrapping the remote binder is built through its declared IBinder
            // constructor, which is made accessible first.
            Constructor<zai> proxy = zai.class.getDeclaredConstructor(IBinder.class);
            proxy.setAccessible(true);
            return proxy.newInstance(iBinder);
        } catch (ReflectiveOperationException e) {
            // A missing or failing constructor becomes an IllegalStateException, so binding fails
            // loudly instead of producing a null interface.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final Feature[] getApiFeatures() {
        return zad.zab;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // Each service request carries the extras produced from the options given at construction.
        return this.settings.zaa();
    }
}

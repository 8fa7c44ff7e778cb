package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.service.zai;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Sends one telemetry request through the bound service and completes the task with no result.
 */
public final class TelemetryCallback implements RemoteCall {
    public final TelemetryData request;

    public TelemetryCallback(TelemetryData request) {
        this.request = request;
    }

    @Override
    public final void accept(Object client, Object result) throws RemoteException {
        TelemetryData request = this.request;
        // Casts follow the RemoteCall contract: client is the connected service, result the task source.
        TelemetryService telemetryService = (TelemetryService) client;
        TaskCompletionSource<Void> taskCompletionSource = (TaskCompletionSource<Void>) result;

        // touching this field initializes TelemetryClient
        int i = TelemetryClient.DEFAULT_FLAG;
        final zai telemetryServiceProxy = (zai) telemetryService.getService();
        telemetryServiceProxy.zae(request);

        // Completes only after zae has been called, so callers see success once the request is
        // handed over.
        taskCompletionSource.setResult(null);
    }
}

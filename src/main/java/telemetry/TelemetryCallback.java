package telemetry;

import l0.j_2;

import serviceconnect.q_2;

/**
 * Sends one telemetry request through the bound service and completes the task with no result.
 */
public final class TelemetryCallback implements j_2 {
    public final q_2 request;

    public TelemetryCallback(q_2 request) {
        this.request = request;
    }

    @Override
    public final void a(Object client, Object result) {
        q_2 request = this.request;
        // Casts follow the j_2 contract: client is the connected service, result the task source.
        TelemetryService telemetryService = (TelemetryService) client;
        y0.e_2 taskCompletionSource = (y0.e_2) result;

        // touching this field initializes TelemetryClient
        int i = TelemetryClient.DEFAULT_FLAG;
        final o0.a_2 telemetryServiceProxy = (o0.a_2) telemetryService.C();
        telemetryServiceProxy.l(request);

        // Completes only after l has been called, so callers see success once the request is
        // handed over.
        taskCompletionSource.b(null);
    }
}

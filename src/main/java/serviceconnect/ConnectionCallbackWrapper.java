/*
 * Adapts a GoogleApiClient ConnectionCallbacks to the BaseGmsClient callback interface by
 * forwarding connected and suspended events unchanged to the wrapped delegate.
 */
package serviceconnect;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.internal.BaseGmsClient;

final class ConnectionCallbackWrapper implements BaseGmsClient.BaseConnectionCallbacks {
    final ConnectionCallbacks delegate;

    ConnectionCallbackWrapper(ConnectionCallbacks delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        delegate.onConnectionSuspended(cause);
    }

    @Override
    public final void onConnected(Bundle args) {
        delegate.onConnected(args);
    }

}

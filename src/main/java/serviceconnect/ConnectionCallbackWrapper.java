package serviceconnect;

import android.os.Bundle;

import app.connect.ConnectionListener;

/**
 * Forwards connection callbacks unchanged to the wrapped listener.
 */
final class ConnectionCallbackWrapper implements NameInputDialog.ConnectionCallbacks {
    final ConnectionListener delegate;

    ConnectionCallbackWrapper(ConnectionListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSuspended(int cause) {
        delegate.onSuspended(cause);
    }

    @Override
    public final void onConnected(Bundle args) {
        delegate.onConnected(args);
    }

}

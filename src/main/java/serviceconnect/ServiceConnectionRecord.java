/*
 * Tracks one bound Android service for a ConnectionKey and forwards its connect and disconnect
 * events to each registered client connection. bind marks the record as connecting and binds
 * through the owner's service binder; on success it posts a delayed handler message keyed by the
 * key, and on failure it resets the state and unbinds. The service callbacks run under the owner's
 * lock, cancel that pending message, store the binder and component name, notify each client, and
 * only then set the final state.
 */
package serviceconnect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import com.google.android.gms.common.internal.zzt;
import com.google.android.gms.common.util.PlatformVersion;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

final class ServiceConnectionRecord implements ServiceConnection, zzt {
	final ServiceConnectionManager owner;
	/**
	 * Maps each caller's connection to its bridge; callbacks are delivered to the bridges.
	 */
	private final Map connections;
    private final ConnectionKey key;
    private IBinder binder;
    private ComponentName componentName;
    private boolean bound;
    // 1 = connected, 2 = disconnected, 3 = connecting
    private int state;

    public ServiceConnectionRecord(ServiceConnectionManager owner, ConnectionKey key) {
        this.owner = owner;
        this.key = key;
        connections = new HashMap();
        state = 2;
    }

    public final int getState() {
    	return state;
    }
    
    public final ComponentName getComponentName() {
    	return componentName;
    }
    
    public final IBinder getBinder() {
    	return binder;
    }

    public final void addConnection(ServiceConnection connection, ServiceConnection bridge, String logTag) {
    	// Adding a connection that is already present replaces its bridge.
    	connections.put(connection, bridge);
    }

    public final void bind(String logTag, Executor executor) {
        state = 3;

        // The current policy is saved here and restored in the finally block, even if bind throws.
        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        if (PlatformVersion.isAtLeastS()) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(vmPolicy);
            StrictMode.setVmPolicy(builder.permitUnsafeIntentLaunch().build());
        }
        try {
            bound = owner.getServiceBinder().bind(owner.getContext(), logTag, key.createIntent(owner.getContext()), this, key.getFlags(), executor);

            if (bound) {
                // Timeout message in case the service never connects.
                Message timeoutMessage = owner.getHandler().obtainMessage(1, key);
                owner.getHandler().sendMessageDelayed(timeoutMessage, owner.getMessageDelayMillis());
            } else {
                // On a failed bind the record returns to disconnected, and an
                // IllegalArgumentException from the unbind is ignored.
                state = 2;
                try {
                    owner.getServiceBinder().unbind(owner.getContext(), this);
                } catch (IllegalArgumentException ignore) {
                }
            }
        }
        finally {
			StrictMode.setVmPolicy(vmPolicy);
        }
	}

    public final void removeConnection(ServiceConnection connection, String logTag) {
		connections.remove(connection);
	}

    public final void unbind(String logTag) {
		// Removes the pending timeout message first, so it cannot fire after the unbind.
		owner.getHandler().removeMessages(1, key);
		owner.getServiceBinder().unbind(owner.getContext(), this);
		bound = false;
		state = 2;
	}

    public final boolean hasConnection(ServiceConnection connection) {
		return connections.containsKey(connection);
	}

    public final boolean hasNoConnections() {
		return connections.isEmpty();
	}
    
    public final boolean isBound() {
    	return bound;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (owner.getLock()) {
			owner.getHandler().removeMessages(1, key);
			this.binder = binder;
			this.componentName = name;
			for (ServiceConnection connection : ((Collection<ServiceConnection>)connections.values())) {
				connection.onServiceConnected(name, binder);
			}
			// The state changes only after every bridge has been notified.
			state = 1;
		}
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        synchronized (owner.getLock()) {
			owner.getHandler().removeMessages(1, key);
			this.binder = null;
			this.componentName = name;
			for (ServiceConnection connection : ((Collection<ServiceConnection>)connections.values())) {
				connection.onServiceDisconnected(name);
			}
			state = 2;
		}
    }

}

/*
 * Client-side proxy for the ISignInService binder interface, sending the signIn request to the
 * remote binder.
 */
package signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.InterfaceProxy;
import ipc.ParcelUtils;

public final class SignInServiceProxy extends InterfaceProxy {
    SignInServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(AuthAccountResult resolveAccountResponse, SignInCallbacks
            signInCallbacks) throws RemoteException {
        Parcel _data = newParcel();
        ParcelUtils.writeParcelable(_data, resolveAccountResponse);
        ParcelUtils.writeStrongInterface(_data, signInCallbacks);
        // Writes the request and then the callbacks binder as transaction 12; the service must
        // read them in that order.
        transactChecked(12, _data);
    }
}

/*
 * Receiving side of the ISignInCallbacks binder interface: dispatchTransaction decodes each
 * incoming transaction by its code, reads the arguments in order, and writes a no-exception reply.
 * Code 8 hands its ResolveResult to onResolveResult, which concrete subclasses supply through
 * SignInCallbacks. Unknown codes return false.
 */
package signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.ConnectionResult;
import ipc.InterfaceStub;
import ipc.ParcelUtils;

/**
 * Callbacks for SignIn api.
 */
public abstract class SignInCallbacksStub
        extends InterfaceStub
        implements SignInCallbacks {
    public SignInCallbacksStub() {
        // Registers this stub under the ISignInCallbacks interface descriptor.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3:
                // Arguments are read in the order the sender wrote them: ConnectionResult first,
                // then SignInResult.
                ConnectionResult result = (ConnectionResult) ParcelUtils.readParcelable(data, ConnectionResult.CREATOR);
                SignInResult signInResult = (SignInResult) ParcelUtils.readParcelable(data, SignInResult.CREATOR);
                // In each branch finishReading comes after the last argument and before any
                // callback or reply.
                ParcelUtils.finishReading(data);
                reply.writeNoException();
                return true;
            case 4:
            // Codes 4 and 6 carry the same payload, a single Status.
            case 6:
                Status status = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
                ParcelUtils.finishReading(data);
                reply.writeNoException();
                return true;
            case 7:
                Status connectStatus = (Status) ParcelUtils.readParcelable(data, Status.CREATOR);
                GoogleSignInAccount connectSignInAccount = (GoogleSignInAccount) ParcelUtils.readParcelable(data, GoogleSignInAccount.CREATOR);
                ParcelUtils.finishReading(data);
                reply.writeNoException();
                return true;
            case 8:
                ResolveResult resolveResult = (ResolveResult) ParcelUtils.readParcelable(data, ResolveResult.CREATOR);
                ParcelUtils.finishReading(data);
                // The callback runs before the reply is written, so if it throws, no no-exception
                // reply is written.
                onResolveResult(resolveResult);
                reply.writeNoException();
                return true;
            case 9:
                ScopeResult scopeResult = (ScopeResult) ParcelUtils.readParcelable(data, ScopeResult.CREATOR);
                ParcelUtils.finishReading(data);
                reply.writeNoException();
                return true;
        }

        // Codes not listed above return false, marking the transaction as not handled here.
        return false;
    }
}

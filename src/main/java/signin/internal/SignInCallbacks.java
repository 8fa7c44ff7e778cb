package signin.internal;

import android.os.IInterface;

/**
 * Callbacks for SignIn api; implemented by {@link SignInCallbacksStub}.
 */
public interface SignInCallbacks extends IInterface {
    /**
     * Implementations also hand out their binder through IInterface.asBinder.
     */
    void onResolveResult(ResolveResult resolveResult);
}

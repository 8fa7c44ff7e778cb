package signin.client;

import com.google.android.gms.common.api.Api;
import signin.internal.SignInCallbacks;

/**
 * A client for interacting with the Sign-In service.
 */
public interface SignInClient extends Api.Client {
    /**
     * Starts the connection to the sign in service.
     */
    void connect();

    /**
     * Sets the callbacks to be used when making calls to the SignIn service.
     */
    void setCallbacks(SignInCallbacks signInCallbacks);
}

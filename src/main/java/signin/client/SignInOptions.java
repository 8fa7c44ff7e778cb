/*
 * Sign-in configuration value whose constructor discards every argument, so every instance,
 * DEFAULT_OPTIONS included, holds false or null in each of its nine fields. Because equals and
 * hashCode compare exactly those fields, any two instances are equal and share one hash code.
 */
package signin.client;

import com.google.android.gms.common.api.Api;
import java.util.Objects;

/**
 * Used to configure the sign in API.
 */
public final class SignInOptions implements Api.ApiOptions {
    public static final SignInOptions DEFAULT_OPTIONS =
            new SignInOptions(false, false, null, false, null, null, false, null, null, null);

    private final boolean forceCodeFlow;
    private final boolean allowSilentSignIn;
    private final String serverClientId;
    private final boolean requestIdToken;
    private final boolean requestEmail;
    private final String hostedDomain;
    private final String accountName;
    /**
     * Boxed Long so the field can be null; Objects.equals and Objects.hash both accept null.
     */
    private final Long expirationTime;
    private final Long issuedTime;

    // The arguments are ignored; every instance holds the default values.
    SignInOptions(boolean forceCodeFlow,
                  boolean allowSilentSignIn,
                  String serverClientId,
                  boolean requestIdToken,
                  String hostedDomain,
                  String accountName,
                  boolean requestEmail,
                  Long expirationTime,
                  Long issuedTime,
                  com.google.android.gms.signin.zaf ignored) {
        this.forceCodeFlow = false;
        this.allowSilentSignIn = false;
        this.serverClientId = null;
        this.requestIdToken = false;
        this.requestEmail = false;
        this.hostedDomain = null;
        this.accountName = null;
        this.expirationTime = null;
        this.issuedTime = null;
    }

    @Override
    public final boolean equals(Object other) {
        // Identity shortcut that skips the field comparisons when an instance is compared with
        // itself.
        if (other == this) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if (!(other instanceof SignInOptions)) {
            return false;
        }

        SignInOptions o = (SignInOptions) other;

        // Primitive flags compare with ==, while the nullable String and Long fields go through
        // Objects.equals, which treats two nulls as equal.
        return forceCodeFlow == o.forceCodeFlow
                && allowSilentSignIn == o.allowSilentSignIn
                && Objects.equals(serverClientId, o.serverClientId)
                && requestIdToken == o.requestIdToken
                && requestEmail == o.requestEmail
                && Objects.equals(hostedDomain, o.hostedDomain)
                && Objects.equals(accountName, o.accountName)
                && Objects.equals(expirationTime, o.expirationTime)
                && Objects.equals(issuedTime, o.issuedTime);
    }

    @Override
    public final int hashCode() {
        // Hashes the same nine fields that equals compares, so equal instances hash alike; the
        // booleans are boxed to fit the varargs call.
        return Objects.hash(forceCodeFlow, allowSilentSignIn, serverClientId,
                requestIdToken, requestEmail, hostedDomain, accountName, expirationTime, issuedTime);
    }
}

/*
 * Parcelable pair of a version code and a zat value, written as a SafeParcel object whose field
 * ids 1 and 2 match those AuthAccountResultCreator reads back through CREATOR.
 * SignInServiceProxy.signIn writes one into its outgoing transaction.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.zat;

/**
 * Request sent to the sign-in service.
 */
public final class AuthAccountResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AuthAccountResult> CREATOR = new AuthAccountResultCreator();
    final int versionCode;
    final zat account;

    AuthAccountResult(int versionCode, zat account) {
        this.versionCode = versionCode;
        this.account = account;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // beginObjectHeader reserves a size slot that finishObjectHeader fills in after the
        // fields, so the two calls must bracket every write.
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        // With the last argument false, a null account writes no field, and the creator then
        // leaves account null.
        SafeParcelWriter.writeParcelable(dest, 2, account, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}

/*
 * Parcelable holding a version code, a ConnectionResult and a zav value, written with SafeParcel
 * field ids 1 to 3 that ResolveResultCreator reads back. SignInCallbacksStub decodes one from
 * callback transaction 8 and passes it to onResolveResult; the two getters return the stored
 * references.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.zav;

/**
 * Contains result data returned from signin operation.
 */
public final class ResolveResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveResult> CREATOR = new ResolveResultCreator();
    final int versionCode;
    private final ConnectionResult signInResponse;
    private final zav resolveInfo;

    ResolveResult(int versionCode, ConnectionResult result, zav resolveInfo) {
        this.versionCode = versionCode;
        this.signInResponse = result;
        this.resolveInfo = resolveInfo;
    }

    public final ConnectionResult getSignInResponse() {
        return this.signInResponse;
    }

    public final zav getResolveInfo() {
        return this.resolveInfo;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The header bracket lets the reader find the object's end and skip fields it does not
        // know.
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeParcelable(dest, 2, signInResponse, flags, false);
        // Both nested values use writeNull false, so a null one is omitted and reads back as null.
        SafeParcelWriter.writeParcelable(dest, 3, resolveInfo, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}

/*
 * Parcelable bundling a version code, an integer result code and an Intent, written as SafeParcel
 * fields 1 to 3 and read back by SignInResultCreator. SignInCallbacksStub decodes one from
 * callback transaction 3, right after a ConnectionResult.
 */
package signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Wrapper class of an intent that is used to hold the sign-in response.
 */
public final class SignInResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();

    final int versionCode;
    private int resultCode;
    private Intent data;

    SignInResult(int versionCode, int resultCode, Intent data) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeInt(dest, 2, resultCode);
        // A null Intent writes no field 3, and the creator then leaves data null.
        SafeParcelWriter.writeParcelable(dest, 3, data, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}

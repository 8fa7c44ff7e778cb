package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import common.ConnectionResult;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;
import serviceconnect.ResolveInfo;

/**
 * Contains result data returned from signin operation.
 */
public final class ResolveResult extends AbstractSafeParcelable {
    /**
     * Creator that reads back the three fields by their ids.
     */
    public static final Parcelable.Creator<ResolveResult> CREATOR = new ResolveResultCreator();
    final int versionCode;
    /**
     * Either this or the resolve info may be null; null fields are left out when writing.
     */
    private final ConnectionResult signInResponse;
    private final ResolveInfo resolveInfo;

    ResolveResult(int versionCode, ConnectionResult result, ResolveInfo resolveInfo) {
        this.versionCode = versionCode;
        this.signInResponse = result;
        this.resolveInfo = resolveInfo;
    }

    /**
     * Null when the parcel carried no connection result.
     */
    public final ConnectionResult getSignInResponse() {
        return this.signInResponse;
    }

    /**
     * Null when the parcel carried no resolve info.
     */
    public final ResolveInfo getResolveInfo() {
        return this.resolveInfo;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 to 3 must match those read by ResolveResultCreator.
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeParcelable(dest, 2, signInResponse, flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, resolveInfo, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}

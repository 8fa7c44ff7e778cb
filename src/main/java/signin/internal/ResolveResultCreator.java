/*
 * Parses ResolveResult from a SafeParcel object: the loop reads headers up to the end position
 * from validateObjectHeader and dispatches on field id, using the ConnectionResult and zav
 * creators for the nested objects. Missing fields keep their defaults, version 0 and null.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.zav;

public final class ResolveResultCreator implements Parcelable.Creator<ResolveResult> {
    /**
     * Create new instance of ResolveResult from a Parcel
     */
    @Override
    public final ResolveResult createFromParcel(Parcel in) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(in);
        int versionCode = 0;
        ConnectionResult result = null;
        zav resolveInfo = null;
        // Fields may arrive in any order; each case overwrites its variable, so a repeated id
        // keeps the last value read.
        while (in.dataPosition() < validateObjectHeader) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    result = (ConnectionResult) SafeParcelReader.createParcelable(in, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    resolveInfo = (zav) SafeParcelReader.createParcelable(in, header, zav.CREATOR);
                    break;
                default:
                    // Skipping unknown ids keeps the position aligned, so fields added by a newer
                    // writer do not break parsing.
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        // Fails unless the read position ends exactly at the object's end.
        SafeParcelReader.ensureAtEnd(in, validateObjectHeader);
        return new ResolveResult(versionCode, result, resolveInfo);
    }

    @Override
    public final ResolveResult[] newArray(int size) {
        return new ResolveResult[size];
    }
}

/*
 * Rebuilds AuthAccountResult objects from SafeParcel data by reading field headers until the
 * object's end position, keeping field 1 as the version code and field 2 as the zat value. Fields
 * absent from the parcel stay at 0 and null.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.zat;

public final class AuthAccountResultCreator implements Parcelable.Creator<AuthAccountResult> {
    /**
     * Create a new instance of AuthAccountResult from a Parcel
     */
    @Override
    public final AuthAccountResult createFromParcel(Parcel in) {
        // Returns the object's end position in the parcel, which bounds the loop below.
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(in);
        int versionCode = 0;
        zat account = null;
        while (in.dataPosition() < validateObjectHeader) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    account = (zat) SafeParcelReader.createParcelable(in, header, zat.CREATOR);
                    break;
                // An unknown id is skipped by its encoded size, keeping the read position aligned
                // for the next header.
                default:
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        // Fails unless reading stopped exactly at the end position.
        SafeParcelReader.ensureAtEnd(in, validateObjectHeader);
        return new AuthAccountResult(versionCode, account);
    }

    @Override
    public final AuthAccountResult[] newArray(int size) {
        return new AuthAccountResult[size];
    }
}

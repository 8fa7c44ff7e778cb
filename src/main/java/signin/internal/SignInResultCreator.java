/*
 * Reads SignInResult from a SafeParcel object: it walks field headers up to the object's end,
 * taking ids 1 and 2 as ints and id 3 as an Intent through Intent.CREATOR, and skips any other id.
 * Missing fields default to 0, 0 and null.
 */
package signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultCreator implements Parcelable.Creator<SignInResult> {
    /**
     * Create new instance of SignInResult from a Parcel
     */
    @Override
    public final SignInResult createFromParcel(Parcel in) {
        int dataPosition, resultCode = 0;
        int versionCode = 0;
        Intent data = null;

        // Returns the object's end position, where the loop stops.
        dataPosition = SafeParcelReader.validateObjectHeader(in);
        // For a parcel holding fields 1, 2 and 3, the loop runs three times, once per header.
        while (in.dataPosition() < dataPosition) {
            int header = SafeParcelReader.readHeader(in);

            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    resultCode = SafeParcelReader.readInt(in, header);
                    break;
                case 3:
                    data = (Intent) SafeParcelReader.createParcelable(in, header, Intent.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped by size, so the next header is read from the right
                    // place.
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        // Fails unless the read position ends exactly at the object's end.
        SafeParcelReader.ensureAtEnd(in, dataPosition);

        return new SignInResult(versionCode, resultCode, data);
    }

    @Override
    public final SignInResult[] newArray(int size) {
        return new SignInResult[size];
    }
}

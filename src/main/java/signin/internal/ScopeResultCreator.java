/*
 * Reads ScopeResult from a SafeParcel object, turning field 1 into an ArrayList of Scope and field
 * 2 into the account name, and skipping unknown ids; fields that are not present leave null.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ScopeResultCreator implements Parcelable.Creator<ScopeResult> {
    @Override
    public final ScopeResult createFromParcel(Parcel in) {
        String str = null;

        int validateObjectHeader = SafeParcelReader.validateObjectHeader(in);
        ArrayList arrayList = null;
        // The loop ends at the position returned by validateObjectHeader, not at the end of the
        // whole parcel.
        while (in.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(readHeader)) {
                case 1:
                    // createTypedList reads the element count and then builds each Scope through
                    // Scope.CREATOR.
                    arrayList = SafeParcelReader.createTypedList(in, readHeader, Scope.CREATOR);
                    break;
                case 2:
                    str = SafeParcelReader.createString(in, readHeader);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, readHeader);
                    break;
            }
        }
        // Fails unless the read position ends exactly at the object's end.
        SafeParcelReader.ensureAtEnd(in, validateObjectHeader);
        return new ScopeResult(arrayList, str);
    }

    @Override
    public final ScopeResult[] newArray(int size) {
        return new ScopeResult[size];
    }
}

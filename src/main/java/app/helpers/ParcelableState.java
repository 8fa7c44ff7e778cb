/*
 * Makes a StringHistory parcelable by writing its limit, item list and dirty flag, and rebuilding
 * them in the same order.
 */
package app.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.StringHistory;

public class ParcelableState extends StringHistory implements Parcelable {
    @SuppressWarnings("deprecation")
    private ParcelableState(Parcel parcel) {
        // Fields are read in exactly the write order: limit, then items, then dirty as an int.
        limit = parcel.readInt();
        parcel.readStringList(items);
        int n = parcel.readInt();
        dirty = n != 0;
    }

    public ParcelableState(StringHistory other) {
        copyFrom(other);
    }

    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("deprecation")
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(limit);
        parcel.writeStringList(items);
        // The flag travels as 1 or 0, and on reading any non-zero int counts as dirty.
        int n = dirty ? 1 : 0;
        parcel.writeInt(n);
    }

    public static final Parcelable.Creator<ParcelableState> CREATOR = new Parcelable.Creator<ParcelableState>() {
        public ParcelableState createFromParcel(Parcel parcel) {
            return new ParcelableState(parcel);
        }

        public ParcelableState[] newArray(int size) {
            return new ParcelableState[size];
        }
    };
}

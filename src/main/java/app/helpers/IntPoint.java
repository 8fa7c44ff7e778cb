/*
 * Holds a mutable integer x,y pair that can travel through a Parcel, written and read as two ints
 * with x first.
 */
package app.helpers;

import android.os.Parcel;
import android.os.Parcelable;

public class IntPoint implements Parcelable {
    public int x;
    public int y;
    public static final android.os.Parcelable.Creator<IntPoint> CREATOR;
    public IntPoint() {
        this(0, 0);
    }

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Must read in the same order that writeToParcel writes, x then y, or the coordinates swap.
     */
    private IntPoint(Parcel parcel) {
        x = parcel.readInt();
        y = parcel.readInt();
    }

    public void copyFrom(IntPoint value) {
        x = value.x;
        y = value.y;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Formats as "x,y" with no space, so (3, 4) gives "3,4".
     */
    public String toString() {
        return x + "," + y;
    }
    
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(x);
        parcel.writeInt(y);
    }

    static {
        // Assigned in a static initializer; the framework uses it to rebuild points and arrays of
        // points.
        CREATOR = new Creator<IntPoint>() {
            public IntPoint createFromParcel(Parcel parcel) {
                return new IntPoint(parcel);
            }

            public IntPoint[] newArray(int count) {
                return new IntPoint[count];
            }
        };
    }
}

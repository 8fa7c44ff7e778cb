/*
 * Reports whether the device runs API level 29 (Q) or newer.
 */
package storage2;

import android.os.Build;

public abstract class AndroidVersion {
    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}

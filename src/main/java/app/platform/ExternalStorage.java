/*
 * Reports whether external storage is mounted.
 */
package app.platform;

import android.os.Environment;

public abstract class ExternalStorage {
    public static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

/*
 * Checks whether a runtime permission is granted, with a special case for the external storage
 * permissions.
 */
package app.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public abstract class PermissionUtil {
    @SuppressLint("InlinedApi")
    public static boolean hasPermission(Context context, String name) {
        int api = Build.VERSION.SDK_INT;
        // From API 33 on, read and write external storage are reported as granted without asking
        // the system; every other name goes to ContextCompat.
        if (api >= Build.VERSION_CODES.TIRAMISU
                && (name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                        || name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            return true;
        }

        int hence =
                ContextCompat.checkSelfPermission(context, name);
        return (hence == PackageManager.PERMISSION_GRANTED);
    }
}

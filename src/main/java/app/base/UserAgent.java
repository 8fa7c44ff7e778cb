/*
 * Builds three user agent strings from the app name, a string resource and the package version
 * name, with getUserAgent also adding VM and device details. Each string is computed once and
 * cached in a static field. init must run before any getter, because every getter reads the stored
 * application context.
 */
package app.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Builds and caches the user agent strings of the app.
 */
public abstract class UserAgent {
    private static Context context;
    private static String fullUserAgentCache;
    private static String userAgentCache;
    private static String shortUserAgentCache;

    public static void init(Context context) {
        // Storing the application context instead of the passed context avoids holding onto a
        // shorter-lived one such as an activity.
        UserAgent.context = context.getApplicationContext();
    }

    private static String getAppVersion() {
        String packageName = context.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Not finding the app's own package is unexpected, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return packageInfo.versionName;
    }

    public static String getFullUserAgent() {
        if (fullUserAgentCache != null) {
            return fullUserAgentCache;
        }
        // Example: with app name Name and short agent Str/1.0 (A), the result is Name (Str/1.0
        // (A)).
        return (fullUserAgentCache = getAppName() + " ("
                + getShortUserAgent() + ")");
    }

    private static String getAppName() {
        return context.getString(ResourceIds.g1);
    }

    public static String getUserAgent() {
        if (userAgentCache != null) {
            return userAgentCache;
        }
        return (userAgentCache = getAppName() + " "
                + context.getString(ResourceIds.s) + "/" + getAppVersion()
                + " " + System.getProperty("java.vm.name") + "/"
                + System.getProperty("java.vm.version") + " (Linux; U; Android "
                + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
    }

    public static String getShortUserAgent() {
        if (shortUserAgentCache != null) {
            return shortUserAgentCache;
        }
        return (shortUserAgentCache = context
                .getString(ResourceIds.s) + "/"
                + getAppVersion() + " (A)");
    }
}

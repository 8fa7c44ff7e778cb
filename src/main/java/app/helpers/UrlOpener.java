/*
 * Opens a URL with a VIEW intent and, when no activity can handle it, logs the error and shows a
 * long toast.
 */
package app.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.base.ResourceIds;

import com.gmail.aosoan.util.AoLog;

public abstract class UrlOpener {
    public static void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AoLog.logError(e.toString());
            // The message is passed as a resource id, so Toast resolves the string itself.
            Toast.makeText(context, ResourceIds.NO_BROWSER_MESSAGE, Toast.LENGTH_LONG).show();
        }
    }
}

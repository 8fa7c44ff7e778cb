/*
 * Puts plain text on the system clipboard through the legacy android.text ClipboardManager,
 * fetched by its service name.
 */
package app.helpers;

import android.content.Context;
import android.text.ClipboardManager;

public abstract class ClipboardUtil {
    public static void copyText(Context context, CharSequence text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService("clipboard");
        manager.setText(text);
    }
}

/*
 * Loads typefaces from raw resources and caches them per resource id behind soft references, so
 * the collector may drop them and a later call rebuilds them. A typeface is built by copying the
 * resource into a temporary cache file, creating the typeface from that file and then deleting the
 * file.
 */
package app.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.gmail.aosoan.util.AoLog;
import com.gmail.aosoan.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public abstract class TypefaceCache {
    private static final SparseArray cache = new SparseArray();

    public static Typeface loadTypeface(Context context, int resId) {
        // The whole lookup and build run under the cache lock, so concurrent callers for the same
        // id build it only once while the reference holds.
        synchronized (cache) {
            SoftReference ref = (SoftReference) cache.get(resId);
            Typeface typeface = null;
            if (ref != null) {
                typeface = (Typeface) ref.get();
                if (typeface != null)
                    return typeface;
            }
            try {
                typeface = createTypeface(context, resId);
                ref = new SoftReference(typeface);
                cache.put(resId, ref);
            } catch (IOException e) {
                AoLog.logError(e.toString());
            }
            return typeface;
        }
    }

    private static Typeface createTypeface(Context context, int resId) throws IOException {
        Resources res = context.getResources();
        Typeface typeface;
        InputStream is = null;
        FileOutputStream os = null;
        File tmpFile = null;
        try {
            boolean done = false;
            try {
                is = res.openRawResource(resId);
                tmpFile = File.createTempFile("typeface", ".tmp", context.getCacheDir());
                os = new FileOutputStream(tmpFile);
                IoUtils.copy(is, os);
                os.flush();
                // Flushing and syncing before close make sure the full font is in the file that
                // createFromFile reads.
                os.getFD().sync();
                done = true;
            } finally {
                IoUtils.closeInputStream(is);
                IoUtils.closeStream(os, done);
            }
            typeface = Typeface.createFromFile(tmpFile);
        } finally {
            // The temporary file is deleted whether or not the typeface was created.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
        return typeface;
    }
}

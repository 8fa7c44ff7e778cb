/*
 * Reads a whole text asset into a String, logging any IOException and returning an empty string
 * instead of throwing.
 */
package app.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import app.util.CharBuilder;
import app.util.FileOps;

import com.gmail.aosoan.util.AoLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class AssetTextReader {
    /**
     * The asset is decoded with the reader's default charset, and callers cannot tell a missing
     * asset from an empty one, since both yield "".
     */
    public static String readAssetText(Context context, String path) {
        AssetManager manager = context.getResources().getAssets();
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            is = manager.open(path);
            reader = new InputStreamReader(is);
            CharBuilder data = FileOps.readAll(reader, 1024);
            return data.toString();
        } catch (IOException e) {
            AoLog.logError(e.toString());
            return "";
        } finally {
            // Closing the reader also closes the asset stream it wraps, so the raw stream is
            // closed directly only when no reader was made.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AoLog.logError(e.toString());
                }
            } else if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AoLog.logError(e.toString());
                }
            }
        }
    }
}

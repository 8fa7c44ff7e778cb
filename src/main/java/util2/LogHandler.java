package util2;

import android.util.Log;

import com.gmail.aosoan.util.AoLog;

/**
 * Hands AoLog's lines to android.util.Log. AoLog's priorities 0..4 (verbose, debug, info,
 * warning, error) are Log.VERBOSE..Log.ERROR (2..6) less 2.
 */
public class LogHandler implements AoLog.LogSink {
    @Override
    public void write(int priority, String tag, String message) {
        // Example: AoLog's 1 (debug) becomes 1 + Log.VERBOSE = 3, which is Log.DEBUG.
        Log.println(priority + Log.VERBOSE, tag, message);
    }
}

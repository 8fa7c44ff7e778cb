/*
 * Copies an input stream into one fixed output stream through a buffer of bufferSize bytes, and
 * reports the running byte count to an optional listener. Progress is reported once before the
 * first read, at timed points during the copy, and once more after the final flush. When the
 * thread's interrupt flag is found set, the copy stops with InterruptedException. Bytes already
 * written stay in the output when that happens.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BufferedStreamCopier implements StreamCopier {
    private final int bufferSize;
    private final OutputStream output;

    private CopyProgressListener listener;

    public BufferedStreamCopier(OutputStream output, int bufferSize) {
        this.output = output;
        this.bufferSize = bufferSize;
    }

    private void notifyProgress(long fileSize, long bytesRead) {
        // The field is read once into a local, so the null check and the call use the same
        // listener even if setListener runs in between.
        CopyProgressListener l = listener;
        if (l != null) {
            l.onProgress(fileSize, bytesRead);
        }
    }

    @Override
    public void setListener(CopyProgressListener l) {
        listener = l;
    }

    @Override
    public void copy(InputStream in, long contentLength) throws IOException, InterruptedException {
        long recvBytes = 0;

        notifyProgress(contentLength, recvBytes);
        byte[] buffer = new byte[bufferSize];
        long tm1 = System.currentTimeMillis();
        long tm2 = tm1;

        while (true) {
            // The read blocks until data or end of stream arrives, so both timers are checked only
            // after it returns; -1 ends the loop and keeps whatever was already copied.
            int remain = in.read(buffer);
            if (remain < 0) {
                break;
            }
            output.write(buffer, 0, remain);
            recvBytes += remain;
            long now = System.currentTimeMillis();

            // check for interruption every 250 ms, report progress every 500 ms
            if ((now - tm1) >= 250) {
                // Thread.interrupted() also clears the flag before the exception is thrown.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                tm1 = now;
            }

            if ((now - tm2) >= 500) {
                notifyProgress(contentLength, recvBytes);
                tm2 = now;
            }
        }

        // Neither stream is closed here; only the output is flushed before the final report.
        output.flush();
        notifyProgress(contentLength, recvBytes);
    }
}

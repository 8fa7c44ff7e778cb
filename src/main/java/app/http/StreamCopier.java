/*
 * Contract for copying an input stream onward while reporting the total size and bytes read to an
 * optional listener.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;

public interface StreamCopier {
    public interface CopyProgressListener {
        public void onProgress(long fileSize, long bytesRead);
    }

    public void copy(InputStream in, long contentLength) throws IOException, InterruptedException;
    public void setListener(CopyProgressListener l);
}

/*
 * Callback for the progress of one job by id; JobRunner implements it by posting the values as a
 * message.
 */
package app.job;

public interface JobProgressListener {
    public void onProgress(int jobId, long total, long current);
}

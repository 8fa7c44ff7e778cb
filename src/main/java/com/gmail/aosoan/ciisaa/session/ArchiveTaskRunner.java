/*
 * Runs an ArchiveJob as a background task. createJob wraps the job description, and createTask
 * builds an ArchiveWorker that extracts the selected entries with ArchiveExtractor. The worker
 * forwards extractor progress under the job's id to this runner, and on any failure it deletes the
 * destination paths of the selected entries. A run that finishes, or that ends with an
 * IOException, leaves its outcome in the ArchiveJob's result.
 */
package com.gmail.aosoan.ciisaa.session;

import app.util.FileOps;
import app.job.Job;
import app.job.Job2;
import app.job.JobProgressListener;
import app.job.Task;

import java.io.IOException;

class ArchiveTaskRunner extends Job2 {

    public static Job createJob(
            ArchiveJob archiveJob) {
        return new Job(archiveJob);
    }

    @Override
    protected Task createTask(Job request) {
        // The runner itself is passed in as the listener that receives progress.
        return new ArchiveWorker(request, this);
    }

    public interface ArchiveTaskListener extends JobListener {
    }

    private static class ArchiveWorker extends Task {

        private final JobProgressListener listener;

        ArchiveWorker(Job request, JobProgressListener listener) {
            super(request);
            this.listener = listener;
        }

        @Override
        public void execute() throws InterruptedException {
            final Job job = getRequest();
            final ArchiveJob archiveJob = (ArchiveJob) job.getOwner();

            ArchiveExtractor extractor = new ArchiveExtractor(archiveJob.source);
            extractor.setProgressListener(new ArchiveExtractor.ExtractProgressListener() {

                @Override
                public void onProgress(int total, int completed) {
                    if (listener != null) {
                        listener.onProgress(job.getId(), total, completed);
                    }
                }
            });

            String errorMessage = null;
            try {
                extractor.extract(archiveJob.entries);
            } catch (IOException e) {
                // An IOException still ends the run normally, with its message kept in the result.
                errorMessage = e.getMessage();
                // On failure, remove what was extracted
                for (ImportEntry entry : archiveJob.entries) {
                    // The path is basePath joined directly to name, so basePath is expected to end
                    // with a separator, as in extraction.
                    final String path = entry.basePath + entry.name;
                    if (entry.directory) {
                        FileOps.deleteDirectory(path);
                    } else {
                        FileOps.deleteFile(path);
                    }
                }
            } catch (Throwable e) {
                // Any other failure, including interruption, gets the same cleanup but is rethrown
                // and leaves no result. The rethrow compiles because, besides the IOException
                // already caught, the try body can throw only InterruptedException or unchecked
                // throwables.
                for (ImportEntry entry : archiveJob.entries) {
                    final String path = entry.basePath + entry.name;
                    if (entry.directory) {
                        FileOps.deleteDirectory(path);
                    } else {
                        FileOps.deleteFile(path);
                    }
                }
                throw e;
            }

            ArchiveJob.ArchiveJobResult result =
                    new ArchiveJob.ArchiveJobResult(archiveJob.entries, errorMessage);
            archiveJob.setResult(result);
        }

        /**
         * Does nothing; extraction stops early only through thread interruption, which the
         * extractor checks between entries.
         */
        @Override
        public void abort() {
        }
    }
}

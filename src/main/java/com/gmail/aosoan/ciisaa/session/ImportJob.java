/*
 * Runs an ImportTask in the background through the job framework. createTask hands back a step
 * whose execute reads the task's files and source, compresses them with an ArchiveCompressor, and
 * stores an outcome on the task. Each compressor progress callback is forwarded under the job's id
 * to the listener passed in at construction.
 */
package com.gmail.aosoan.ciisaa.session;

import app.job.Job;
import app.job.Job2;
import app.job.JobProgressListener;
import app.job.Task;

import java.io.IOException;

class ImportJob extends Job2 {

	public static Job createJob(ImportTask task) {
		return new Job(task);
	}

	@Override
	protected Task createTask(Job request)
	{
		// The job passes itself as the progress listener, so Job2 is a JobProgressListener.
		return new ImportJobStep(request, this);
	}

	/**
	 * An interface that listens {@link ImportJob}.
	 */
	public interface ImportJobListener extends JobListener {
	}

	private static class ImportJobStep extends Task {
		private final JobProgressListener progressListener;

		ImportJobStep(Job request,
				JobProgressListener progressListener) {
			super(request);
			this.progressListener = progressListener;
		}

		static JobProgressListener getProgressListener(ImportJobStep t) {
			return t.progressListener;
		}

		@Override
		public void abort() {
		}

		@Override
		public void execute() throws InterruptedException
		{
			final Job job = getRequest();
			ArchiveCompressor compressor = new ArchiveCompressor();
			compressor.setProgressListener(
					new ArchiveCompressor.CompressProgressListener()
			{
				@Override
				public void onProgress(int current, int total)
				{
					// A null listener means progress callbacks are simply dropped.
					if (getProgressListener(ImportJobStep.this) != null) {
						getProgressListener(ImportJobStep.this).onProgress(job.getId(),
								current, total);
					}
				}
			});
			ImportTask priv = (ImportTask) job.getOwner();
			String errorMessage = null;
			try {
				compressor.compress(priv.files, priv.source);
			}
			catch (IOException e) {
				// Only IOException is caught here; errorMessage stays null when compress returns
				// normally.
				errorMessage = e.getMessage();
			}
			// The outcome is set after both a normal return and an IOException, so getOutcome is
			// non-null once either has happened.
			ImportTask.ImportOutcome outcome =
					new ImportTask.ImportOutcome(errorMessage);
			priv.setOutcome(outcome);
		}
	}
}

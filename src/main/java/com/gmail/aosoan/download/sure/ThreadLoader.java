/*
 * Each job carries a FileTask as its owner. createTask wraps the job in a Runner, which picks a
 * site-specific fetcher when built. execute then stores fetchResult on the task, and abort calls
 * fetch.
 */
package com.gmail.aosoan.download.sure;

import app.job.Job;
import app.job.JobRunner;
import app.job.Task;

/**
 * Downloads threads in the background, one job per FileTask; the result is stored on the task.
 */
public class ThreadLoader extends JobRunner {

	public static Job newLoader(FileTask task) {
		return new Job(task);
	}

	@Override
	protected Task createTask(Job job) {
		return new Runner(job);
	}

	private static class Runner extends Task {
		private final ThreadFetcher fetcher;

		Runner(Job job) {
			super(job);
			// create gives null for a site it does not know.
			fetcher = ThreadFetcher.create(((FileTask) job.getOwner()).getSource());
		}

		@Override
		public void abort() {
			fetcher.fetch();
		}

		@Override
		public void execute() throws InterruptedException {
			((FileTask) getRequest().getOwner()).setResult(fetcher.fetchResult());
		}
	}

	public static abstract class LoadCallback implements JobRunner.JobListener {
		@Override
		public void onJobUpdated(Job job) {
		}
	}
}

/*
 * Carries the file list and source for an import job and receives its outcome. The outcome
 * accessors are synchronized so a value set by the job step is seen by readers on other threads.
 */
package com.gmail.aosoan.ciisaa.session;

import app.job.Job;
import storage2.FileSource;

import java.util.List;

class ImportTask extends Job.JobOwner {
	final List files;
	final FileSource source;

	private ImportOutcome outcome;

	ImportTask(List files,
			FileSource source) {
		this.files = files;
		this.source = source;
	}

	synchronized ImportOutcome getOutcome() {
		return outcome;
	}

	synchronized void setOutcome(ImportOutcome outcome) {
		this.outcome = outcome;
	}

	static class ImportOutcome {
		/**
		 * Null when the compress step raised no IOException.
		 */
		final String message;
		ImportOutcome(String message) {
			this.message = message;
		}
	}
}

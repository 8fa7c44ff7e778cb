/*
 * Job owner that carries a migration's outcome from the worker to the activity. A null result
 * means none is stored yet; a null message means success.
 */
package com.gmail.aosoan.ciisaa.externalstorage;

import app.job.Job;

public class MigrationResultHolder extends Job.JobOwner
{
	private MigrationResult result;

	MigrationResultHolder()
	{
	}

	MigrationResult getResult()
	{
		synchronized (this) {
			return result;
		}
	}

	void setResult(MigrationResult result)
	{
		synchronized (this) {
			this.result = result;
		}
	}

	static class MigrationResult
	{
		final String message; // if null: success

		MigrationResult(String message)
		{
			this.message = message;
		}
	}
}

/*
 * Runs StorageMigration.migrate as a job task and stores the outcome on the job's
 * MigrationResultHolder. The activity reads it there when the job finishes.
 */
package com.gmail.aosoan.ciisaa.externalstorage;

import app.job.Job;
import app.job.Job2;
import app.job.Task;
import storage.MigrationException;
import storage.StorageMigration;

import com.gmail.aosoan.util.AoLog;

public class MigrationTaskRunner extends Job2
{
	public interface MigrationListener extends Job2.JobListener
	{
	}

	public static Job createJob(MigrationResultHolder owner)
	{
		return new Job(owner);
	}

	@Override
	protected Task createTask(Job request)
	{
		return new MigrationWorker(request);
	}

	private static class MigrationWorker extends Task
	{
		MigrationWorker(Job request)
		{
			super(request);
		}

		@Override
		public void execute()
		{
			Job request = getRequest();
			String error = null;
			try {
				StorageMigration.migrate();
			}
			catch (MigrationException e) {
				AoLog.logError(e.toString());
				error = e.getMessage();
				if (error == null) error = "Unknown error";
			}
			MigrationResultHolder owner = (MigrationResultHolder) request.getOwner();
			owner.setResult(new MigrationResultHolder.MigrationResult(error));
		}

		@Override
		public void abort()
		{
		}
	}
}
